package org.evdevex.server.backup;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.ServerMessages;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.types.Cancellable;
import org.evdevex.server.types.InitializationException;

/**
 * Manages all backup operations.
 */
public final class BackupManager {
  private final BackupFileManager backupFileManager;
  private final String serverId;

  /** Holds a progress message and a mapper for its last argument. */
  static final class ProgressMessage<M> {
    /**
     * The third argument of the message is always produced by messageArgMapper, so callers pass
     * the element itself and not its label.
     */
    private final LocalizableMessageDescriptor.Arg3<Number, Number, Object> message;

    private final Function<M, String> messageArgMapper;

    ProgressMessage(final LocalizableMessageDescriptor.Arg3<Number, Number, Object> message,
        final Function<M, String> messageArgMapper) {
      this.message = message;
      this.messageArgMapper = messageArgMapper;
    }

    /**
     * arg1 is the number of elements returned so far and arg2 is the current total.
     */
    LocalizableMessage get(final Number arg1, final Number arg2, final M identifier) {
      return message.get(arg1, arg2, messageArgMapper.apply(identifier));
    }
  }

  /** Iterator that also reports how many elements have been returned and the total number of elements. */
  public interface CountedIterator<E> extends Iterator<E> {
    int count();
    int total();
  }

  /** Counted iterator over a fixed copy of a collection. */
  public static final class FixedBackendIterator<E> implements CountedIterator<E> {
    private final List<E> elements;
    private int index = 0;

    public FixedBackendIterator(Collection<E> elements) {
      this.elements = new ArrayList<>(elements);
    }

    @Override
    public boolean hasNext() {
      return index < elements.size();
    }

    @Override
    public E next() {
      if (hasNext()) {
        // The index is incremented after the read, so count() already includes the element just
        // returned: after the first next(), count() is 1.
        return elements.get(index++);
      }
      throw new NoSuchElementException();
    }

    @Override
    public int count() {
      return index;
    }

    @Override
    public int total() {
      return elements.size();
    }
  }

  /** Iterator that logs a progress message for each returned element. */
  @VisibleForTesting
  static final class ProgressIterator<M> implements Iterator<M> {
    private final ProgressMessage<M> message;
    private final CountedIterator<M> iterator;

    /**
     * total() may grow while iterating when the backend reports more files. This holds the last
     * total seen so the growth is reported once per change.
     */
    private int previousTotal;

    /** Constructs a new progress iterator. */
    ProgressIterator(final Collection<M> elements, final ProgressMessage<M> message) {
      this(new FixedBackendIterator<>(elements), message);
    }

    /** Constructs a new progress iterator. */
    ProgressIterator(final CountedIterator<M> iterator, final ProgressMessage<M> message) {
      this.iterator = iterator;
      this.message = message;
      previousTotal = iterator.total();
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public M next() {
      final M next = iterator.next();
      // The new-files note is logged before the progress line of the element that revealed the new
      // total.
      if (previousTotal != iterator.total()) {
        ServerLoggers.BACKUP.note(ServerMessages.DSBACKUP_NEW_FILES_FOUND);
        previousTotal = iterator.total();
      }
      // For example, the third of five files is logged with 3 and 5.
      ServerLoggers.BACKUP.note(message.get(iterator.count(), iterator.total(), next));
      return next;
    }

    @Override
    public void remove() {
      iterator.remove();
    }
  }

  /**
   * Creates a new instance of {@code BackupManager} for the given server context.
   *
   * @param backupStorage
   *          the backup storage
   * @param serverContext
   *          the server context
   * @return a {@code BackupManager} instance ready to use.
   * @throws ClientException
   *          if the server components cannot be initialized
   */
  public static BackupManager newBackupManager(final BackupStorage backupStorage, final ServerContext serverContext)
      throws ClientException {
    try {
      // A configuration failure while reading the server id is reported as an unexpected client
      // error, and no manager is created.
      final String serverId = serverContext.getRootConfig().getGlobalConfiguration().getServerId();
      final BackupFileManager backupFileManager = new BackupFileManager(backupStorage, serverContext.getCryptoManager());
      return new BackupManager(backupFileManager, serverId);
    } catch (final ConfigException e) {
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED,
          ServerMessages.ERR_CANNOT_INITIALIZE_SERVER_COMPONENTS.get(e), e);
    }
  }

