/*
 * Initializes replication domains for a set of base DNs by adding server tasks over one
 * administration LDAP connection and polling each task until it ends. The constructor picks one of
 * two strategies: the connected server pulls data from a given remote replica, or it pushes its
 * own data to one remote replica or to all of them. For each base DN in turn, the chosen strategy
 * adds an initialize task and waits for it, then adds a reset-generation-id task and waits for
 * that. TaskProgress implementations supply the progress and error text that the shared polling
 * loop prints or throws.
 */
package org.braledex.opendj.tools.dsrepl;

import static org.braledex.opendj.tools.dsrepl.DsReplUtils.createResetGenerationIdTaskUseDomainGenerationId;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.getBaseDnsAsString;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.newConnectionFactory;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.retrieveLocalReplicaId;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.sendTaskToServer;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.waitUntilTaskEnds;
import static org.evdevex.messages.ServerMessages.ERROR_DSREPL_ERROR_LAUNCHING_INITIALIZATION;
import static org.evdevex.messages.ServerMessages.ERROR_DSREPL_INITIALIZATION_DURING_INIT_TASK_WITHOUT_LOG;
import static org.evdevex.messages.ServerMessages.ERROR_DSREPL_INITIALIZATION_DURING_INIT_TASK_WITH_LOG;
import static org.evdevex.messages.ServerMessages.ERROR_DSREPL_INITIALIZATION_DURING_RESET_GENID_TASK_WITHOUT_LOG;
import static org.evdevex.messages.ServerMessages.ERROR_DSREPL_INITIALIZATION_DURING_RESET_GENID_TASK_WITH_LOG;
import static org.evdevex.messages.ServerMessages.INFO_DSREPL_START_BASE_DN_INITIALIZATION;
import static org.evdevex.messages.ServerMessages.INFO_DSREPL_START_INITIALIZATION_FROM_OR_TO_SINGLE_REMOTE;
import static org.evdevex.messages.ServerMessages.INFO_DSREPL_START_INITIALIZATION_TO_ALL_REMOTE;
import static org.evdevex.messages.ServerMessages.INFO_INITIALIZE_PROGRESS_WITH_PERCENTAGE;
import static org.evdevex.messages.ServerMessages.INFO_INITIALIZE_PROGRESS_WITH_PROCESSED;
import static org.evdevex.messages.ServerMessages.INFO_INITIALIZE_PROGRESS_WITH_UNPROCESSED;
import static org.evdevex.messages.ServerMessages.INFO_PROGRESS_DONE;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.Tool;

import java.io.IOException;
import java.util.Set;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.tools.dsrepl.DsReplUtils.TaskProgress;
import org.evdevex.server.backends.task.TaskState;
import org.evdevex.server.replication.common.ReplicaId;

final class InitializeSubCommand implements DsReplSubCommand {

    /**
     * Source of the LDAP client behind the single connection that run uses for every task.
     */
    private final LdapClientProvider ldapClientProvider;
    /**
     * Processed one after another by run and also formatted into the opening message.
     */
    private final Set<Dn> baseDns;
    private final Tool tool;
    /**
     * Either InitializeFromRemote or InitializeRemote, chosen once in the constructor.
     */
    private final InitializeOperation operation;

    /**
     * Strategy: a per-base-DN initializer plus the headline message shown once, before any base DN
     * is processed.
     */
    private interface InitializeOperation {
        void initializeReplicationDomain(Connection connection, Dn baseDn) throws ClientException;
        LocalizableMessage getInitMessage(final ReplicaId localReplicaId);
    }

    /**
     * Has the connected server pull each base DN from remoteReplicaId by running an InitializeTask
     * on the connected server.
     */
    private final class InitializeFromRemote implements InitializeOperation {
        private final ReplicaId remoteReplicaId;

        private InitializeFromRemote(final ReplicaId remoteReplicaId) {
            this.remoteReplicaId = remoteReplicaId;
        }

        @Override
        public void initializeReplicationDomain(final Connection connection, final Dn baseDn) throws ClientException {
            initializeReplicationDomainFromRemote(connection, baseDn);
        }

