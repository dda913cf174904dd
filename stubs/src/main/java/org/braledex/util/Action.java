/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: a piece of work
 * that may fail with a checked exception.
 */
package org.braledex.util;

/** A piece of work that may fail. */
@FunctionalInterface
public interface Action<E extends Exception> {
    void run() throws E;
}
