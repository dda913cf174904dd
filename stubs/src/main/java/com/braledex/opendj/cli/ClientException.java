/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * checked exception a tool raises with the return code it ends with.
 */
package com.braledex.opendj.cli;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A tool error, with the return code the tool ends with. */
public class ClientException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final ReturnCode returnCode;
    private final LocalizableMessage message;

    public ClientException(ReturnCode returnCode, LocalizableMessage message) {
        super(String.valueOf(message));
        this.returnCode = returnCode;
        this.message = message;
    }

    /** Returns the return code the tool ends with. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** Returns the process exit status of the return code. */
    public int getIntReturnCode() {
        return returnCode.get();
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