  @VisibleForTesting
  public BackupManager(final BackupFileManager backupFileManager, final String serverId) {
    this.backupFileManager = backupFileManager;
    this.serverId = serverId;
  }

  /**
   * Creates a new backup for the provided entries container.
   * <p>
   * Backend is responsible for providing an iterator for all the files to be backed up.
   *
   * @param backupable
   *          Database to backup.
   * @param cancellable
   *          Used to check whether the backup operation has been cancelled.
   * @return The backup metadata.
   * @throws BackupException
   *           If the backup fails.
   * @throws LdapException
   *           If the backend files cannot be read.
   */
  public Backup createBackup(final Backupable backupable, final Cancellable cancellable)
      throws BackupException, LdapException {
    // Locks are recorded as soon as they are taken, so the finally block releases exactly the
    // locks this run created, even when a later step fails.
    final List<String> lockFiles = new ArrayList<>();
    try {
      // This runs inside the try, so afterBackup() still runs if beforeBackup() throws.
      backupable.beforeBackup();
      final Set<BackendFileId> backendFileIds = new HashSet<>();
      final Iterator<BackendFile> it = getBackendFiles(backupable);
      while (it.hasNext()) {
        final BackendFile backendFile = it.next();
        try {
          final BackendFileId backendFileId = backendFile.computeId();
          // The lock is taken before the file is stored and is listed at once, so a failing store
          // still releases it.
          lockFiles.add(backupFileManager.lockBackendFile(backendFileId));
          backupFileManager.storeBackendFile(backendFile, backendFileId, cancellable);
          // An id is added only after its file is stored. A file that vanishes mid-backup is left
          // out of the metadata, and any lock already taken is still released below.
          backendFileIds.add(backendFileId);
        } catch (NoSuchFileException e) {
          // Skip files removed during backup.
        }
      }
      // The metadata is written only after every file has been stored or skipped.
      final Backup backup = Backup.newBackup(backupable.getBackendID(), serverId, backendFileIds);
      backupFileManager.writeBackup(backup);
      return backup;
    } finally {
      // Locks are released before afterBackup(), on both success and failure.
      deleteLockFiles(lockFiles);
      backupable.afterBackup();
    }

  }

  /**
   * A lock that cannot be deleted is only logged, so the remaining locks are still released and
   * the original exception is not replaced.
   */
  private void deleteLockFiles(List<String> lockFiles) {
    for (String lockFile : lockFiles) {
      try {
        backupFileManager.unlockBackendFile(lockFile);
      } catch (BackupException e) {
        ServerLoggers.BACKUP.warn(ServerMessages.DSBACKUP_CANNOT_DELETE_LOCK_FILE, lockFile, e);
      }
    }
  }

  private Iterator<BackendFile> getBackendFiles(final Backupable backupable) throws LdapException {
    try {
      return new ProgressIterator<>(backupable.getBackendFiles(), new ProgressMessage<>(
          ServerMessages.DSBACKUP_BACKUP_PROGRESS_STATUS, BackendFile::getFileName));
    } catch (IOException e) {
      // A failure to list the backend files is reported as an LDAP internal server error naming
      // the backend directory.
      throw LdapException.newLdapException(ResultCode.internalServerErrorResultCode(),
          ServerMessages.DSBACKUP_CANNOT_READ_BACKEND_FILES.get(backupable.getDirectory(), e));
    }
  }

  /**
   * Restores a backup for a specific backend in a database directory.
   * <p>
   * The database directory is created if needed and the existing backend files are deleted before
   * the restore starts.
   * <p>
   * In case of failures during the backup extraction, the database directory is automatically
   * cleaned-up.
   *
   * @param backup
   *          The backup metadata.
   * @param backupable
   *          Database to restore.
   * @param cancellable
   *          Used to check whether the restore operation has been cancelled.
   * @throws BackupException
   *           If the restore fails.
   * @throws InitializationException
   *           If the database directory cannot be prepared or the final restore tasks fail.
   */
  public void restoreBackup(final Backup backup, final Backupable backupable, final Cancellable cancellable)
      throws BackupException, InitializationException {
    // Every referenced file is checked before anything is touched. A backup with missing files
    // therefore fails without deleting the current database files. Only the first missing id is
    // reported.
    final List<BackendFileId> missingBackendFileIds = backup.getBackendFileIds().stream()
        .filter(id -> (!backupFileManager.hasBackendFile(id)))
        .collect(Collectors.toList());
    if (!missingBackendFileIds.isEmpty()) {
      throw BackupException.newMissingFileException(missingBackendFileIds.get(0).toString());
    }

    // The directory must exist before the old files are deleted and the backup files are restored
    // into it.
    createDirectories(backupable.getDirectory());
    // Remove the old backend database files.
    deleteFiles(backupable);
    // A flag is used instead of a catch, so any throwable triggers the cleanup while the original
    // exception still propagates unchanged.
    boolean success = false;
    try {
      backupable.beforeRestore();
      final Iterator<BackendFileId> it = getBackendFileIds(backup, ServerMessages.DSBACKUP_RESTORE_PROGRESS_STATUS);
      while (it.hasNext()) {
        backupFileManager.restoreBackendFile(it.next(), backupable.getDirectory(), cancellable);
      }
      success = true;
    } finally {
      if (!success) {
        deleteBackendFilesAfterRestoreFailure(backupable);
      }
      backupable.afterRestore();
    }
  }

