/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: a supplier that
 * may throw a checked exception.
 */
package org.braledex.util;

/** A supplier of T that may throw E. */
@FunctionalInterface
public interface Supplier<T, E extends Exception> {
    /** Returns the value. */
    T get() throws E;
}
