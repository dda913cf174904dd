package org.braledex.opendj.tools.dsrepl;

import static org.evdevex.messages.ServerMessages.ERR_DSREPL_DR_FAILED;
import static org.evdevex.messages.ServerMessages.INFO_DSREPL_DR_ENDED_SUCCESSFULLY;

import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.Tool;

import java.util.Set;

import org.braledex.opendj.ldap.Dn;

/**
 * Implementation of the "dsrepl end-disaster-recovery" subcommand: for each base DN, runs the task
 * that ends the disaster recovery of the domain on the server.
 */
final class EndDisasterRecoverySubCommand extends DisasterRecoveryTaskSubCommand {
    EndDisasterRecoverySubCommand(LdapClientProvider ldapClientProvider, Set<Dn> baseDns, Tool tool) {
        super(ldapClientProvider, baseDns, tool, "end", INFO_DSREPL_DR_ENDED_SUCCESSFULLY, ERR_DSREPL_DR_FAILED);
    }
}
