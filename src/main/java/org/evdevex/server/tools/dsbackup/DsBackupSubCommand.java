package org.evdevex.server.tools.dsbackup;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;

/** DsBackupSubCommand interface used by the different DsBackup subcommands. */
interface DsBackupSubCommand
{
  /**
   * Process and execute DsBackup subcommand.
   *
   * @return process return code.
   * @throws ClientException with the exit code and message to throw.
   */
  ReturnCode process() throws ClientException;
}
