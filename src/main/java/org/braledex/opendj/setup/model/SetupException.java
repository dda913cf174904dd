/*
 * Wraps a failed setup step in a checked exception whose localizable message comes from the caller
 * or, when absent, from a localizable cause.
 */
package org.braledex.opendj.setup.model;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** Thrown when a setup step fails; its message tells the user what went wrong. */
public final class SetupException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;

    private final LocalizableMessage message;

    public SetupException(final LocalizableMessage message) {
        this(message, null);
    }

    public SetupException(final LocalizableMessage message, final Throwable cause) {
        // String.valueOf gives the plain-text form for getMessage, and a null message becomes
        // "null" instead of throwing.
        super(String.valueOf(message), cause);
        this.message = message;
    }

    public SetupException(final Throwable cause) {
        // A localizable cause lends its message unchanged; any other cause becomes raw text of its
        // toString, e.g. "java.io.IOException: disk full".
        this(cause instanceof LocalizableException
                ? ((LocalizableException) cause).getMessageObject()
                : LocalizableMessage.raw("%s", cause), cause);
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
