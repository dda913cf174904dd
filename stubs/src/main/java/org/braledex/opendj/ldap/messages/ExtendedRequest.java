/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: an extended request, an OID and an optional value.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;

/**
 * An extended operation.
 *
 * @param <R> the result of the operation
 */
public final class ExtendedRequest<R extends Result> extends AbstractRequest<ExtendedRequest<R>> {
    private final String oid;
    private final ByteString value;

    ExtendedRequest(String oid, ByteString value) {
        super((Dn) null);
        this.oid = oid;
        this.value = value;
    }

    @Override
    public RequestType getType() {
        return RequestType.EXTENDED;
    }

    public String getOid() {
        return oid;
    }

    /** Returns the value, or null when the request has none. */
    public ByteString getValue() {
        return value;
    }

    @Override
    ExtendedRequest<R> copy() {
        ExtendedRequest<R> copy = new ExtendedRequest<>(oid, value);
        copy.getControls().addAll(getControls());
        return copy;
    }
}
