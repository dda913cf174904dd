/*
 * Stand-in for the maker's i18n library (org.braledex.i18n), which cannot be had: builds a message
 * from parts.
 */
package org.braledex.i18n;

/** Builds a message by appending parts. */
public final class LocalizableMessageBuilder implements CharSequence {
    private final StringBuilder builder = new StringBuilder();

    public LocalizableMessageBuilder() {
    }

    /** Starts with the text of the message. */
    public LocalizableMessageBuilder(LocalizableMessage message) {
        builder.append(message);
    }

    public LocalizableMessageBuilder append(Object part) {
        builder.append(part);
        return this;
    }

    @Override
    public boolean isEmpty() {
        return builder.length() == 0;
    }

    public LocalizableMessage toMessage() {
        return LocalizableMessage.raw("%s", builder);
    }

    @Override
    public int length() {
        return builder.length();
    }

    @Override
    public char charAt(int index) {
        return builder.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return builder.subSequence(start, end);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