  private ProgressIterator<BackendFileId> getBackendFileIds(final Backup backup,
      final LocalizableMessageDescriptor.Arg3<Number, Number, Object> message) {
    // Restore and verify progress lines are labelled with the backup file name of each id.
    return new ProgressIterator<>(backup.getBackendFileIds(), new ProgressMessage<>(message, BackendFileId::getBackupFileName));
  }

  private static void createDirectories(final Path backendDirectory) throws InitializationException {
    try {
      Files.createDirectories(backendDirectory);
    } catch (IOException e) {
      throw new InitializationException(
          ServerMessages.DSBACKUP_CANNOT_CREATE_BACKEND_DIRECTORY.get(backendDirectory, e), e);
    }
  }

  /**
   * The failure is only logged, so the restore exception that caused the cleanup is the one that
   * reaches the caller.
   */
  private static void deleteBackendFilesAfterRestoreFailure(final Backupable backupable) {
    try {
      deleteFiles(backupable);
      ServerLoggers.BACKUP.warn(ServerMessages.DSBACKUP_BACKEND_FILES_REMOVED_AFTER_RESTORE_FAILURE,
          backupable.getBackendID());
    } catch (InitializationException e) {
      ServerLoggers.BACKUP.warn(ServerMessages.DSBACKUP_CANNOT_CLEAN_BACKEND_DIRECTORY_AFTER_RESTORED_FAILED,
          backupable.getDirectory(), backupable.getBackendID());
    }
  }

  private static void deleteFiles(final Backupable backupable) throws InitializationException {
    try {
      final Iterator<BackendFile> backendFiles = backupable.getBackendFiles();
      while (backendFiles.hasNext()) {
        // Only the files the backend itself lists are deleted. Files already gone are not an
        // error.
        Files.deleteIfExists(backendFiles.next().getPath());
      }
    } catch (IOException e) {
      throw new InitializationException(
          ServerMessages.DSBACKUP_CANNOT_DELETE_BACKEND_FILES.get(backupable.getDirectory(), e), e);
    }
  }

  /**
   * Verifies the integrity of backups based on their metadata and the files referenced
   * in metadata.
   *
   * @param backups
   *          The backups to verify.
   * @param cancellable
   *          Used to check whether the verify operation has been cancelled.
   */
  public void verifyBackups(final Collection<Backup> backups, final Cancellable cancellable) {
    // These sets are shared across all backups, so a file referenced by several backups is
    // verified only once. Its error is attached to every backup that references it.
    final HashSet<BackendFileId> verifiedFiles = new HashSet<>();
    final HashMap<BackendFileId, LocalizableMessage> filesWithErrors = new HashMap<>();
    for (Backup backup : backups) {
      final Iterator<BackendFileId> it = getBackendFileIds(backup, ServerMessages.DSBACKUP_VERIFY_PROGRESS_STATUS);
      while (it.hasNext()) {
        final BackendFileId backendFileId = it.next();
        if (!verifiedFiles.contains(backendFileId) && !filesWithErrors.containsKey(backendFileId)) {
          try {
            backupFileManager.verifyBackendFile(backendFileId, cancellable);
            verifiedFiles.add(backendFileId);
          } catch (BackupException e) {
            filesWithErrors.put(backendFileId, StaticUtils.getExceptionMessage(e));
          }
        }
        if (filesWithErrors.containsKey(backendFileId)) {
          backup.addError(filesWithErrors.get(backendFileId));
        }
      }
      // Errors recorded on the backup before this call also prevent it from being marked verified.
      if (backup.getErrors().isEmpty()) {
        backup.verified();
      }
    }
  }

