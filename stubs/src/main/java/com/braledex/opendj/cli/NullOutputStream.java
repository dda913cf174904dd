/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: an
 * output stream that discards what is written.
 */
package com.braledex.opendj.cli;

import java.io.OutputStream;

/** Output streams that discard their output. */
public final class NullOutputStream {
    private NullOutputStream() {
    }

    /** Returns a stream that discards everything written to it. */
    public static OutputStream nullOutputStream() {
        return OutputStream.nullOutputStream();
    }
}
