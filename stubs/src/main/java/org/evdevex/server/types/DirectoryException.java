/*
 * Stand-in for the directory server's types (org.evdevex.server.types), a part of the host that is
 * not in this project: a failure of the server, with its message.
 */
package org.evdevex.server.types;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A failure of the server. */
public final class DirectoryException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public DirectoryException(LocalizableMessage message) {
        super(message.toString());
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
