/*
 * Implements the list subcommand, which always runs against a server initialized from
 * configuration, never as a task. process opens the backup storage named by the location and
 * storage properties, lists the backups that pass the filter, optionally verifies them, then
 * prints each backup and a count to standard output. Problems go to the error stream, and SUCCESS
 * is returned only when no listed backup has errors and reading the backup index reported no
 * errors.
 */
package org.evdevex.server.tools.dsbackup;

import static com.braledex.opendj.cli.ReturnCode.ERROR_UNEXPECTED;
import static org.evdevex.messages.ServerMessages.*;
import static org.evdevex.server.backup.BackupManager.newBackupManager;
import static org.evdevex.server.backup.BackupStorageConfig.newBackupStorageConfig;
import static org.evdevex.server.util.StaticUtils.checkVersionMismatch;

import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.Tool;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.util.Supplier;
import org.evdevex.server.backup.Backup;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupManager;
import org.evdevex.server.backup.BackupManager.BackupFilter;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.Cancellable;

/** List the content of the backup location, providing details on the backups it contains. */
final class DsBackupList implements DsBackupSubCommand
{
  static final String LIST_SUBCOMMAND_NAME = "list";
  /**
   * The formatter has a zone set, so formatting a timestamp can resolve the zone region ID; the
   * optional section then appends a space and that ID in brackets after the date and time.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatterBuilder()
        .appendPattern("dd/MMM/yyyy HH:mm:ss")
        .optionalStart() // optional start allows '[' ']' to be printed only if there are additional timezone info
        .appendLiteral(' ')
        .appendLiteral('[')
        .parseCaseSensitive()
        .appendZoneRegionId()
        .appendLiteral(']')
        .toFormatter()
        .withZone(ZoneId.systemDefault());

  private final Tool printer;
  private final Supplier<ServerContext, ClientException> offlineServerContextSupplier;
  private final StringArgument backupLocation;
  private final StringArgument backendNames;
  private final StringArgument serverIds;
  private final BooleanArgument last;
  private final BooleanArgument verify;
  private final StringArgument storageProperty;

  DsBackupList(Supplier<ServerContext, ClientException> offlineServerContextSupplier, Tool printer, ArgumentParser parser)
  {
    this.offlineServerContextSupplier = offlineServerContextSupplier;
    this.printer = printer;

    final SubCommand subCommand = new SubCommand(parser, LIST_SUBCOMMAND_NAME, DSBACKUP_LIST_DESCRIPTION.get());
    // Registered hidden so the option is accepted on the command line; the argument is not kept,
    // and nothing here reads its value.
    BooleanArgument.builder("offline").hidden().buildAndAddToSubCommand(subCommand);

    this.backupLocation = DsBackup.backupLocationArgumentBuilder()
        .description(DSBACKUP_BACKUP_LOCATION_DESC_FOR_READING.get())
        .buildAndAddToSubCommand(subCommand);

    this.backendNames = DsBackup.backendNameArgumentBuilder()
        .description(DSBACKUP_LIST_BACKEND_NAME_DESCRIPTION.get()).buildAndAddToSubCommand(subCommand);

    this.serverIds = StringArgument.builder("serverId")
        .description(DSBACKUP_LIST_SERVER_ID_DESCRIPTION.get())
        .multiValued()
        .valuePlaceholder(DSBACKUP_LIST_SERVER_ID_PLACEHOLDER.get())
        .buildAndAddToSubCommand(subCommand);

    this.last = BooleanArgument.builder("last")
        .description(DSBACKUP_LIST_LAST_DESCRIPTION.get())
        .buildAndAddToSubCommand(subCommand);

    this.verify = BooleanArgument.builder("verify")
        .description(DSBCAKUP_LIST_VERIFY_DESCRIPTION.get())
        .buildAndAddToSubCommand(subCommand);

    this.storageProperty = DsBackup.storagePropertyArgument(subCommand);
  }

  @Override
  public ReturnCode process() throws ClientException
  {
    checkVersionMismatch();

    final ServerContext serverContext = offlineServerContextSupplier.get();
    // The property map is built before the storage is opened, so a repeated property throws
    // LocalizedIllegalArgumentException, which DsBackup.run reports as ERROR_USER_DATA.
    final BackupStorageConfig backupStorageConfig = newBackupStorageConfig(
        DsBackup.getCurrentWorkingDirectory(),
        this.backupLocation.getValue(),
        DsBackup.storagePropertiesAsMap(this.storageProperty.getValues()));

    // try-with-resources closes the storage after printing, and also when listing, verifying or
    // printing throws.
    try (final BackupStorage backupStorage = DsBackup.openBackupStorage(serverContext, backupStorageConfig))
    {
      final BackupManager backupManager = newBackupManager(backupStorage, serverContext);
      // Collects index problems instead of failing on them; printErrors reports them and uses them
      // for the return code.
      final List<LocalizableMessage> backupIndexFileErrors = new ArrayList<>();
      final Collection<Backup> backups = findBackups(
          backupManager,
          new BackupFilter(
              Set.of(),
              this.backendNames.getValues(),
              this.serverIds.getValues(),
              this.last.isPresent()),
          backupIndexFileErrors);
      if (verify.isPresent())
      {
        // Verification happens before printing so that printBackups can show each backup's
        // verified status and any errors found. The Cancellable is never cancelled here.
        backupManager.verifyBackups(backups, new Cancellable());
      }

      printBackups(backups);
      printSummary(backups);
      return printErrors(backupIndexFileErrors, backups);
    }
  }

  private Collection<Backup> findBackups(BackupManager backupManager, BackupFilter backupFilter,
      Collection<LocalizableMessage> backupIndexFileErrors) throws ClientException
  {
    try
    {
      // A BackupException while reading the location is an unexpected error, unlike the user-data
      // errors raised when the storage is opened.
      return backupManager.listBackups(backupFilter, backupIndexFileErrors);
    }
    catch (BackupException e)
    {
      throw new ClientException(ERROR_UNEXPECTED, DSBACKUP_CANNOT_READ_BACKUP_DIRECTORY_CONTENT.get(e));
    }
  }

  private void printBackups(Collection<Backup> backups)
  {
    for (Backup backup : backups)
    {
      printer.printlnNoWrap(DSBACKUP_LIST_BACKEND_NAME.get(backup.getId().getBackendName()));
      printer.printlnNoWrap(DSBACKUP_LIST_SERVER_ID.get(backup.getServerId()));
      printer.printlnNoWrap(DSBACKUP_LIST_DATE.get(DATE_TIME_FORMATTER.format(backup.getId().getTimestamp())));
      printer.printlnNoWrap(DSBACKUP_LIST_BACKUP_ID.get(backup.getId()));

      // Verified takes precedence; otherwise BAD is shown only when errors exist. A backup that is
      // neither verified nor in error gets no status line, while its errors, if any, are printed
      // in every case.
      if (backup.isVerified())
      {
        printer.printlnNoWrap(DSBACKUP_LIST_STATUS.get(DSBACKUP_LIST_VERIFIED.get()));
      }
      else if (!backup.getErrors().isEmpty())
      {
        printer.printlnNoWrap(DSBACKUP_LIST_STATUS.get(DSBACKUP_LIST_BAD.get()));
      }

      for (LocalizableMessage error : backup.getErrors())
      {
        printer.printlnNoWrap(DSBACKUP_LIST_ERROR.get(error));
      }
      printer.println();
    }
  }

  private void printSummary(Collection<Backup> filteredBackups)
  {
    // Zero backups gives a separate message instead of a count of 0.
    int filteredBackupsSize = filteredBackups.size();
    printer.println(
        filteredBackupsSize == 0
            ? DSBACKUP_LIST_NO_BACKUPS_WITH_REQUESTED_PROPERTIES.get()
            : DSBACKUP_LIST_NUMBER_OF_BACKUPS_WITH_REQUESTED_PROPERTIES.get(filteredBackupsSize));
    printer.println();
  }

  private ReturnCode printErrors(List<LocalizableMessage> unidentifiedBackupsErrors,
      Collection<Backup> filteredBackups)
  {
    // Counts only the listed backups; errors from unidentified backups are handled below.
    long numberOfBackupsWithErrors = filteredBackups.stream().filter(Backup::hasErrors).count();
    if (numberOfBackupsWithErrors > 0)
    {
      printer.errPrintln(DSBACKUP_LIST_BACKUPS_CANNOT_BE_RESTORED.get(numberOfBackupsWithErrors));
    }

    boolean hasUnidentifiedBackups = !unidentifiedBackupsErrors.isEmpty();
    if (hasUnidentifiedBackups)
    {
      // The count includes repeated messages, but each distinct message is printed once. For
      // example, three messages of which two are equal give a count of 3 and two printed lines.
      printer.errPrintln(DSBACKUP_LIST_ERROR_UNIDENTIFIED_BACKUPS.get(unidentifiedBackupsErrors.size()));
      unidentifiedBackupsErrors.stream().distinct().forEach(printer::errPrintln);
    }

    // Any backup with errors or any index error gives ERROR_UNEXPECTED, even though everything
    // readable was printed.
    return numberOfBackupsWithErrors <= 0 && !hasUnidentifiedBackups ? ReturnCode.SUCCESS : ReturnCode.ERROR_UNEXPECTED;
  }
}
