/*
 * Defines the "restore" subcommand, which restores backends from backups either within this
 * process or by submitting a restore task. Backup IDs are given as strings and parsed with
 * BackupId.parse twice: in validateArguments, to report bad input early, and again in
 * processLocal. A parse failure surfaces as LocalizedIllegalArgumentException. Both methods
 * convert it into a ClientException with ERROR_USER_DATA. process passes this object to
 * TaskToolHelper, which uses processLocal for local execution or the task attribute methods to
 * build a task entry.
 */
package org.evdevex.server.tools.dsbackup;

import static com.braledex.opendj.cli.ReturnCode.ERROR_USER_DATA;
import static com.braledex.opendj.cli.ReturnCode.SUCCESS;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.Tool;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.util.Supplier;
import org.evdevex.server.backends.task.Task;
import org.evdevex.server.backup.BackupId;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.tasks.RestoreTask;
import org.evdevex.server.tools.BackendToolUtils;
import org.evdevex.server.tools.TaskCommand;
import org.evdevex.server.tools.tasks.TaskToolHelper;

final class DsBackupRestore implements TaskCommand, DsBackupSubCommand
{
  /** Name of the restore subcommand. */
  static final String RESTORE_SUBCOMMAND_NAME = "restore";
  /** Backup ID argument name. */
  static final String BACKUP_ID_ARG_NAME = "backupId";

  /**
   * Only processLocal calls this supplier, so submitting a restore task does not build an offline
   * server context.
   */
  private final Supplier<ServerContext, ClientException> offlineServerContextSupplier;

  private final TaskToolHelper taskToolHelper;
  /** Arguments for restore subcommand. */
  private final StringArgument backupLocation;
  private final StringArgument backupIds;
  private final StringArgument backendNames;
  private final StringArgument storageProperty;

  /**
   * Constructor.
   * @param offlineServerContextSupplier Supplier for the server context.
   * @param tool the tool the subcommand belongs to.
   * @param parser to which the subcommand should be added.
   */
  DsBackupRestore(
      final Supplier<ServerContext, ClientException> offlineServerContextSupplier, final Tool tool,
      final ArgumentParser parser)
  {
    this.offlineServerContextSupplier = offlineServerContextSupplier;
    final SubCommand subCommand =
        new SubCommand(parser, RESTORE_SUBCOMMAND_NAME, DSBACKUP_RESTORE_DESCRIPTION.get());

    taskToolHelper = new TaskToolHelper(tool, parser, subCommand)
        .addTaskRelatedArgumentsToParser(DsBackup.offlineArgument());

    backupLocation = (StringArgument) DsBackup.backupLocationArgumentBuilder()
        .description(DSBACKUP_BACKUP_LOCATION_DESC_FOR_READING.get())
        .buildAndAddToSubCommand(subCommand);

    // The ID values stay plain strings here so they can be copied into the task entry unchanged.
    // Parsing into BackupId happens only at validation and run time.
    backupIds = StringArgument.builder(BACKUP_ID_ARG_NAME)
        .description(DSBACKUP_RESTORE_BACKUP_ID_DESCRIPTION.get())
        .multiValued()
        .valuePlaceholder(DSBACKUP_BACKUP_ID_PLACEHOLDER.get())
        .buildAndAddToSubCommand(subCommand);

    // Uses the shared backend-name builder from DsBackup, with only the description specific to
    // restore.
    backendNames = (StringArgument) DsBackup.backendNameArgumentBuilder()
        .description(DSBACKUP_RESTORE_BACKEND_NAME_DESCRIPTION.get())
        .buildAndAddToSubCommand(subCommand);

    storageProperty = DsBackup.storagePropertyArgument(subCommand);
  }

  @Override
  public void validateArguments() throws ClientException
  {
    taskToolHelper.validateTaskRelatedArguments(false);
    try
    {
      // BackupId.parse runs on each value while the set is built, so one malformed ID fails the
      // whole validation before RestoreRunner checks how the ID and backend sets combine.
      RestoreRunner.validateArguments(
          backupIds.getValuesAsSet(BackupId::parse),
          backendNames.getValuesAsSet());
    }
    catch (LocalizedIllegalArgumentException e)
    {
      throw new ClientException(ERROR_USER_DATA, e);
    }
  }

  @Override
  public ReturnCode processLocal() throws ClientException
  {
    try
    {
      // The context is fetched once and reused, both for the runner and for finding the enabled
      // local backends, so both see the same server configuration.
      final ServerContext serverContext = offlineServerContextSupplier.get();
      new RestoreRunner()
          .serverContext(serverContext)
          .backupIds(backupIds.getValuesAsSet(BackupId::parse))
          .backendNames(backendNames.getValuesAsSet())
          .baseDirectory(DsBackup.getCurrentWorkingDirectory())
          .enabledBackends(BackendToolUtils.getEnabledLocalBackends(serverContext))
          .storage(backupLocation.getValue(), DsBackup.storagePropertiesAsMap(storageProperty.getValues()))
          .run();
      return SUCCESS;
    }
    catch (LocalizedIllegalArgumentException e)
    {
      throw new ClientException(ERROR_USER_DATA, e);
    }
  }

  @Override
  public ReturnCode process() throws ClientException
  {
    return taskToolHelper.process(this);
  }

  @Override
  public Class<? extends Task> getTaskClass()
  {
    return RestoreTask.class;
  }

  @Override
  public String getTaskObjectClass()
  {
    return "ds-task-restore";
  }

  @Override
  public void addTaskAttributes(final Entry taskEntry)
  {
    // The backup location is always added, while the IDs, backend names and storage properties
    // appear only when given. Backend names go into the "ds-task-backup-backend-id" attribute.
    taskEntry.addAttribute(new LinkedAttribute("ds-backup-location", backupLocation.getValue()));
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-backup-id", backupIds);
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-backup-backend-id", backendNames);
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-backup-storage-property", storageProperty);
  }
}