        @Override
        public LocalizableMessage getInitMessage(final ReplicaId localReplicaId) {
            // The remote replica is the source here, so it is passed first and the local replica
            // second; InitializeRemote passes them to the same message in the opposite order.
            return INFO_DSREPL_START_INITIALIZATION_FROM_OR_TO_SINGLE_REMOTE.get(remoteReplicaId, localReplicaId,
                    DsReplUtils.getBaseDnsAsString(baseDns));
        }

        private void initializeReplicationDomainFromRemote(Connection conn, Dn baseDn)
                throws ClientException {
            // waitUntilTaskEnds throws when the initialize task ends unsuccessfully, so the
            // generation id reset is scheduled only after that task completes, either successfully
            // or with errors.
            Dn initTaskDn = createInitializeTaskFromRemote(conn, baseDn);
            waitUntilTaskEnds(conn, initTaskDn, new InitializeTaskProgress(), tool);
            // The reset task gets its own progress object, so a failure message names the reset
            // step rather than the initialization.
            Dn resetTaskDn = createResetGenerationIdTaskUseDomainGenerationId(conn, baseDn,
                    ERROR_DSREPL_ERROR_LAUNCHING_INITIALIZATION);
            waitUntilTaskEnds(conn, resetTaskDn, new ResetGenerationIdTaskProgress(), tool);
        }

        private Dn createInitializeTaskFromRemote(Connection conn, Dn baseDn)
                throws ClientException {
            try {
                // sendTaskToServer picks the entry name, trying suffixes -1, -2 and so on while
                // the id already exists: if dsrepl-initialize-1 is taken, the task becomes
                // dsrepl-initialize-2.
                AddRequest request = DsReplUtils.createServerTask(
                        "ds-task-initialize-from-remote-replica",
                        "org.evdevex.server.tasks.InitializeTask")
                        .addAttribute("ds-task-initialize-domain-dn", baseDn)
                        .addAttribute("ds-task-initialize-replica-server-id", remoteReplicaId);
                return sendTaskToServer(conn, "dsrepl-initialize", request);
            } catch (LdapException e) {
                throw ClientException.unexpectedError(ERROR_DSREPL_ERROR_LAUNCHING_INITIALIZATION.get(e), e);
            }
        }
    }

    /**
     * Supplies only the error text for the reset-generation-id task; it keeps the no-op progress
     * methods, so nothing is printed while that task runs.
     */
    private static final class ResetGenerationIdTaskProgress implements TaskProgress {
        @Override
        public LocalizableMessage getErrorFromLastMessage(String lastLogMsg, TaskState taskState) {
            // lastLogMsg holds only the log messages first seen on the final poll, joined with ";
            // ". An empty string selects the variant that reports just the task state.
            return lastLogMsg != null && !lastLogMsg.isEmpty() //
                    ? ERROR_DSREPL_INITIALIZATION_DURING_RESET_GENID_TASK_WITH_LOG.get(lastLogMsg, taskState) //
                    : ERROR_DSREPL_INITIALIZATION_DURING_RESET_GENID_TASK_WITHOUT_LOG.get(taskState);
        }
    }

    /**
     * Has the connected server push each base DN to remoteReplicaId, which may denote all
     * replicas, by running an InitializeTargetTask on the connected server.
     */
    private final class InitializeRemote implements InitializeOperation {
        private final ReplicaId remoteReplicaId;

        private InitializeRemote(final ReplicaId remoteReplicaId) {
            this.remoteReplicaId = remoteReplicaId;
        }

        @Override
        public void initializeReplicationDomain(final Connection connection, final Dn baseDn) throws ClientException {
            initializeRemoteReplicationDomain(connection, baseDn);
        }

        @Override
        public LocalizableMessage getInitMessage(final ReplicaId localReplicaId) {
            // Pushing to all replicas uses a message without a target id; for a single target, the
            // local replica is the source and is listed first.
            return remoteReplicaId.isAllReplicas()
                    ? INFO_DSREPL_START_INITIALIZATION_TO_ALL_REMOTE.get(localReplicaId, getBaseDnsAsString(baseDns))
                    : INFO_DSREPL_START_INITIALIZATION_FROM_OR_TO_SINGLE_REMOTE.get(localReplicaId, remoteReplicaId,
                            getBaseDnsAsString(baseDns));
        }

