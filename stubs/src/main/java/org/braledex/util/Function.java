/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: a function that
 * may throw a checked exception.
 */
package org.braledex.util;

/** A function from V to R that may throw E. */
@FunctionalInterface
public interface Function<V, R, E extends Exception> {
    /** Applies this function to the value. */
    R apply(V value) throws E;
}
