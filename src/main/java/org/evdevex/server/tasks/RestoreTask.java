/*
 * Runs dsbackup's restore online as a server task. It passes the backup ids, backend names, backup
 * location and storage properties from the task entry to a restore runner that is given the
 * running server's local backends and its backend configuration manager. A client error or a
 * localized illegal-argument error is logged on the task and stops it by error.
 */
package org.evdevex.server.tasks;

import com.braledex.opendj.cli.ClientException;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Entry;
import org.evdevex.server.backends.task.Task;
import org.evdevex.server.backends.task.TaskState;
import org.evdevex.server.backup.BackupId;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.tools.dsbackup.DsBackup;
import org.evdevex.server.tools.dsbackup.RestoreRunner;

/**
 * The task, run by the server's task backend, of dsbackup's restore subcommand run online: restores
 * the backups of the task entry into the running server's backends, each taken offline meanwhile.
 */
public final class RestoreTask extends Task
{
  @Override
  protected TaskState runTask()
  {
    final Entry entry = getTaskEntry();
    final ServerContext serverContext = getServerContext();
    try
    {
      // Each ds-backup-id value is parsed into a BackupId while the runner is being configured, so
      // any parse failure happens before run starts.
      new RestoreRunner()
          .serverContext(serverContext)
          .backupIds(entry.parseAttribute("ds-backup-id").asSetOfString(BackupId::parse))
          .backendNames(entry.parseAttribute("ds-task-backup-backend-id").asSetOfString())
          .baseDirectory(serverContext.getInstanceRoot())
          .enabledBackends(serverContext.getBackendConfigManager().getLocalBackends())
          .runOnline(serverContext.getBackendConfigManager())
          .storage(entry.parseAttribute("ds-backup-location").asString(), DsBackup.storagePropertiesAsMap(
              entry.parseAttribute("ds-task-backup-storage-property").asSetOfString()))
          .run();
      return TaskState.COMPLETED_SUCCESSFULLY;
    }
    catch (ClientException | LocalizedIllegalArgumentException e)
    {
      // Both caught types are logged on the task through their localizable message.
      logMessage(((LocalizableException) e).getMessageObject());
      return TaskState.STOPPED_BY_ERROR;
    }
  }
}
