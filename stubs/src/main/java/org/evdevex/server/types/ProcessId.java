/*
 * Stand-in for the directory server's types (org.evdevex.server.types), a part of the host that is
 * not in this project: the id of one run of a server process.
 */
package org.evdevex.server.types;

import java.io.Serializable;
import java.util.UUID;

/** The id of one run of a server process, or the unknown id of a process not heard from. */
public final class ProcessId implements Serializable {
    private static final ProcessId UNKNOWN = new ProcessId("");
    private final String value;

    private ProcessId(String value) {
        this.value = value;
    }

    /** Returns a new id, different from every other. */
    public static ProcessId newProcessId() {
        return new ProcessId(UUID.randomUUID().toString());
    }

    public static ProcessId unknown() {
        return UNKNOWN;
    }

    public boolean isUnknown() {
        return value.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProcessId && value.equals(((ProcessId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
