/*
 * Defines the "purge" subcommand of the backup tool: it registers its arguments on a shared
 * parser, checks them, and then either runs the purge in this process or describes it as a server
 * task. validateArguments must run before processLocal, because it is the only place that converts
 * the keep count into keepCountValue. process passes this object to TaskToolHelper. That helper
 * can call back into processLocal for an offline run, or use addTaskAttributes, getTaskClass and
 * getTaskObjectClass to build a task entry. Both paths read the same parsed argument objects, so
 * an argument added here has to be wired into both processLocal and addTaskAttributes.
 */
package org.evdevex.server.tools.dsbackup;

import static com.braledex.opendj.cli.ReturnCode.ERROR_USER_DATA;
import static com.braledex.opendj.cli.ReturnCode.SUCCESS;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.DurationArgument;
import com.braledex.opendj.cli.IntegerArgument;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.Tool;

import java.time.Duration;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.util.Supplier;
import org.evdevex.server.backends.task.Task;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.tasks.BackupPurgeTask;
import org.evdevex.server.tools.TaskCommand;
import org.evdevex.server.tools.tasks.TaskToolHelper;
import org.evdevex.server.types.Cancellable;

final class DsBackupPurge implements TaskCommand, DsBackupSubCommand
{
  /** Name of the purge subcommand. */
  static final String PURGE_SUBCOMMAND_NAME = "purge";

  /**
   * Only processLocal calls this supplier, so a server context is built only when the purge runs
   * locally, not when a task is submitted.
   */
  private final Supplier<ServerContext, ClientException> offlineServerContextSupplier;

  private final TaskToolHelper taskToolHelper;
  /** Arguments for purge subcommand. */
  private final StringArgument backupLocation;
  private final StringArgument backupIds;
  private final IntegerArgument keepCount;
  /** Transformed value from {@link IntegerArgument#getIntValue()}*/
  private Integer keepCountValue;
  private final DurationArgument olderThan;
  private final StringArgument storageProperty;
  private final BooleanArgument forceOlderThan;
  private final StringArgument backendNames;

  /**
   * Constructor.
   * @param offlineServerContextSupplier Supplier for the server context.
   * @param tool the tool the subcommand belongs to.
   * @param parser to which the subcommand should be added.
   */
  DsBackupPurge(
      final Supplier<ServerContext, ClientException> offlineServerContextSupplier, final Tool tool,
      final ArgumentParser parser)
  {
    this.offlineServerContextSupplier = offlineServerContextSupplier;
    final SubCommand subCommand =
        new SubCommand(parser, PURGE_SUBCOMMAND_NAME, DSBACKUP_PURGE_DESCRIPTION.get());

    // Registers the shared task-scheduling arguments, including the offline switch from DsBackup,
    // on this subcommand before the purge-specific arguments are added.
    taskToolHelper = new TaskToolHelper(tool, parser, subCommand)
        .addTaskRelatedArgumentsToParser(DsBackup.offlineArgument());

    backupLocation = (StringArgument) DsBackup.backupLocationArgumentBuilder()
        .description(DSBACKUP_BACKUP_LOCATION_DESC_FOR_READING.get())
        .buildAndAddToSubCommand(subCommand);

    backupIds = StringArgument.builder("backupId")
        .description(DSBACKUP_PURGE_BACKUP_ID_DESCRIPTION.get())
        .multiValued()
        .valuePlaceholder(DSBACKUP_BACKUP_ID_PLACEHOLDER.get())
        .buildAndAddToSubCommand(subCommand);

    // The argument names are kept in locals because other arguments' help texts embed them.
    // Renaming an argument here also updates the descriptions that refer to it.
    final String keepCountArgName = "keepCount";
    // A lower bound of 0 lets a keep count of zero through parsing. Negative values are rejected
    // by the parser, and any further limits come from PurgeRunner.KeepCount.checkValue during
    // validation.
    keepCount = IntegerArgument.builder(keepCountArgName)
        .lowerBound(0)
        .description(DSBACKUP_PURGE_KEEP_COUNT_DESCRIPTION.get())
        .valuePlaceholder(DSBACKUP_PURGE_KEEP_COUNT_PLACEHOLDER.get())
        .buildAndAddToSubCommand(subCommand);

    final String forceArgName = "force";
    final String olderThanArgName = "olderThan";
    // The olderThan and force descriptions name each other, which is why both names are declared
    // before either argument is built.
    olderThan = DurationArgument.builder(olderThanArgName)
        .description(DSBACKUP_PURGE_OLDER_THAN_DESCRIPTION.get(forceArgName))
        .valuePlaceholder(DSBACKUP_PURGE_OLDER_THAN_PLACEHOLDER.get())
        .buildAndAddToSubCommand(subCommand);

    forceOlderThan = BooleanArgument.builder(forceArgName)
        .description(DSBACKUP_PURGE_FORCE_OLDER_THAN_DESCRIPTION.get(olderThanArgName))
        .buildAndAddToSubCommand(subCommand);

    // Multi-valued with short form -n. Its help text mentions keepCount and olderThan, the
    // selection arguments that backend names can be combined with. PurgeArgumentsValidator rejects
    // combining them with backupId.
    backendNames = StringArgument.builder("backendName")
        .shortIdentifier('n')
        .description(DSBACKUP_PURGE_BACKEND_NAME_DESCRIPTION.get(keepCountArgName, olderThanArgName))
        .valuePlaceholder(DSBACKUP_PURGE_BACKEND_NAME_PLACEHOLDER.get())
        .multiValued()
        .buildAndAddToSubCommand(subCommand);

    storageProperty = DsBackup.storagePropertyArgument(subCommand);
  }

