/*
 * Runs one step of disaster recovery on a server, one base DN at a time. For each base DN it opens
 * a fresh connection, sends a task entry built from the step and that base DN, and waits for the
 * task to end before printing the per-DN done message. Subclasses only choose the step and the two
 * messages. A failure on any base DN throws at once; tasks already finished for earlier base DNs
 * are left as they are.
 */
package org.braledex.opendj.tools.dsrepl;

import static org.braledex.opendj.tools.dsrepl.DsReplUtils.createServerTask;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.newConnectionFactory;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.sendTaskToServer;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.waitUntilTaskEnds;
import static org.evdevex.messages.ServerMessages.INFO_PROGRESS_DONE;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.Tool;

import java.io.IOException;
import java.util.Set;

import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;

/**
 * The start and end of a disaster recovery on a server: for each base DN, a task of the given step,
 * run one after the other, each awaited before the next.
 */
abstract class DisasterRecoveryTaskSubCommand implements DsReplSubCommand {
    private final LdapClientProvider ldapClientProvider;
    private final Set<Dn> baseDns;
    private final Tool tool;
    /**
     * "start" selects the Start task class; any other value selects the End one. The step also
     * appears in the task names.
     */
    private final String step;
    private final Arg1<Object> doneMessage;
    private final Arg1<Object> failedMessage;

    DisasterRecoveryTaskSubCommand(LdapClientProvider ldapClientProvider, Set<Dn> baseDns, Tool tool, String step,
            Arg1<Object> doneMessage, Arg1<Object> failedMessage) {
        this.ldapClientProvider = ldapClientProvider;
        this.baseDns = baseDns;
        this.tool = tool;
        this.step = step;
        this.doneMessage = doneMessage;
        this.failedMessage = failedMessage;
    }

    @Override
    public void run() throws ClientException {
        for (Dn baseDn : baseDns) {
            // Each base DN gets its own connection, closed before the next one is opened.
            try (ConnectionFactory connectionFactory = newConnectionFactory(ldapClientProvider);
                    Connection connection = connectionFactory.getConnection()) {
                // Example for step "end": task id prefix dsrepl-end-disaster-recovery, object
                // class ds-task-end-disaster-recovery, class
                // org.evdevex.server.tasks.EndDisasterRecoveryTask, plus the base DN attribute.
                Dn taskDn = sendTaskToServer(connection, "dsrepl-" + step + "-disaster-recovery",
                        createServerTask("ds-task-" + step + "-disaster-recovery",
                                "org.evdevex.server.tasks." + (step.equals("start") ? "Start" : "End")
                                        + "DisasterRecoveryTask")
                                .addAttribute("ds-task-disaster-recovery-base-dn", baseDn));
                // The failure lambda ignores the task's last log message and state, so a failed
                // task is reported only with the failed message for this base DN.
                waitUntilTaskEnds(connection, taskDn, (lastLogMsg, taskState) -> failedMessage.get(baseDn), tool);
                tool.println(doneMessage.get(baseDn));
            } catch (IOException e) {
                // An IOException stops the loop, so later base DNs are not attempted.
                throw ClientException.unexpectedError(failedMessage.get(baseDn), e);
            }
        }
        // Reached only after the tasks for every base DN have ended without error.
        tool.println(INFO_PROGRESS_DONE.get());
    }
}
