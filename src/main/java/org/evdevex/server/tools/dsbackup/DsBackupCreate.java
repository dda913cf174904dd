/*
 * Implements the create subcommand. The constructor registers its options on its own SubCommand,
 * and process hands this TaskCommand to TaskToolHelper. processLocal runs the backup in this JVM
 * against a server initialized from configuration. getTaskClass, getTaskObjectClass and
 * addTaskAttributes describe the same request as a BackupTask entry.
 */
package org.evdevex.server.tools.dsbackup;

import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.Tool;

import java.util.List;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.util.Supplier;
import org.evdevex.server.backends.task.Task;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.tasks.BackupTask;
import org.evdevex.server.tools.BackendToolUtils;
import org.evdevex.server.tools.TaskCommand;
import org.evdevex.server.tools.tasks.TaskToolHelper;

/** Create a backup and write it in the backup location. */
final class DsBackupCreate implements TaskCommand, DsBackupSubCommand
{
  static final String CREATE_SUBCOMMAND_NAME = "create";

  /**
   * Called only in processLocal; the task path never initializes the server here.
   */
  private final Supplier<ServerContext, ClientException> offlineServerContextSupplier;
  private final TaskToolHelper taskToolHelper;
  private final StringArgument backupLocation;
  private final StringArgument backendNames;
  private final StringArgument storageProperty;

  DsBackupCreate(Supplier<ServerContext, ClientException> offlineServerContextSupplier,
      Tool tool, ArgumentParser parser)
  {
    this.offlineServerContextSupplier = offlineServerContextSupplier;

    final SubCommand subCommand = new SubCommand(parser, CREATE_SUBCOMMAND_NAME, DSBACKUP_CREATE_DESCRIPTION.get());
    // The offline flag is added together with the task-related arguments, so it is parsed
    // alongside them.
    this.taskToolHelper = new TaskToolHelper(tool, parser, subCommand)
        .addTaskRelatedArgumentsToParser(DsBackup.offlineArgument());

    this.backupLocation = DsBackup.backupLocationArgumentBuilder()
        .description(DSBACKUP_BACKUP_LOCATION_DESC_FOR_WRITING.get())
        .buildAndAddToSubCommand(subCommand);

    this.backendNames = DsBackup.backendNameArgumentBuilder()
        .description(DSBACKUP_CREATE_BACKEND_NAME_DESC.get()).buildAndAddToSubCommand(subCommand);

    this.storageProperty = DsBackup.storagePropertyArgument(subCommand);
  }

  @Override
  public void validateArguments() throws ClientException
  {
    this.taskToolHelper.validateTaskRelatedArguments(false);
  }

  @Override
  public ReturnCode processLocal() throws ClientException
  {
    try
    {
      // The server is initialized only when the backup runs in this process.
      final ServerContext serverContext = this.offlineServerContextSupplier.get();
      // Backend names are passed as a set, so repeated names collapse into one. The storage
      // property map is built while this chain is evaluated, so a repeated property throws before
      // run is reached.
      new BackupRunner()
          .backendNames(this.backendNames.getValuesAsSet())
          .baseDirectory(DsBackup.getCurrentWorkingDirectory())
          .serverContext(serverContext)
          .enabledBackends(BackendToolUtils.getEnabledLocalBackends(serverContext))
          .storage(this.backupLocation.getValue(), DsBackup.storagePropertiesAsMap(this.storageProperty.getValues()))
          .run();
      return ReturnCode.SUCCESS;
    }
    catch (LocalizedIllegalArgumentException e)
    {
      // Turns argument errors, such as a repeated storage property, into a ClientException with
      // ERROR_USER_DATA.
      throw new ClientException(ReturnCode.ERROR_USER_DATA, e);
    }
  }

  @Override
  public ReturnCode process() throws ClientException
  {
    return this.taskToolHelper.process(this);
  }

  @Override
  public Class<? extends Task> getTaskClass()
  {
    return BackupTask.class;
  }

  @Override
  public String getTaskObjectClass()
  {
    return "ds-task-backup";
  }

  @Override
  public void addTaskAttributes(Entry taskEntry)
  {
    // The backend-id attribute is added only when names were given. The location attribute is
    // always added, and the storage properties only when that argument was present on the command
    // line.
    final List<String> backendIds = this.backendNames.getValues();
    if (!backendIds.isEmpty())
    {
      taskEntry.addAttribute(new LinkedAttribute("ds-task-backup-backend-id", backendIds));
    }
    taskEntry.addAttribute(new LinkedAttribute("ds-backup-location", this.backupLocation.getValue()));
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-backup-storage-property", this.storageProperty);
  }
}
