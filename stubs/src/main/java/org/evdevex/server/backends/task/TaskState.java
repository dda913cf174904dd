/*
 * Stand-in for the directory server's task backend (org.evdevex.server.backends.task), a part of the
 * host that is not in this project: the states of a task, as its entry's ds-task-state shows them.
 */
package org.evdevex.server.backends.task;

import java.util.Locale;

/** The state of a task. */
public enum TaskState {
    UNSCHEDULED, RUNNING, COMPLETED_SUCCESSFULLY, COMPLETED_WITH_ERRORS, STOPPED_BY_ERROR;

    /** Returns the state as written in task entries, such as "completed_successfully". */
    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Returns the state written as text in a task entry, such as "completed_successfully"; null for none. */
    public static TaskState fromString(String value) {
        for (TaskState state : values()) {
            if (state.getValue().equalsIgnoreCase(value)) {
                return state;
            }
        }
        return null;
    }

    /** Returns whether a task in this state ended without error. */
    public boolean isSuccessful() {
        return this == COMPLETED_SUCCESSFULLY;
    }

    /** Returns whether a task in this state has ended. */
    public boolean isDone() {
        return this != UNSCHEDULED && this != RUNNING;
    }
}
