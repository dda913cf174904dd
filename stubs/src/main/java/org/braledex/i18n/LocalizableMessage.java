/*
 * Stand-in for the maker's i18n library (org.braledex.i18n), which cannot be had: a message whose
 * text is formatted from a pattern and its arguments when it is read.
 */
package org.braledex.i18n;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * A message, formatted in printf style from its pattern and arguments; an exception argument is
 * formatted as its message.
 */
public final class LocalizableMessage implements CharSequence, Comparable<LocalizableMessage> {
    /** The empty message. */
    public static final LocalizableMessage EMPTY = raw("");

    private final LocalizableMessageDescriptor descriptor;
    private final CharSequence pattern;
    private final Object[] args;

    LocalizableMessage(LocalizableMessageDescriptor descriptor, CharSequence pattern, Object... args) {
        this.descriptor = descriptor;
        this.pattern = pattern;
        this.args = args == null ? new Object[0] : args;
    }

    /** Returns a message formatting the given pattern with the arguments, in printf style. */
    public static LocalizableMessage raw(CharSequence pattern, Object... args) {
        return new LocalizableMessage(null, pattern == null ? "null" : pattern, args);
    }

    /** Returns a message whose text is the given object's string form. */
    public static LocalizableMessage valueOf(Object object) {
        if (object instanceof LocalizableMessage) {
            return (LocalizableMessage) object;
        }
        return raw("%s", String.valueOf(object));
    }

    /** Returns the text of this message in the given locale. */
    public String toString(Locale locale) {
        String text = descriptor != null ? descriptor.pattern(locale) : pattern.toString();
        if (args.length == 0 && descriptor == null) {
            return text;
        }
        Object[] values = Arrays.stream(args)
                .map(a -> a instanceof LocalizableException ? ((LocalizableException) a).getMessageObject() : a)
                .map(a -> a instanceof Throwable && ((Throwable) a).getMessage() != null ? ((Throwable) a).getMessage() : a)
                .map(a -> a instanceof LocalizableMessage ? ((LocalizableMessage) a).toString(locale) : a)
                .toArray();
        try {
            return String.format(locale, text, values);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public int length() {
        return toString().length();
    }

    @Override
    public char charAt(int index) {
        return toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }

    @Override
    public int compareTo(LocalizableMessage other) {
        return toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalizableMessage && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
