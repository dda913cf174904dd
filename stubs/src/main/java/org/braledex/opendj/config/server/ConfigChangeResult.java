/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config.server), which
 * cannot be had: the outcome of applying a configuration change.
 */
package org.braledex.opendj.config.server;

import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.ResultCode;

/** The outcome of a configuration change: a result code and messages. */
public final class ConfigChangeResult {
    private ResultCode resultCode = ResultCode.SUCCESS;
    private final List<LocalizableMessage> messages = new ArrayList<>();
    private Throwable exceptionDetails;

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public void addMessage(LocalizableMessage message) {
        messages.add(message);
    }

    public void setExceptionDetails(Throwable exceptionDetails) {
        this.exceptionDetails = exceptionDetails;
    }
}
