/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the result
 * codes of LDAP operations, with their numbers on the wire.
 */
package org.braledex.opendj.ldap;

import java.util.Arrays;

/** LDAP result codes. */
public enum ResultCode {
    SUCCESS(0),
    OPERATIONS_ERROR(1),
    PROTOCOL_ERROR(2),
    TIME_LIMIT_EXCEEDED(3),
    COMPARE_FALSE(5),
    COMPARE_TRUE(6),
    UNAVAILABLE_CRITICAL_EXTENSION(12),
    REFERRAL(10),
    CONSTRAINT_VIOLATION(19),
    UNDEFINED_ATTRIBUTE_TYPE(17),
    NO_SUCH_OBJECT(32),
    INVALID_DN_SYNTAX(34),
    INVALID_CREDENTIALS(49),
    INSUFFICIENT_ACCESS_RIGHTS(50),
    BUSY(51),
    UNAVAILABLE(52),
    UNWILLING_TO_PERFORM(53),
    NOT_ALLOWED_ON_NONLEAF(66),
    ENTRY_ALREADY_EXISTS(68),
    OTHER(80),
    CLIENT_SIDE_SERVER_DOWN(81),
    CLIENT_SIDE_TIMEOUT(85),
    CLIENT_SIDE_CONNECT_ERROR(91),
    CANCELLED(118),
    TOO_LATE(120),
    CANNOT_CANCEL(121),
    AUTHORIZATION_DENIED(123);

    private final int intValue;

    ResultCode(int intValue) {
        this.intValue = intValue;
    }

    public int intValue() {
        return intValue;
    }

    /** Returns this code; the SDK's codes are switched on through their enum. */
    public ResultCode asEnum() {
        return this;
    }

    /** Returns the code with the number, or OTHER for a number this list does not hold. */
    public static ResultCode valueOf(int intValue) {
        return Arrays.stream(values()).filter(c -> c.intValue == intValue).findFirst().orElse(OTHER);
    }

    /** Returns the code a server returns for an error of its own. */
    public static ResultCode internalServerErrorResultCode() {
        return OTHER;
    }
}
