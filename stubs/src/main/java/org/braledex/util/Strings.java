/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: string helpers.
 */
package org.braledex.util;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** String helpers. */
public final class Strings {
    private Strings() {
    }

    /** Returns whether the text is null, empty or only white space. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().isBlank();
    }

    /** Joins the objects' texts, a collection standing for its elements. */
    public static String joinAsString(String separator, Object... values) {
        return Arrays.stream(values)
                .flatMap(v -> v instanceof Iterable ? StreamSupport.stream(((Iterable<?>) v).spliterator(), false)
                        : Stream.of(v))
                .map(String::valueOf).collect(Collectors.joining(separator));
    }
}
