/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * errors the password policy response control reports, with their numbers on the wire.
 */
package org.braledex.opendj.ldap.controls;

/** Password policy errors. */
public enum PasswordPolicyErrorType {
    PASSWORD_EXPIRED,
    ACCOUNT_LOCKED,
    CHANGE_AFTER_RESET;

    public int intValue() {
        return ordinal();
    }
}
