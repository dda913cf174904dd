/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: helpers
 * for messages and properties.
 */
package com.braledex.opendj.util;

import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/** Helpers. */
public final class StaticUtils {
    private StaticUtils() {
    }

    /** Returns the message of an exception: its message object when it has one, else its type and text. */
    public static LocalizableMessage getExceptionMessage(Throwable t) {
        if (t instanceof LocalizableException) {
            LocalizableMessage message = ((LocalizableException) t).getMessageObject();
            return message != null && message.length() > 0 ? message : null;
        }
        return t.getMessage() == null ? LocalizableMessage.raw("%s", t.getClass().getName())
                : LocalizableMessage.raw("%s: %s", t.getClass().getSimpleName(), t.getMessage());
    }

    /**
     * Splits "name:value" at its first colon.
     *
     * @throws LocalizedIllegalArgumentException if there is no colon or no name
     */
    public static Map.Entry<String, String> parsePropertyValue(String property) {
        int index = property.indexOf(':');
        if (index <= 0) {
            throw new LocalizedIllegalArgumentException(
                    LocalizableMessage.raw("'%s' is not of the form name:value", property));
        }
        return Map.entry(property.substring(0, index), property.substring(index + 1));
    }

    /** Returns the path with the suffix appended to its file name, for example "a.zip" and ".lock" give "a.zip.lock". */
    public static Path appendToFileName(Path path, String suffix) {
        return path.resolveSibling(path.getFileName() + suffix);
    }

    /**
     * Returns whether the exception is RxJava's wrapper of another one: a plain RuntimeException
     * around a checked exception, or an error that could not be delivered.
     */
    public static boolean isRxWrapperException(Throwable t) {
        return t.getCause() != null && (t.getClass() == RuntimeException.class
                || t instanceof io.reactivex.rxjava3.exceptions.UndeliverableException
                || t instanceof io.reactivex.rxjava3.exceptions.OnErrorNotImplementedException);
    }

    /** Returns the UTF-8 bytes of the text. */
    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Returns a new random password of 20 letters and digits. */
    public static char[] generateRandomPassword() {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        final SecureRandom random = new SecureRandom();
        final char[] password = new char[20];
        for (int i = 0; i < password.length; i++) {
            password[i] = alphabet.charAt(random.nextInt(alphabet.length()));
        }
        return password;
    }

    /** Returns whether the collection holds the text, ignoring case. */
    public static boolean containsIgnoreCase(Collection<String> collection, String text) {
        return collection.stream().anyMatch(s -> s.equalsIgnoreCase(text));
    }

    /** Returns the integer the text holds, or empty when it holds none. */
    public static Optional<Integer> parseInt(String text) {
        try {
            return Optional.of(Integer.parseInt(text.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return Optional.empty();
        }
    }
}
