/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * checked exception a tool raises with the return code it ends with.
 */
package com.braledex.opendj.cli;

import com.braledex.opendj.util.StaticUtils;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A tool error, with the return code the tool ends with. */
public class ClientException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final ReturnCode returnCode;
    private final LocalizableMessage message;

    public ClientException(ReturnCode returnCode, LocalizableMessage message) {
        this(returnCode, message, null);
    }

    public ClientException(ReturnCode returnCode, LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.returnCode = returnCode;
        this.message = message;
    }

    /** An error with no message of its own. */
    public ClientException(ReturnCode returnCode) {
        this(returnCode, LocalizableMessage.EMPTY);
    }

    /** An error whose message is the cause's. */
    public ClientException(ReturnCode returnCode, Throwable cause) {
        this(returnCode, StaticUtils.getExceptionMessage(cause), cause);
    }

    /** Returns an error in the data the user gave the tool. */
    /** Returns an error of the tool's own, with code ERROR_UNEXPECTED. */
    public static ClientException unexpectedError(LocalizableMessage message) {
        return new ClientException(ReturnCode.ERROR_UNEXPECTED, message);
    }

    public static ClientException unexpectedError(LocalizableMessage message, Throwable cause) {
        return new ClientException(ReturnCode.ERROR_UNEXPECTED, message, cause);
    }

    public static ClientException unexpectedError(Throwable cause) {
        return new ClientException(ReturnCode.ERROR_UNEXPECTED, cause);
    }

    /** Returns the ClientException itself, else an unexpected error with the exception's message. */
    public static ClientException newClientException(Throwable cause) {
        return cause instanceof ClientException ? (ClientException) cause : unexpectedError(cause);
    }

    public static ClientException newClientToolException(LocalizableMessage message) {
        return new ClientException(ReturnCode.ERROR_USER_DATA, message);
    }

    /** Returns an error in the data the user gave the tool, with its cause. */
    public static ClientException newClientToolException(LocalizableMessage message, Throwable cause) {
        return new ClientException(ReturnCode.ERROR_USER_DATA, message, cause);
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
