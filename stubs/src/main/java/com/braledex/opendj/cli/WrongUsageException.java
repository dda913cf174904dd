/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: a
 * tool error caused by the way the tool was called; the tool's usage is printed after its message.
 */
package com.braledex.opendj.cli;

import org.braledex.i18n.LocalizableMessage;

/** A tool called the wrong way. */
public class WrongUsageException extends ClientException {
    private static final long serialVersionUID = 1L;

    /** A usage error, with code ERROR_USER_DATA. */
    public WrongUsageException(LocalizableMessage message) {
        this(ReturnCode.ERROR_USER_DATA, message);
    }

    public WrongUsageException(ReturnCode returnCode, LocalizableMessage message) {
        super(returnCode, message);
    }

    public WrongUsageException(ReturnCode returnCode, LocalizableMessage message, Throwable cause) {
        super(returnCode, message, cause);
    }
}
