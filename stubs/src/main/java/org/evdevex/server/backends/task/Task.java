/*
 * Stand-in for the directory server's task backend (org.evdevex.server.backends.task), a part of the
 * host that is not in this project: the base of the classes that run the tasks it schedules. The task
 * backend creates one per task entry, initializes it with the entry and runs it once.
 */
package org.evdevex.server.backends.task;

import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Entry;
import org.evdevex.server.core.ServerContext;

/** A task that the server's task backend runs. */
public abstract class Task {
    private final List<String> logMessages = new ArrayList<>();
    private Entry taskEntry;
    private ServerContext serverContext;

    /** Gives the task its entry and the server it runs in; called once, before {@link #runTask()}. */
    public final void initializeTask(Entry taskEntry, ServerContext serverContext) {
        this.taskEntry = taskEntry;
        this.serverContext = serverContext;
    }

    protected final Entry getTaskEntry() {
        return taskEntry;
    }

    protected final ServerContext getServerContext() {
        return serverContext;
    }

    /** Adds a message to the task's log, its entry's ds-task-log-message values. */
    protected final synchronized void logMessage(LocalizableMessage message) {
        logMessages.add(message.toString());
    }

    final synchronized List<String> getLogMessages() {
        return new ArrayList<>(logMessages);
    }

    /**
     * Runs the task.
     *
     * @return the state the task ends in
     */
    protected abstract TaskState runTask();
}