  /** Lists every backup; the index files that cannot be read are reported in errors. */
  public Collection<Backup> listBackups(final Collection<LocalizableMessage> errors) throws BackupException {
    return listBackups(BackupFilter.ALL_BACKUPS, errors);
  }

  /**
   * Lists available backups.
   * <p>
   * Backups which cannot be read are skipped and the reason is added to the errors.
   * <p>
   * Backup filter is used to filter backups by their identifiers or names. Only the last backup of
   * each backend is returned if <i>keepOnlyLastBackupForEachBackend</i> property is set to {@code
   * true}. Otherwise all filtered backup are returned, or all backups if no backup is filtered. Backup
   * identifier takes precedent over backup name. Backups are returned in increasing order of
   * identifier.
   *
   * @param backupFilter
   *          Filter the backups to return.
   * @param errors
   *          Backup errors for corrupted backups.
   *
   * @return Backups matching criteria and ordered by increasing identifier.
   * @throws BackupException
   *           If the backup identifiers cannot be listed.
   */
  public Collection<Backup> listBackups(final BackupFilter backupFilter, final Collection<LocalizableMessage> errors)
      throws BackupException {
    // Backups are read in parallel. Unreadable ones become null and are dropped, and their errors
    // are collected. Order is restored by the final sort.
    final Stream<Backup> backups = backupFilter
        .filterBackupIds(backupFileManager.getBackupIds().stream())
        .parallel()
        .map(backupId -> readBackup(backupId, errors))
        .filter(Objects::nonNull);
    return backupFilter.filterAndSortBackups(backups);
  }

  private Backup readBackup(final BackupId backupId, final Collection<LocalizableMessage> errors) {
    try {
      return backupFileManager.readBackup(backupId);
    } catch (BackupException e) {
      // Called from a parallel stream
      synchronized (errors) {
        errors.add(StaticUtils.getExceptionMessage(e));
      }
      return null;
    }
  }

  /**
   * Removes the specified backups from the backup directory.
   * <p>
   * The backup files which are not referenced by other backups are removed.
   *
   * @param backupsToDelete
   *          The backup ids
   * @param cancellable
   *          Used to check whether the purge operation has been cancelled.
   * @throws BackupException
   *           If the purge fails
   */
  public void purgeBackups(final Set<BackupId> backupsToDelete, final Cancellable cancellable)
      throws BackupException {
    final ArrayList<LocalizableMessage> deletionErrors = new ArrayList<>();
    // Index files are deleted first, so the listing in the next step no longer sees the purged
    // backups and their data files become unreferenced.
    deleteIndexFiles(backupsToDelete, cancellable, deletionErrors);
    deleteUnreferencedDataFiles(cancellable, deletionErrors);
    // All deletions are attempted first. The errors are then joined into one BackupException, and
    // success is logged only when there are none.
    deletionErrors.stream().reduce(this::concatMessages)
      .ifPresentOrElse(throwNewBackupException(),
        () -> ServerLoggers.BACKUP.note(ServerMessages.DSBACKUP_PURGE_SUCCESSFUL));
  }

  private void deleteUnreferencedDataFiles(Cancellable cancellable, final ArrayList<LocalizableMessage> deletionErrors)
      throws BackupException {
    // Find all backend files which are not locked
    final Set<BackendFileId> backendFileIdsToDelete = backupFileManager.getBackendFileIds();
    // Locked files belong to a createBackup run in progress and are never purged.
    backendFileIdsToDelete.removeAll(backupFileManager.getLockedBackendFileIds());

    // Keep the files referenced by the remaining backups
    final Set<BackendFileId> backendFileIdsToKeep =
        listBackups(BackupFilter.ALL_BACKUPS, deletionErrors).stream()
            .map(Backup::getBackendFileIds)
            .flatMap(Collection::stream).collect(Collectors.toSet());
    backendFileIdsToDelete.removeAll(backendFileIdsToKeep);

    // remove backend files not used by any backups anymore
    for (BackendFileId backendFileId : backendFileIdsToDelete) {
      try {
        // Cancellation is checked before each deletion, so files after that point are kept.
        if (cancellable.isCancelled()) {
          throw BackupException.newInterruptedOperationException();
        }
        backupFileManager.deleteBackendFiles(backendFileId);
      } catch (IOException e) {
        deletionErrors.add(ServerMessages.DSBACKUP_PURGE_BACKEND_FILES_ERROR.get(backendFileId, e));
      }
    }
  }

