/*
 * Stand-in for the maker's utility library (org.braledex.util.promise), which cannot be had: making
 * completed promises.
 */
package org.braledex.util.promise;

/** Makes promises. */
public final class Promises {
    private Promises() {
    }

    /** Returns a promise completed with the value. */
    public static <V, E extends Exception> Promise<V, E> newResultPromise(V value) {
        return new Promise<>(value, null);
    }
}
