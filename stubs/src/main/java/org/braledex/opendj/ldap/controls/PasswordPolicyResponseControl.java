/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * password policy response control, encoded by the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap.controls;

import com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10ErrorType;
import com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10ResponseControl;

import org.braledex.opendj.ldap.ByteString;

/** Tells the client why the password policy refused a request. */
public final class PasswordPolicyResponseControl implements Control {
    public static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1";
    private final PasswordPolicyErrorType errorType;

    private PasswordPolicyResponseControl(PasswordPolicyErrorType errorType) {
        this.errorType = errorType;
    }

    public static PasswordPolicyResponseControl newControl(PasswordPolicyErrorType errorType) {
        return new PasswordPolicyResponseControl(errorType);
    }

    @Override
    public String getOid() {
        return OID;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public ByteString getValue() {
        return ByteString.wrap(new DraftBeheraLDAPPasswordPolicy10ResponseControl(null, -1,
                DraftBeheraLDAPPasswordPolicy10ErrorType.valueOf(errorType.intValue())).getValue().getValue());
    }
}
