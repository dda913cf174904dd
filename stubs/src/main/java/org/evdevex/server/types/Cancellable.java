/*
 * Stand-in for the directory server's cancellation flag (org.evdevex.server.types), a part of the
 * host that is not in this project: long operations check it and stop once it is cancelled.
 */
package org.evdevex.server.types;

/** A flag that a long operation checks to know whether it must stop. */
public class Cancellable {
    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }
}
