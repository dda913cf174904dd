/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * prints a tool's version for --version.
 */
package com.braledex.opendj.cli;

import java.io.PrintStream;

/** Prints the version of a tool. */
public interface VersionHandler {
    /** Prints the version to the stream. */
    void printVersion(PrintStream out);
}
