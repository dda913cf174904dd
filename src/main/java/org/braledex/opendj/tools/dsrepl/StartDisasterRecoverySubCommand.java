package org.braledex.opendj.tools.dsrepl;

import static org.evdevex.messages.ServerMessages.ERR_DSREPL_DR_FAILED;
import static org.evdevex.messages.ServerMessages.INFO_DSREPL_DR_STARTED;

import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.Tool;

import java.util.Set;

import org.braledex.opendj.ldap.Dn;

/**
 * Implementation of the "dsrepl start-disaster-recovery" subcommand: for each base DN, runs the
 * task that starts the disaster recovery of the domain on the server.
 */
final class StartDisasterRecoverySubCommand extends DisasterRecoveryTaskSubCommand {
    StartDisasterRecoverySubCommand(LdapClientProvider ldapClientProvider, Set<Dn> baseDns, Tool tool) {
        super(ldapClientProvider, baseDns, tool, "start", INFO_DSREPL_DR_STARTED, ERR_DSREPL_DR_FAILED);
    }
}
