/*
 * Stand-in for the directory server's task backend (org.evdevex.server.backends.task), a part of the
 * host that is not in this project: the base of the classes that run the tasks it schedules.
 */
package org.evdevex.server.backends.task;

/** A task that the server's task backend runs. */
public abstract class Task {
}