  @Override
  public void validateArguments() throws ClientException
  {
    // Task-related arguments are checked first, so scheduling errors are reported before
    // purge-specific rule errors.
    taskToolHelper.validateTaskRelatedArguments(false);
    try
    {
      // The validator reads all five purge arguments, so every one of them must be passed in
      // before validate is called.
      new PurgeArgumentsValidator()
          .backendNames(backendNames)
          .backupIds(backupIds)
          .keepCount(keepCount)
          .olderThan(olderThan)
          .forceOlderThan(forceOlderThan)
          .validate();
      // When keepCount is absent, keepCountValue stays null and PurgeRunner receives null. The
      // cached value is what processLocal uses, so skipping validateArguments would leave the keep
      // count unset.
      if (keepCount.isPresent())
      {
        keepCountValue = keepCount.getIntValue();
      }
    }
    catch (ArgumentException e)
    {
      // Rule violations become a ClientException with ERROR_USER_DATA, which gives the tool its
      // exit code and message.
      throw new ClientException(ERROR_USER_DATA, e);
    }
  }

  @Override
  public ReturnCode processLocal() throws ClientException
  {
    // Without olderThan, the duration is null and the force flag is still passed as plain
    // presence. Validation has already rejected force when olderThan is absent.
    final Duration durationValue = olderThan.isPresent() ? olderThan.getDurationValue() : null;
    // Each local run gets a new Cancellable and a freshly supplied offline server context, and
    // backup paths are resolved against the current working directory.
    new PurgeRunner()
        .interruptWith(new Cancellable())
        .serverContext(offlineServerContextSupplier.get())
        .baseDirectory(DsBackup.getCurrentWorkingDirectory())
        .backendNames(backendNames.getValuesAsSet())
        .backupIds(backupIds.getValuesAsSet())
        .keepCount(keepCountValue)
        .olderThan(durationValue, forceOlderThan.isPresent())
        .storage(backupLocation.getValue(), DsBackup.storagePropertiesAsMap(storageProperty.getValues()))
        .run();
    return SUCCESS;
  }

  @Override
  public ReturnCode process() throws ClientException
  {
    // The helper receives this object as the TaskCommand, giving it access to both the local path
    // and the task description methods.
    return taskToolHelper.process(this);
  }

  @Override
  public void addTaskAttributes(final Entry taskEntry)
  {
    // The backup location is always written, while every other attribute is added only when its
    // argument was given. The location and storage-property attribute names are the same ones the
    // restore subcommand uses; the purge-specific ones use the "ds-task-purge-" prefix.
    taskEntry.addAttribute(new LinkedAttribute("ds-backup-location", backupLocation.getValue()));
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-purge-backup-id", backupIds);
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-purge-keep-count", keepCount);
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-purge-older-than", olderThan);
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-purge-force-older-than", forceOlderThan);
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-purge-backend-name", backendNames);
    TaskToolHelper.addAttributeIfArgumentPresent(taskEntry, "ds-task-backup-storage-property", storageProperty);
  }

  @Override
  public Class<? extends Task> getTaskClass()
  {
    // The task class and the object class returned below describe the same task and have to be
    // changed together.
    return BackupPurgeTask.class;
  }

  @Override
  public String getTaskObjectClass()
  {
    return "ds-task-purge";
  }
}
