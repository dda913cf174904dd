/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: data that cannot
 * be decoded, such as malformed LDIF.
 */
package org.braledex.opendj.ldap;

import java.io.IOException;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** Data that cannot be decoded. */
public final class DecodeException extends IOException implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public DecodeException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
