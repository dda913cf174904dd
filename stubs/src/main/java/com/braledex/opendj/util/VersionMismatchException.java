/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: the
 * error of a tool whose version is not the server's.
 */
package com.braledex.opendj.util;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** The version of a tool is not that of the server it talks to. */
public final class VersionMismatchException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public VersionMismatchException(LocalizableMessage message) {
        super(String.valueOf(message));
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
