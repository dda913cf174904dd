/*
 * Stand-in for the directory server's crypto error (org.evdevex.server.types), a part of the host
 * that is not in this project.
 */
package org.evdevex.server.types;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A cryptographic operation that failed. */
public class CryptoManagerException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public CryptoManagerException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
