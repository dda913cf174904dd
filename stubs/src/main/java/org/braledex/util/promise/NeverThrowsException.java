/*
 * Stand-in for the maker's utility library (org.braledex.util.promise), which cannot be had: the
 * failure type of a promise that never fails.
 */
package org.braledex.util.promise;

/** Never thrown: the failure type of promises that always succeed. */
public final class NeverThrowsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private NeverThrowsException() {
    }
}
