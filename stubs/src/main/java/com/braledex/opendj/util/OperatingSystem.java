/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: the
 * operating system the program runs on.
 */
package com.braledex.opendj.util;

import java.util.Locale;

/** Operating systems. */
public enum OperatingSystem {
    WINDOWS, MACOSX, LINUX, OTHER;

    /** Returns the operating system this program runs on. */
    public static OperatingSystem getOperatingSystem() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return name.startsWith("windows") ? WINDOWS
                : name.startsWith("mac") ? MACOSX : name.startsWith("linux") ? LINUX : OTHER;
    }

    /** Returns whether this program runs on Windows. */
    public static boolean isWindows() {
        return getOperatingSystem() == WINDOWS;
    }
}
