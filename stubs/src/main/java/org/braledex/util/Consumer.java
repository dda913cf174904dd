/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: a consumer that
 * may throw a checked exception.
 */
package org.braledex.util;

/** A consumer of T that may throw E. */
@FunctionalInterface
public interface Consumer<T, E extends Exception> {
    /** Consumes the value. */
    void accept(T value) throws E;
}
