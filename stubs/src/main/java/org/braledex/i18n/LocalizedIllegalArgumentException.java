/*
 * Stand-in for the maker's i18n library (org.braledex.i18n), which cannot be had: an unchecked
 * illegal-argument exception carrying a message object.
 */
package org.braledex.i18n;

/** An IllegalArgumentException whose message is a LocalizableMessage. */
public class LocalizedIllegalArgumentException extends IllegalArgumentException implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public LocalizedIllegalArgumentException(LocalizableMessage message) {
        super(String.valueOf(message));
        this.message = message;
    }

    public LocalizedIllegalArgumentException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
