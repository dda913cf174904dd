/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the result
 * codes of LDAP operations.
 */
package org.braledex.opendj.ldap;

/** LDAP result codes. */
public enum ResultCode {
    SUCCESS,
    NO_SUCH_OBJECT,
    UNWILLING_TO_PERFORM,
    OTHER;

    /** Returns the code a server returns for an error of its own. */
    public static ResultCode internalServerErrorResultCode() {
        return OTHER;
    }
}
