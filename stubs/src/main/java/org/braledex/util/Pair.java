/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: an immutable
 * pair of values.
 */
package org.braledex.util;

/** Two values held together. */
public final class Pair<F, S> {
    private final F first;
    private final S second;

    private Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /** Returns the pair of the two values. */
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
