/*
 * Checked error a tool mode throws from prepareSetupParameters to stop setup with a chosen message
 * and return code; run turns it into console output and its result.
 */
package org.braledex.opendj.setup.cli;

import com.braledex.opendj.cli.ReturnCode;

import org.braledex.i18n.LocalizableMessage;

final class SetupCliException extends Exception {

    private final LocalizableMessage errorMsg;
    private final ReturnCode returnCode;

    SetupCliException(ReturnCode returnCode) {
        // Uses the EMPTY message, which the console's handleError skips printing.
        this(null, LocalizableMessage.EMPTY, returnCode);
    }

    SetupCliException(LocalizableMessage message, ReturnCode returnCode) {
        this(null, message, returnCode);
    }

    SetupCliException(Throwable cause, LocalizableMessage errorMsg, ReturnCode returnCode) {
        super(errorMsg.toString(), cause);
        this.errorMsg = errorMsg;
        this.returnCode = returnCode;
    }

    LocalizableMessage getErrorMsg() {
        return errorMsg;
    }

    ReturnCode getReturnCode() {
        return returnCode;
    }
}
