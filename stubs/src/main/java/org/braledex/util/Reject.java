/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: argument
 * checks that throw on a bad value.
 */
package org.braledex.util;

/** Argument checks. */
public final class Reject {
    private Reject() {
    }

    /** Throws a NullPointerException if any of the objects is null. */
    public static void ifNull(Object... objects) {
        for (Object o : objects) {
            checkNotNull(o);
        }
    }

    /** Returns the object, or throws a NullPointerException if it is null. */
    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    /** Returns the text, refusing a null or blank one. */
    public static String checkNotBlank(String text) {
        return checkNotBlank(text, "the text must not be blank");
    }

    /** Returns the text, refusing a null or blank one with the given message. */
    public static String checkNotBlank(String text, String message) {
        if (checkNotNull(text).isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return text;
    }

    /** Refuses a true condition with the given message. */
    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Refuses a false condition with the given message. */
    public static void unless(boolean condition, String message) {
        ifTrue(!condition, message);
    }
}
