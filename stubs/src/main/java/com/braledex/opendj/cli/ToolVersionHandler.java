/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * version handler of a tool, printing the project's name and version that the build records in
 * com/braledex/opendj/cli/version.properties.
 */
package com.braledex.opendj.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Prints the name and version of the build. */
public final class ToolVersionHandler implements VersionHandler {
    private ToolVersionHandler() {
    }

    /** Returns the version handler of a tool. */
    public static VersionHandler newToolVersionHandler() {
        return new ToolVersionHandler();
    }

    @Override
    public void printVersion(PrintStream out) {
        Properties build = new Properties();
        try (InputStream in = ToolVersionHandler.class.getResourceAsStream("version.properties")) {
            build.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.println(build.getProperty("name") + " " + build.getProperty("version"));
    }
}