        private void initializeRemoteReplicationDomain(Connection connection, Dn baseDn) throws ClientException {
            Dn initTaskDn = createInitializeRemoteTask(connection, baseDn);
            waitUntilTaskEnds(connection, initTaskDn, new InitializeTaskProgress(), tool);
            Dn resetTaskDn = createResetGenerationIdTaskUseDomainGenerationId(connection, baseDn,
                    ERROR_DSREPL_ERROR_LAUNCHING_INITIALIZATION);
            waitUntilTaskEnds(connection, resetTaskDn, new ResetGenerationIdTaskProgress(), tool);
        }

        private Dn createInitializeRemoteTask(Connection conn, Dn baseDn) throws ClientException {
            try {
                // Differs from the pull case only in its object class and task class; the domain
                // DN and replica id attributes are the same.
                AddRequest request = DsReplUtils.createServerTask(
                        "ds-task-initialize-remote-replica",
                        "org.evdevex.server.tasks.InitializeTargetTask")
                        .addAttribute("ds-task-initialize-domain-dn", baseDn)
                        .addAttribute("ds-task-initialize-replica-server-id", remoteReplicaId);
                return sendTaskToServer(conn, "dsrepl-initialize", request);
            } catch (LdapException e) {
                throw ClientException.unexpectedError(ERROR_DSREPL_ERROR_LAUNCHING_INITIALIZATION.get(e), e);
            }
        }
    }

    /**
     * Tracks one initialize task across polls. A fresh instance is created per task, so throttle
     * state and the highest total never carry over between base DNs.
     */
    private final class InitializeTaskProgress implements TaskProgress {

        /**
         * Starting at -1 means the first message passes the time check: currentTime minus any
         * refresh period is still far above -1.
         */
        long lastTimeMsgDisplayed = -1;
        LocalizableMessage lastDisplayedMsg;
        LocalizableMessage progressMsg;
        /**
         * Largest processed+unprocessed count seen so far; it only grows, so the refresh period
         * never shortens during a task.
         */
        long totalEntries;

        @Override
        public void logProgress(Entry taskEntry) {
            // Either count may be -1, which getProgressMessage treats as unknown.
            final long processed = taskEntry.parseAttribute("ds-task-processed-entry-count").asLong();
            final long unprocessed = taskEntry.parseAttribute("ds-task-unprocessed-entry-count").asLong();
            totalEntries = Math.max(totalEntries, processed + unprocessed);
            final LocalizableMessage currentProgressMsg = getProgressMessage(processed, unprocessed, lastDisplayedMsg);
            // Stored even when throttled, so that logLastProgress can print the latest state once
            // the task is done.
            progressMsg = currentProgressMsg;
            if (currentProgressMsg != null) {
                long currentTime = System.currentTimeMillis();
                long minRefreshPeriod = getMinRefreshPeriodInMillis(totalEntries);
                // Prints only when the refresh period has passed and the text changed. Example:
                // with totalEntries 5000 the period is 5000 ms, so a new message 3 s after the
                // last display is skipped, and one 6 s after it is printed.
                if ((currentTime - minRefreshPeriod) > lastTimeMsgDisplayed &&
                      !currentProgressMsg.equals(lastDisplayedMsg)) {
                    tool.println(currentProgressMsg);
                    lastDisplayedMsg = currentProgressMsg;
                    lastTimeMsgDisplayed = currentTime;
                }
            }
        }

