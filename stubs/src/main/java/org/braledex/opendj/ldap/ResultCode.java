/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the result
 * codes of LDAP operations.
 */
package org.braledex.opendj.ldap;

/** LDAP result codes, with their numbers. */
public enum ResultCode {
    UNWILLING_TO_PERFORM(53),
    OTHER(80);

    private final int value;

    ResultCode(int value) {
        this.value = value;
    }

    /** Returns the code a server returns for an error of its own. */
    public static ResultCode internalServerErrorResultCode() {
        return OTHER;
    }

    /** Returns the number of this code. */
    public int intValue() {
        return value;
    }
}
