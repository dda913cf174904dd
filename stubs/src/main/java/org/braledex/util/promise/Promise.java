/*
 * Stand-in for the maker's utility library (org.braledex.util.promise), which cannot be had: the
 * result of an operation, here always already completed.
 */
package org.braledex.util.promise;

/** A completed result: a value, or a failure of type E. */
public final class Promise<V, E extends Exception> {
    private final V value;
    private final E failure;

    Promise(V value, E failure) {
        this.value = value;
        this.failure = failure;
    }

    /**
     * Returns the value.
     *
     * @throws E the failure, if the operation failed
     */
    public V getOrThrow() throws E {
        if (failure != null) {
            throw failure;
        }
        return value;
    }
}
