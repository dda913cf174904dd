/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * a key store failure with a message for the user.
 */
package org.braledex.opendj.security;

import java.security.KeyStoreException;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A key store that could not be used, with a message for the user. */
public final class LocalizedKeyStoreException extends KeyStoreException implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public LocalizedKeyStoreException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
