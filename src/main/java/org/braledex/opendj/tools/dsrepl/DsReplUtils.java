package org.braledex.opendj.tools.dsrepl;

import static java.util.stream.Collectors.joining;
import static org.evdevex.messages.ServerMessages.ERROR_DSREPL_POLLING_TASK;
import static org.evdevex.messages.ServerMessages.INFO_PROGRESS_POINTS;
import static org.evdevex.server.backends.task.TaskState.COMPLETED_WITH_ERRORS;
import static org.evdevex.server.loggers.ServerLoggers.TOOLS;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.HostPort;

import java.util.HashSet;
import java.util.Set;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageBuilder;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.evdevex.server.backends.task.TaskState;
import org.evdevex.server.replication.common.ReplicaId;

final class DsReplUtils {

    private static final String SPACE = " ";

    private DsReplUtils() {
        // private constructor
    }

    static HostPort newHostPort(LdapClientProvider ldapClientProvider) {
        return new HostPort(ldapClientProvider.getHostName(), ldapClientProvider.getPort());
    }

    /**
     * Reads the local server id from cn=monitor and fails with an LdapException if the entry or
     * attribute cannot be read.
     */
    static ReplicaId retrieveLocalReplicaId(Connection connection) throws LdapException {
        final String idAttr = "ds-mon-server-id";
        return ReplicaId
                .fromReplicaName(connection.readEntry("cn=monitor", idAttr).parseAttribute(idAttr).asString());
    }

    /**
     * The entry is built with an empty DN. sendTaskToServer sets the real name and ds-task-id
     * before adding it.
     */
    static AddRequest createServerTask(final String objectClass, String taskClassName) {
        return Requests.newAddRequest(Dn.emptyDn()).addAttribute("objectClass", "top", "ds-task", objectClass)
                .addAttribute("ds-task-class-name", taskClassName);
    }

    /**
     * A failure to add the task entry is wrapped using the caller's errorMsg.
     */
    static Dn createResetGenerationIdTaskUseDomainGenerationId(Connection conn, Dn baseDn,
            Arg1<Object> errorMsg) throws ClientException {
        try {
            AddRequest addRequest = createServerTask("ds-task-reset-generation-id",
                    "org.evdevex.server.tasks.SetGenerationIdTask")
                    .addAttribute("ds-task-reset-generation-id-domain-base-dn", baseDn);
            return sendTaskToServer(conn, "dsrepl-reset-generation-id", addRequest);
        } catch (LdapException e) {
            throw ClientException.unexpectedError(errorMsg.get(e), e);
        }
    }


    /**
     * Sends a task to the server.
     *
     * @param conn
     *          the connection to the server where the task must be scheduled
     * @param taskID
     *          the prefix of the id of the task, used in the dn of the task and in
     *          its ds-task-id attribute
     * @param request
     *          the request used to create the task in the server
     * @return the dn of the task
     * @throws LdapException
     *           throw if an error occurred when a task entry cannot be added
     */
    static Dn sendTaskToServer(Connection conn, String taskID, AddRequest request) throws LdapException {
        // Tries ids "<prefix>-1", "<prefix>-2", ... until an add succeeds. For example, if
        // dsrepl-initialize-1 and -2 already exist, the task is created as dsrepl-initialize-3.
        // Only ENTRY_ALREADY_EXISTS moves on to the next id, and the loop has no upper bound.
        for (int i = 1;; i++) {
            String id = taskID + "-" + i;
            Dn dn = Dn.format("ds-task-id=%s,cn=Scheduled Tasks,cn=Tasks", id);
            // The same request object is renamed on each attempt, so the caller's request carries
            // the final DN and id afterwards.
            request.setName(dn).replaceAttribute("ds-task-id", id);
            try {
                conn.add(request);
                TOOLS.debug("task entry created: %s", request);
                return dn;
            } catch (LdapException e) {
                if (e.getResultCode() != ResultCode.ENTRY_ALREADY_EXISTS) {
                    throw e;
                }
            }
        }
    }

    static ConnectionFactory newConnectionFactory(LdapClientProvider ldapClientProvider) {
        return new LdapConnectionFactory(ldapClientProvider.getLdapClient());
    }

    static TaskState getTaskState(Entry e) {
        return TaskState.fromString(e.parseAttribute("ds-task-state").asString());
    }

    /**
     * Appends the progress points and a trailing space so the next output, such as "done",
     * continues on the same line.
     */
    static LocalizableMessage withPoints(LocalizableMessage text) {
        return new LocalizableMessageBuilder(text)
                .append(SPACE)
                .append(INFO_PROGRESS_POINTS.get())
                .append(SPACE).toMessage();
    }

    static void sleep(long timeInMs) {
        try {
            Thread.sleep(timeInMs);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Callbacks for waitUntilTaskEnds. Only the error message must be supplied.
     */
    interface TaskProgress {
        /**
         * Logging the progress done between status checking.
         *
         * @param taskEntry the task entry.
         */
        default void logProgress(Entry taskEntry) {
            // do nothing by default
        }

        default void logLastProgress(){
            // do nothing by default
        }
        /**
         * Get the error message given the state of the task and the last known log message.
         * @param lastLogMsg the last known log message.
         * @param taskState the state of the task
         * @return the error message given the state of the task and the last known log message.
         */
        LocalizableMessage getErrorFromLastMessage(String lastLogMsg, TaskState taskState);
    }

    /**
     * Polls the task entry every 500 ms until its state is done, with no timeout. A
     * COMPLETED_WITH_ERRORS state prints the error and returns normally; any other unsuccessful
     * final state throws.
     */
    static void waitUntilTaskEnds(Connection conn, Dn taskDn, TaskProgress progress, Tool tool)
            throws ClientException {
        final Set<String> allLogMessages = new HashSet<>();
        while (true) {
            sleep(500);
            try {
                Entry taskEntry = conn.readEntry(taskDn);
                progress.logProgress(taskEntry);
                // The parsed set is then modified, so it must be a set this method can change.
                Set<String> currentLogMessages = taskEntry
                        .parseAttribute("ds-task-log-message").asSetOfString();
                // Only log messages not seen in earlier polls are kept. For example, polls
                // returning {a} then {a, b} give lastLogMsg "b". If nothing new arrived in the
                // final poll, lastLogMsg is the empty string.
                currentLogMessages.removeAll(allLogMessages);
                allLogMessages.addAll(currentLogMessages);
                String lastLogMsg = String.join("; ", currentLogMessages);
                TaskState taskState = getTaskState(taskEntry);
                if (taskState.isDone()) {
                    progress.logLastProgress();
                    LocalizableMessage errorMsg = progress.getErrorFromLastMessage(lastLogMsg, taskState);
                    if (COMPLETED_WITH_ERRORS == taskState) {
                        tool.println(errorMsg);
                    } else if (!taskState.isSuccessful()) {
                        throw ClientException.unexpectedError(errorMsg);
                    }
                    break;
                }
            } catch (LdapException e) {
                // A failure to read the task entry stops polling; the task itself may still be
                // running on the server.
                throw ClientException.unexpectedError(ERROR_DSREPL_POLLING_TASK.get(e), e);
            }
        }
    }

    /**
     * For example, {dc=a, dc=b} gives "'dc=a' ; 'dc=b'", in the set's iteration order.
     */
    static String getBaseDnsAsString(Set<Dn> baseDns) {
        return baseDns.stream().map(dn -> "'" + dn + "'").collect(joining(" ; "));
    }
}
