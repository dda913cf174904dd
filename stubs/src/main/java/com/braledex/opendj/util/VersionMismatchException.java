/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: data
 * written by another version of the product than the one reading it.
 */
package com.braledex.opendj.util;

/** Data written by another version of the product than the one reading it. */
public final class VersionMismatchException extends Exception {
    private static final long serialVersionUID = 1L;

    public VersionMismatchException(String message) {
        super(message);
    }
}
