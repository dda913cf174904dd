/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: a simple bind request, a name and a password.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;

/** Authenticates the connection with a name and a password (simple authentication). */
public final class BindRequest extends AbstractRequest<BindRequest> {
    /** The authentication type of simple binds on the wire. */
    public static final byte AUTHENTICATION_TYPE_SIMPLE = (byte) 0x80;
    /** The authentication type of SASL binds on the wire. */
    public static final byte AUTHENTICATION_TYPE_SASL = (byte) 0xA3;
    private final byte[] password;
    private final byte authenticationType;

    BindRequest(Dn name, byte[] password) {
        this(name, password, AUTHENTICATION_TYPE_SIMPLE);
    }

    BindRequest(Dn name, byte[] password, byte authenticationType) {
        super(name);
        this.password = password;
        this.authenticationType = authenticationType;
    }

    @Override
    public RequestType getType() {
        return RequestType.BIND;
    }

    public byte getAuthenticationType() {
        return authenticationType;
    }

    public byte[] getPassword() {
        return password.clone();
    }

    @Override
    BindRequest copy() {
        BindRequest copy = new BindRequest(getName(), password);
        copy.getControls().addAll(getControls());
        return copy;
    }
}
