/*
 * Runs a purge of replication historical meta-data for one replication domain by adding a server
 * task and waiting for it to finish. run opens a single connection from the provider and announces
 * the local replica id and base DN. It then builds a task entry from the base DN, maximum duration
 * and schedule, sends it, and waits on the returned task DN through DsReplUtils.waitUntilTaskEnds.
 * Progress turns a failed task's last log message into an error message. IOException and
 * LdapException are wrapped as ClientException carrying the launching error.
 */
package org.braledex.opendj.tools.dsrepl;

import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.Tool;

import java.io.IOException;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.messages.Requests;
import org.evdevex.server.backends.task.TaskState;
import org.evdevex.server.tools.tasks.TaskClient;
import org.evdevex.server.tools.tasks.TaskScheduleUserData;

/** Implementation of the "dsrepl purge-meta-data" tool subcommand. */
final class PurgeMetaDataSubCommand implements DsReplSubCommand {

    private final LdapClientProvider ldapClientProvider;
    private final Dn baseDn;
    private final Tool tool;
    private final long maximumDuration;
    private final TaskScheduleUserData taskSchedule;

    /**
     * Constructs a new instance.
     *
     * @param ldapClientProvider provides access to the LDAP connection
     * @param baseDn the base DN of the replication domain to be purged
     * @param maximumDuration the maximum duration of the purge historical task
     * @param taskSchedule how to schedule the purge historical task
     * @param tool the client-side tool, which will be used to display progress messages
     */
    PurgeMetaDataSubCommand(LdapClientProvider ldapClientProvider, Dn baseDn, long maximumDuration,
            TaskScheduleUserData taskSchedule, Tool tool) {
        this.ldapClientProvider = ldapClientProvider;
        this.baseDn = baseDn;
        this.maximumDuration = maximumDuration;
        this.taskSchedule = taskSchedule;
        this.tool = tool;
    }

    @Override
    public void run() throws ClientException {
        // Try-with-resources closes the connection before its factory, and an IOException from
        // opening or closing either lands in the catch below.
        try (ConnectionFactory connectionFactory = DsReplUtils.newConnectionFactory(ldapClientProvider);
             Connection conn = connectionFactory.getConnection()) {
            tool.println(INFO_DSREPL_PURGE_METADATA_START_MSG.get(DsReplUtils.retrieveLocalReplicaId(conn), baseDn));
            // The task must be created before waiting, because the DN it returns is what
            // waitUntilTaskEnds watches.
            Dn taskDn = createPurgeHistoricalTask(conn);
            DsReplUtils.waitUntilTaskEnds(conn, taskDn, new Progress(), tool);
            tool.println(INFO_PROGRESS_DONE.get());
        } catch (IOException e) {
            throw ClientException.unexpectedError(ERROR_DSREPL_PURGE_METADATA_ERROR_LAUNCHING.get(e), e);
        }
    }

    /**
     * Builds the task entry through TaskClient from the schedule information, then sends it as an
     * add request. An LdapException gets the same launching error as run, so the user sees one
     * message for either failure.
     */
    private Dn createPurgeHistoricalTask(final Connection conn) throws ClientException {
        try {
            Entry taskEntry = TaskClient.createTask(
                    new PurgeMetaDataScheduleInformation(baseDn, maximumDuration, taskSchedule));
            return DsReplUtils.sendTaskToServer(conn, "dsrepl-purge-historical", Requests.newAddRequest(taskEntry));
        } catch (LdapException e) {
            throw ClientException.unexpectedError(ERROR_DSREPL_PURGE_METADATA_ERROR_LAUNCHING.get(e), e);
        }
    }

    /**
     * Chooses the failure message: the variant quoting the log is used only when a last log
     * message exists, otherwise only the task state is reported.
     */
    private static final class Progress implements DsReplUtils.TaskProgress {

        @Override
        public LocalizableMessage getErrorFromLastMessage(final String lastLogMsg, final TaskState taskState) {
            return lastLogMsg != null
                    ? ERROR_DSREPL_PURGE_METADATA_DURING_TASK_WITH_LOG.get(lastLogMsg, taskState)
                    : ERROR_DSREPL_PURGE_METADATA_DURING_TASK_WITHOUT_LOG.get(taskState);
        }
    }
}
