/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: a set of
 * settings, each keyed by its Option.
 */
package org.braledex.util;

import java.util.HashMap;
import java.util.Map;

/** Values of settings; a setting which is not set has its default value. */
public final class Options {
    private final Map<Option<?>, Object> values = new HashMap<>();

    private Options() {
    }

    /** Returns a new set in which every setting has its default value. */
    public static Options defaultOptions() {
        return new Options();
    }

    /** Returns a new set holding the values of the given one. */
    public static Options copyOf(Options options) {
        final Options copy = new Options();
        copy.values.putAll(options.values);
        return copy;
    }

    /** Sets the value of a setting and returns this set. */
    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    /** Returns the value of a setting. */
    @SuppressWarnings("unchecked")
    public <T> T get(Option<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }
}
