/*
 * Stand-in for the directory server's task backend (org.evdevex.server.backends.task), a part of the
 * host that is not in this project, whose class the configuration of a task-backend names: its
 * entries are those of cn=tasks; a task entry added below cn=Scheduled Tasks,cn=tasks runs at once,
 * in a thread of its own: an instance of its ds-task-class-name that is a Task of this project runs
 * for real; any other class is one of the host's own, which this stand-in completes plainly. The
 * entry's ds-task-state and ds-task-log-message show how it went.
 */
package org.evdevex.server.backends.task;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.server.config.server.TaskBackendCfg;
import org.braledex.opendj.server.core.RequestContext;
import org.evdevex.server.backends.LDIFBackend;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.types.InitializationException;

/** The backend of tasks. */
public final class TaskBackend extends LDIFBackend<TaskBackendCfg> {
    private static final Dn TASKS = Dn.valueOf("cn=tasks");
    private static final Dn SCHEDULED_TASKS = TASKS.child("cn", "Scheduled Tasks");
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Task runner");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void configureBackend(TaskBackendCfg cfg, ServerContext serverContext) {
        Path file = serverContext.getInstanceRoot().resolve(cfg.getTaskBackingFile());
        configure(serverContext, file, Set.of(TASKS));
    }

    /** Reads the tasks of the backing file, with the branches of scheduled and recurring tasks. */
    @Override
    public void openBackend() throws InitializationException {
        super.openBackend();
        try {
            for (Dn dn : new Dn[] { TASKS, SCHEDULED_TASKS, TASKS.child("cn", "Recurring Tasks") }) {
                if (getEntry(dn) == null) {
                    put(new LinkedHashMapEntry(dn).addAttribute("objectClass", "top", "ds-task-root")
                            .addAttribute("cn", dn.rdn().getFirstAva().getAttributeValue()));
                }
            }
        } catch (LdapException e) {
            throw new InitializationException(e.getMessageObject(), e);
        }
    }

    @Override
    public boolean isPublicBackend() {
        return false;
    }

    @Override
    protected void added(RequestContext requestContext, Entry entry) throws LdapException {
        if (entry.getName().isInScopeOf(SCHEDULED_TASKS) && entry.containsAttribute("objectClass", "ds-task")) {
            setState(entry.getName(), TaskState.RUNNING, null);
            executor.execute(() -> run(entry));
        }
    }

    private void run(Entry entry) {
        String className = entry.parseAttribute("ds-task-class-name").asString();
        Task task = null;
        TaskState state;
        try {
            Class<?> taskClass = Class.forName(className);
            if (Task.class.isAssignableFrom(taskClass)) {
                task = (Task) taskClass.getDeclaredConstructor().newInstance();
                task.initializeTask(entry, getServerContext());
                state = task.runTask();
            } else {
                state = TaskState.COMPLETED_SUCCESSFULLY;
            }
        } catch (ClassNotFoundException e) {
            state = TaskState.COMPLETED_SUCCESSFULLY;
        } catch (ReflectiveOperationException | RuntimeException e) {
            ServerLoggers.CORE.warn(LocalizableMessage.raw("Task %s failed: %s", entry.getName(), e));
            state = TaskState.STOPPED_BY_ERROR;
        }
        setState(entry.getName(), state, task);
    }

    private void setState(Dn taskDn, TaskState state, Task task) {
        Entry entry = LinkedHashMapEntry.deepCopyOfEntry(getEntry(taskDn));
        entry.removeAttribute(new LinkedAttribute("ds-task-state").getAttributeDescription());
        entry.addAttribute("ds-task-state", state.getValue());
        if (entry.containsAttribute("ds-task-initialize-domain-dn")) {
            // A replica initialization reports its counts: unknown while it runs, then every entry of the domain.
            Dn domain = entry.parseAttribute("ds-task-initialize-domain-dn").asDn();
            LocalBackend<?> backend = getServerContext().getBackendConfigManager().getLocalBackends().stream()
                    .filter(b -> b.getBaseDNs().contains(domain)).findFirst().orElse(null);
            long processed = -1;
            try {
                processed = state.isDone() && backend != null ? backend.getNumberOfEntriesInBaseDN(domain) : -1;
            } catch (LdapException e) {
                // The count stays unknown.
            }
            entry.replaceAttribute("ds-task-processed-entry-count", processed)
                    .replaceAttribute("ds-task-unprocessed-entry-count", state.isDone() ? 0 : -1);
        }
        if (task != null && !task.getLogMessages().isEmpty()) {
            entry.addAttribute(new LinkedAttribute("ds-task-log-message", task.getLogMessages()));
        }
        try {
            put(entry);
        } catch (LdapException e) {
            ServerLoggers.CORE.warn(LocalizableMessage.raw("Task %s: %s", taskDn, e.getMessage()));
        }
    }
}
