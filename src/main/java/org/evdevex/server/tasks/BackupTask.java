package org.evdevex.server.tasks;

import com.braledex.opendj.cli.ClientException;

import org.braledex.opendj.ldap.Entry;
import org.evdevex.server.backends.task.Task;
import org.evdevex.server.backends.task.TaskState;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.tools.dsbackup.BackupRunner;
import org.evdevex.server.tools.dsbackup.DsBackup;

/**
 * The task, run by the server's task backend, of dsbackup's create subcommand run online: backs up
 * the backends of the task entry (all when it names none) of the running server.
 */
public final class BackupTask extends Task
{
  @Override
  protected TaskState runTask()
  {
    final Entry entry = getTaskEntry();
    final ServerContext serverContext = getServerContext();
    try
    {
      new BackupRunner()
          .serverContext(serverContext)
          .baseDirectory(serverContext.getInstanceRoot())
          .backendNames(entry.parseAttribute("ds-task-backup-backend-id").asSetOfString())
          .enabledBackends(serverContext.getBackendConfigManager().getLocalBackends())
          .storage(entry.parseAttribute("ds-backup-location").asString(), DsBackup.storagePropertiesAsMap(
              entry.parseAttribute("ds-task-backup-storage-property").asSetOfString()))
          .run();
      return TaskState.COMPLETED_SUCCESSFULLY;
    }
    catch (ClientException e)
    {
      logMessage(e.getMessageObject());
      return TaskState.STOPPED_BY_ERROR;
    }
  }
}
