/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: a named
 * setting with its default value, the key of a value in an Options set.
 */
package org.braledex.util;

/** A setting, with the value it has when it is not set. */
public final class Option<T> {
    private final T defaultValue;

    private Option(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Returns a new setting with the given default value. */
    public static <T> Option<T> withDefault(T defaultValue) {
        return new Option<>(defaultValue);
    }

    /** Returns the value of this setting when it is not set. */
    public T getDefaultValue() {
        return defaultValue;
    }
}
