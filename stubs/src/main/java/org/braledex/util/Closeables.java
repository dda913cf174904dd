/*
 * Stand-in for the maker's utility library (org.braledex.util), which cannot be had: closing
 * resources whose failures do not matter.
 */
package org.braledex.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

/** Closes resources and ignores their failures. */
public final class Closeables {
    private Closeables() {
    }

    /** Closes each resource that is not null. */
    public static void closeSilently(Closeable... resources) {
        closeSilently(Arrays.asList(resources));
    }

    /** Closes each resource that is not null; a null collection holds none. */
    public static void closeSilently(Iterable<? extends Closeable> resources) {
        if (resources == null) {
            return;
        }
        for (Closeable resource : resources) {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (IOException | RuntimeException ignored) {
                // The caller does not care.
            }
        }
    }
}
