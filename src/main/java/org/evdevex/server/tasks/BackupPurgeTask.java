/*
 * Runs dsbackup's purge online as a server task: it reads the purge rules from attributes of the
 * task entry, checks them with the validator the tool uses, then passes them and the storage
 * settings to a purge runner. An argument or client error is logged on the task and ends it
 * stopped by error; otherwise it ends completed successfully.
 */
package org.evdevex.server.tasks;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ClientException;

import org.braledex.i18n.LocalizableException;
import org.braledex.opendj.ldap.Entry;
import org.evdevex.server.backends.task.Task;
import org.evdevex.server.backends.task.TaskState;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.tools.dsbackup.DsBackup;
import org.evdevex.server.tools.dsbackup.PurgeArgumentsValidator;
import org.evdevex.server.tools.dsbackup.PurgeRunner;
import org.evdevex.server.types.Cancellable;

/**
 * The task, run by the server's task backend, of dsbackup's purge subcommand run online: checks the
 * purge rules on the task entry as the tool does on its arguments, then purges.
 */
public final class BackupPurgeTask extends Task
{
  @Override
  protected TaskState runTask()
  {
    final Entry entry = getTaskEntry();
    final ServerContext serverContext = getServerContext();
    try
    {
      // The validator reads the same attributes the runner reads below, so an invalid combination
      // of rules stops the task before the runner is built or any backup is touched.
      new PurgeArgumentsValidator()
          .backupIds(entry, "ds-task-purge-backup-id")
          .keepCount(entry, "ds-task-purge-keep-count")
          .olderThan(entry, "ds-task-purge-older-than")
          .forceOlderThan(entry, "ds-task-purge-force-older-than")
          .backendNames(entry, "ds-task-purge-backend-name")
          .validate();
      // When the older-than attribute is absent, the duration is null and the force flag defaults
      // to false; a fresh Cancellable is given to the runner.
      new PurgeRunner()
          .interruptWith(new Cancellable())
          .serverContext(serverContext)
          .baseDirectory(serverContext.getInstanceRoot())
          .backendNames(entry.parseAttribute("ds-task-purge-backend-name").asSetOfString())
          .backupIds(entry.parseAttribute("ds-task-purge-backup-id").asSetOfString())
          .keepCount(entry.parseAttribute("ds-task-purge-keep-count").asInteger())
          .olderThan(entry.parseAttribute("ds-task-purge-older-than").asDuration(null),
              entry.parseAttribute("ds-task-purge-force-older-than").asBoolean(false))
          .storage(entry.parseAttribute("ds-backup-location").asString(), DsBackup.storagePropertiesAsMap(
              entry.parseAttribute("ds-task-backup-storage-property").asSetOfString()))
          .run();
      return TaskState.COMPLETED_SUCCESSFULLY;
    }
    catch (ArgumentException | ClientException e)
    {
      // Both caught types are cast to LocalizableException so that their localized message can be
      // written to the task log.
      logMessage(((LocalizableException) e).getMessageObject());
      return TaskState.STOPPED_BY_ERROR;
    }
  }
}
