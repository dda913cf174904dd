/*
 * Stand-in for the directory server's types (org.evdevex.server.types), a part of the host that is
 * not in this project: whether a backend takes changes.
 */
package org.evdevex.server.types;

/** The writability of a backend. */
public enum WritabilityMode {
    /** It takes every change. */
    ENABLED,
    /** It takes no change. */
    DISABLED,
    /** It takes changes of internal and replication operations only. */
    INTERNAL_ONLY
}
