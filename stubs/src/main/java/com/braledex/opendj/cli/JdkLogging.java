/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had:
 * switches off java.util.logging's default console output, so only the output a tool chooses is seen.
 */
package com.braledex.opendj.cli;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/** Controls java.util.logging for tools. */
public final class JdkLogging {
    private JdkLogging() {
    }

    /** Removes every log handler and turns logging off. */
    public static void disableLogging() {
        LogManager.getLogManager().reset();
        Logger.getLogger("").setLevel(Level.OFF);
    }
}