  private void deleteIndexFiles(final Set<BackupId> backupsToDelete, Cancellable cancellable,
      final Collection<LocalizableMessage> deletionErrors) throws BackupException {
    final Iterator<BackupId> it = newPurgeProgressIterator(backupsToDelete);
    while (it.hasNext()) {
      final BackupId backupId = it.next();
      try {
        if (cancellable.isCancelled()) {
          throw BackupException.newInterruptedOperationException();
        }
        backupFileManager.deleteBackup(backupId);
      } catch (IOException e) {
        deletionErrors.add(ServerMessages.DSBACKUP_PURGE_ERROR.get(backupId, e));
      }
    }
  }

  private Iterator<BackupId> newPurgeProgressIterator(final Collection<BackupId> backupsToDelete) {
    return new ProgressIterator<>(backupsToDelete,
        new ProgressMessage<>(ServerMessages.DSBACKUP_PURGE_PROGRESS_STATUS, BackupId::toString));
  }

  private LocalizableMessage concatMessages(final LocalizableMessage msg1, final LocalizableMessage msg2) {
    // Three messages a, b and c reduce to "a; b; c".
    return LocalizableMessage.raw("%s; %s", msg1, msg2);
  }

  private static Consumer<LocalizableMessage> throwNewBackupException() throws BackupException {
    // rethrowConsumer lets the checked BackupException escape a Consumer lambda.
    return LambdaExceptionUtils.rethrowConsumer(msg -> {
        throw new BackupException(msg);
    });
  }

  /** Filter applied when listing backups. **/
  public static final class BackupFilter {
    /**
     * Empty sets mean that no filtering is done on that criterion.
     */
    public static final BackupFilter ALL_BACKUPS =
        new BackupFilter(Set.of(), Set.of(), Set.of(), false);

    private final Set<BackupId> backupIds;
    private final Set<String> backendNames;
    private final Set<String> serverIds;
    private final boolean keepOnlyLastBackupForEachBackend;

    public BackupFilter(final Collection<BackupId> backupIds, final Collection<String> backendNames,
        final Collection<String> serverIds, final boolean keepOnlyLastBackupForEachBackend) {
      // Set.copyOf rejects null elements and duplicates are merged. Later changes to the caller's
      // collections have no effect.
      this.backupIds = Set.copyOf(backupIds);
      this.backendNames = Set.copyOf(backendNames);
      this.serverIds = Set.copyOf(serverIds);
      this.keepOnlyLastBackupForEachBackend = keepOnlyLastBackupForEachBackend;
    }

    Stream<BackupId> filterBackupIds(final Stream<BackupId> stream) {
      // When backup ids are given, backend names are ignored at this stage.
      if (!backupIds.isEmpty()) {
        return stream.filter(backupIds::contains);
      }
      if (!backendNames.isEmpty()) {
        Stream<BackupId> newStream = stream.filter(backupId -> backendNames.contains(backupId.getBackendName()));
        if (keepOnlyLastBackupForEachBackend) {
          // Keeps the greatest id per backend name. This pruning happens before any backup file is
          // read.
          return newStream
              .collect(Collectors.toMap(BackupId::getBackendName, Function.identity(),
                  BinaryOperator.maxBy(BackupId::compareTo)))
              .values()
              .stream();
        }
        return newStream;
      }
      return stream;
    }

    Collection<Backup> filterAndSortBackups(final Stream<Backup> backups) {
      Stream<Backup> s = backups;
      if (!serverIds.isEmpty()) {
        s = s.filter(backup -> serverIds.contains(backup.getServerId()));
      }
      // The per-backend reduction is applied again after the server id filter, because server ids
      // are known only after the backups are read. This also covers filters with no backend names.
      if (keepOnlyLastBackupForEachBackend) {
        s = s.collect(Collectors.toMap(backup -> backup.getId().getBackendName(),
            Function.identity(), BinaryOperator.maxBy(Comparator.comparing(Backup::getId))))
            .values()
            .stream();
      }
      // A parallel stream and toMap do not preserve order, so ascending id order is set here.
      return s.sorted(Comparator.comparing(Backup::getId))
          .collect(Collectors.toList());
    }
  }

}
