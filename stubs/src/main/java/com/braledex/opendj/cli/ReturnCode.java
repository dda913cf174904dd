/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * exit codes of the tools.
 */
package com.braledex.opendj.cli;

import org.braledex.opendj.ldap.ResultCode;

/** The return codes of the command-line tools, with the process exit status of each. */
public enum ReturnCode {
    SUCCESS(0),
    SUCCESS_NOP(0),
    ERROR_UNEXPECTED(1),
    ERROR_USER_DATA(2),
    ERROR_SERVER_ALREADY_INSTALLED(3),
    ERROR_INITIALIZING_SERVER(4),
    ERROR_USER_CANCELLED(6),
    ERROR_LICENSE_NOT_ACCEPTED(7),
    JAVA_VERSION_INCOMPATIBLE(8),
    VERSION_MISMATCH(9),
    APPLICATION_ERROR(10),
    CONFLICTING_ARGS(18),
    CLIENT_SIDE_PARAM_ERROR(89),
    CLIENT_SIDE_CONNECT_ERROR(91);

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    /** Returns the code of the same number as the LDAP result code, else APPLICATION_ERROR. */
    public static ReturnCode valueOf(ResultCode resultCode) {
        for (ReturnCode code : values()) {
            if (code.value == resultCode.intValue()) {
                return code;
            }
        }
        return APPLICATION_ERROR;
    }

    /** Returns the process exit status of this code. */
    public int get() {
        return value;
    }

    /** Returns the process exit status of this code. */
    public int intValue() {
        return value;
    }
}
