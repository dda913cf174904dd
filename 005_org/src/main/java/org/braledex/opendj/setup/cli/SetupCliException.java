package org.braledex.opendj.setup.cli;

import org.braledex.i18n.LocalizableMessage;

final class SetupCliException extends Exception {

    private final LocalizableMessage errorMsg;
    private final SetupCli.ReturnCode returnCode;

    /**
     * Carries no message, so SetupCliConsole.handleError prints only the task-failure marker.
     */
    SetupCliException(SetupCli.ReturnCode returnCode) {
        this(null, LocalizableMessage.EMPTY, returnCode);
    }

    SetupCliException(LocalizableMessage message, SetupCli.ReturnCode returnCode) {
        this(null, message, returnCode);
    }

    SetupCliException(Throwable cause, LocalizableMessage errorMsg, SetupCli.ReturnCode returnCode) {
        // The errorMsg must be non-null because toString() is called on it for the exception text.
        super(errorMsg.toString(), cause);
        this.errorMsg = errorMsg;
        this.returnCode = returnCode;
    }

    LocalizableMessage getErrorMsg() {
        return errorMsg;
    }

    SetupCli.ReturnCode getReturnCode() {
        return returnCode;
    }
}
