/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: an
 * argument that is missing, unknown or has a bad value.
 */
package com.braledex.opendj.cli;

import com.braledex.opendj.util.StaticUtils;
import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A command-line argument error. */
public class ArgumentException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public ArgumentException(LocalizableMessage message) {
        this(message, null);
    }

    public ArgumentException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.message = message;
    }

    /** An error whose message is the cause's. */
    public ArgumentException(Throwable cause) {
        this(StaticUtils.getExceptionMessage(cause), cause);
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
