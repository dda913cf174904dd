/*
 * Stand-in for the directory server's initialization error (org.evdevex.server.types), a part of the
 * host that is not in this project.
 */
package org.evdevex.server.types;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A server component that cannot be initialized. */
public class InitializationException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public InitializationException(LocalizableMessage message) {
        this(message, null);
    }

    public InitializationException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
