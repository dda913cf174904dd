/*
 * Stand-in for the directory server's crypto error (org.evdevex.server.crypto), a part of the host
 * that is not in this project: an entry that should describe a key does not.
 */
package org.evdevex.server.crypto;

import org.braledex.i18n.LocalizableMessage;
import org.evdevex.server.types.CryptoManagerException;

/** A key entry that cannot be read. */
public final class CorruptedEntryException extends CryptoManagerException {
    private static final long serialVersionUID = 1L;

    public CorruptedEntryException(LocalizableMessage message, Throwable cause) {
        super(message, cause);
    }
}
