/*
 * Stand-in for the directory server's clock (org.evdevex.server.core), a part of the host that is not
 * in this project.
 */
package org.evdevex.server.core;

/** The server's clock. */
public final class TimeThread {
    private TimeThread() {
    }

    /** Returns the current time in milliseconds since the epoch. */
    public static long getTime() {
        return System.currentTimeMillis();
    }
}