        private LocalizableMessage getProgressMessage(long processed, long unprocessed,
                LocalizableMessage lastDisplayedMsg) {
            // Both counts known. Example: processed 250 and unprocessed 750 give 100*250/1000 = 25
            // percent; multiplying before dividing keeps integer division from truncating to 0.
            if (processed != -1 && unprocessed != -1) {
                if (processed + unprocessed > 0) {
                    long perc = 100 * processed / (processed + unprocessed);
                    return INFO_INITIALIZE_PROGRESS_WITH_PERCENTAGE.get(processed, perc);
                }
                // Both counts are zero, so null is returned and nothing is printed; progressMsg is
                // cleared too.
                return null;
            } else if (processed != -1) {
                return INFO_INITIALIZE_PROGRESS_WITH_PROCESSED.get(processed);
            } else if (unprocessed != -1) {
                return INFO_INITIALIZE_PROGRESS_WITH_UNPROCESSED.get(unprocessed);
            }
            // Neither count is known, so the last displayed message is returned, and the equals
            // check in logProgress then suppresses it.
            return lastDisplayedMsg;
        }

        // the more entries there are, the less often the progress is displayed
        private long getMinRefreshPeriodInMillis(long totalEntries) {
            // Fewer than 100 entries gives period 0, so every changed message is shown. Up to 999
            // entries waits 1 s, up to 9999 waits 5 s, and larger totals wait 10 s.
            if (totalEntries < 100) {
                return 0;
            } else if (totalEntries < 1000) {
                return 1000;
            } else if (totalEntries < 10000) {
                return 5000;
            }
            return 10000;
        }

        @Override
        public void logLastProgress() {
            // Shows the final state even if throttling hid it, but avoids repeating a line that is
            // already on screen.
            if (progressMsg != null && !progressMsg.equals(lastDisplayedMsg)) {
                tool.println(progressMsg);
            }
        }

        @Override
        public LocalizableMessage getErrorFromLastMessage(String lastLogMsg, TaskState taskState) {
            return lastLogMsg != null && !lastLogMsg.isEmpty() //
                    ? ERROR_DSREPL_INITIALIZATION_DURING_INIT_TASK_WITH_LOG.get(lastLogMsg, taskState) //
                    : ERROR_DSREPL_INITIALIZATION_DURING_INIT_TASK_WITHOUT_LOG.get(taskState);
        }
    }

    /**
     * @param ldapClientProvider provides the administration connection
     * @param baseDns the list of baseDns to initialize
     * @param fromServer the server from which the base dns are initialized
     * @param toServer the server which is initialized, may be all replicas otherwise only one
     * @param tool the tool that provides the console to display messages
     */
    InitializeSubCommand(LdapClientProvider ldapClientProvider, Set<Dn> baseDns,
            ReplicaId fromServer, ReplicaId toServer, Tool tool) {
        this.ldapClientProvider = ldapClientProvider;
        this.baseDns = baseDns;
        this.tool = tool;
        // A non-null fromServer selects pull mode and toServer is ignored. Otherwise toServer must
        // be non-null, since getInitMessage calls isAllReplicas on it.
        this.operation = fromServer != null
                ? new InitializeFromRemote(fromServer)
                : new InitializeRemote(toServer);
    }

    @Override
    public void run() throws ClientException {
        // One connection serves all base DNs and both tasks of each. Try-with-resources closes the
        // connection before its factory.
        try (ConnectionFactory connectionFactory = newConnectionFactory(ldapClientProvider);
                Connection connection = connectionFactory.getConnection()) {
            // Reads the connected server's id from cn=monitor; it is used only in the opening
            // message.
            ReplicaId localReplicaId = retrieveLocalReplicaId(connection);
            tool.println(operation.getInitMessage(localReplicaId));
            for (Dn baseDn : baseDns) {
                tool.println(INFO_DSREPL_START_BASE_DN_INITIALIZATION.get(baseDn));
                // Blocks until both tasks for this base DN end. A ClientException from a failed
                // task leaves the loop, so later base DNs are not initialized.
                operation.initializeReplicationDomain(connection, baseDn);
                tool.println(INFO_PROGRESS_DONE.get());
            }
        } catch (IOException e) {
            // Any IOException escaping the try block is reported with the same launch-failure
            // message that task creation uses.
            throw ClientException.unexpectedError(ERROR_DSREPL_ERROR_LAUNCHING_INITIALIZATION.get(e), e);
        }
    }
}
