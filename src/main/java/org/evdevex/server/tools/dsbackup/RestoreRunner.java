package org.evdevex.server.tools.dsbackup;

import com.braledex.opendj.cli.CliMessages;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.util.StaticUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.ldap.Functions;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.util.Consumer;
import org.braledex.util.Function;
import org.braledex.util.Pair;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.BackupMessages;
import org.evdevex.server.api.Backend;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.backup.Backup;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupId;
import org.evdevex.server.backup.BackupManager;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.backup.Backupable;
import org.evdevex.server.core.BackendConfigManager;
import org.evdevex.server.core.LockFileManager;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.Cancellable;
import org.evdevex.server.types.InitializationException;

/** Utility class used to restore backends from backups. */
public final class RestoreRunner
{
  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  /**
   * Raw casts adapt the untyped empty consumer to the generic field types. With these defaults the
   * runner works offline: nothing is deactivated, and activation returns the same backend.
   */
  private static final Consumer<LocalBackend<?>, LdapException> NO_OP_CONSUMER = (Consumer) Functions.emptyConsumer();
  private static final Function<LocalBackend<?>, LocalBackend<?>, LdapException> DO_NOT_ACTIVATE_BACKEND = backend -> backend;

  private ServerContext serverContext;
  private Path baseDirectory;
  private Map<String, LocalBackend<?>> enabledBackends;
  private boolean isOnline;
  private Consumer<LocalBackend<?>, LdapException> deactivateBackendFunction = NO_OP_CONSUMER;
  private Function<LocalBackend<?>, LocalBackend<?>, LdapException> activateBackendFunction = DO_NOT_ACTIVATE_BACKEND;
  private java.util.function.Consumer<LocalBackend<?>> restoreStartListener =
      (java.util.function.Consumer) Functions.emptyConsumer();
  private java.util.function.Consumer<LocalBackend<?>> restoreEndListener =
      (java.util.function.Consumer) Functions.emptyConsumer();
  /**
   * Defaults to a fresh instance so a restore can run without interruptWith being called.
   */
  private Cancellable cancellable = new Cancellable();
  private Set<BackupId> backupIds;
  private Set<String> backendNames;
  private String backupLocation;
  private Map<String, String> properties;
  private BackupRunner.BackupManagerFactory backupManagerFactory = BackupManager::newBackupManager;
  /**
   * The backend is identified here by its backend ID, the same string used as the key in
   * enabledBackends.
   */
  private Consumer<String, LdapException> takeBackendExclusiveLockFunction = RestoreRunner::acquireExclusiveLockForBackend;
  private Consumer<String, LdapException> releaseBackendLockFunction = RestoreRunner::releaseSharedLockForBackend;

  @SuppressWarnings("javadoc")
  private static void acquireExclusiveLockForBackend(final String backendId) throws LdapException
  {
    LockFileManager.acquireExclusiveLockForBackend(backendId,
        BackupMessages.DSBACKUP_RESTORE_CANNOT_LOCK_BACKEND);
  }

  @SuppressWarnings("javadoc")
  private static void releaseSharedLockForBackend(final String backendId) throws LdapException
  {
    LockFileManager.releaseBackendLock(backendId,
        BackupMessages.DSBACKUP_RESTORE_CANNOT_UNLOCK_BACKEND);
  }

  /**
   * Exactly one of the two sets must be non-empty. Both must be non-null, because isEmpty is
   * called on each.
   */
  @SuppressWarnings("javadoc")
  static void validateArguments(Set<BackupId> backupIds, Set<String> backendNames) throws ClientException
  {
    if (backupIds.isEmpty() && backendNames.isEmpty())
    {
      throw ClientException.newClientToolException(BackupMessages.DSBACKUP_BACKEND_NAME_OR_BACKUP_ID_ARG_MISSING
          .get("backupId", "backendName"));
    }
    if (!backupIds.isEmpty() && !backendNames.isEmpty())
    {
      throw ClientException.newClientToolException(CliMessages.ERR_TOOL_CONFLICTING_ARGS.get(
          "backupId", "backendName"));
    }
  }

  /**
   * Sets the server context of the restore operation.
   *
   * @param serverContext the server context (never {@code null})
   * @return this
   */
  public RestoreRunner serverContext(ServerContext serverContext)
  {
    this.serverContext = serverContext;
    return this;
  }

  /**
   * Sets the backup ids of the backups to restore.
   *
   * @param backupIds IDs of the backups that should be restored
   * @return this
   */
  public RestoreRunner backupIds(Set<BackupId> backupIds)
  {
    this.backupIds = backupIds;
    return this;
  }

  /**
   * Sets the backend names (ex: userRoot, dsEvaluation) that should be restored.
   *
   * @param backendNames names of the backends that should be restored
   * @return this
   */
  public RestoreRunner backendNames(Set<String> backendNames)
  {
    this.backendNames = backendNames;
    return this;
  }

  /**
   * Sets which backends are enabled for restoring:
   * backend ID => backend instance
   *
   * @param enabledBackends backend ID => backend instance
   * @return this
   */
  public RestoreRunner enabledBackends(Collection<LocalBackend<?>> enabledBackends)
  {
    // Collectors.toMap throws IllegalStateException if two backends share an ID.
    this.enabledBackends = enabledBackends.stream()
        .collect(Collectors.toMap(Backend::getBackendID, java.util.function.Function.identity()));
    return this;
  }

  /**
   * Sets the location containing the server backends.
   *
   * @param baseDirectory the base directory
   * @return this
   */
  public RestoreRunner baseDirectory(Path baseDirectory)
  {
    this.baseDirectory = baseDirectory;
    return this;
  }

  /**
   * Sets the backup location and extra properties if any needed to access backups stored
   * in a {@link BackupStorage}.
   *
   * @param backupLocation the backup location
   * @param properties the extra properties
   * @return this
   */
  public RestoreRunner storage(String backupLocation, Map<String, String> properties)
  {
    this.backupLocation = backupLocation;
    this.properties = properties;
    return this;
  }

  /**
   * Sets the controller for activating / deactivating a backend.
   *
   * @param backendConfigManager backend controller
   * @return this
   */
  public RestoreRunner runOnline(BackendConfigManager backendConfigManager)
  {
    return runOnline(
        backend -> backendConfigManager.deactivateBackend(backend.getBackendID()),
        backend -> activateBackend(backend, backendConfigManager));
  }

  /**
   * The backend is looked up again after activation, and run passes that instance, not the old
   * one, to the end listener.
   */
  private static LocalBackend<?> activateBackend(LocalBackend<?> backend, BackendConfigManager backendConfigManager)
      throws LdapException
  {
    backendConfigManager.activateBackend(backend.getBackendID());
    return backendConfigManager.getLocalBackendById(backend.getBackendID());
  }

  @VisibleForTesting
  RestoreRunner runOnline(Consumer<LocalBackend<?>, LdapException> deactivateBackendFunction,
      Function<LocalBackend<?>, LocalBackend<?>, LdapException> activateBackendFunction)
  {
    this.isOnline = true;
    this.deactivateBackendFunction = deactivateBackendFunction;
    this.activateBackendFunction = activateBackendFunction;
    return this;
  }

  /**
   * Sets the class instance that controls whether to cancel the backup restore.
   *
   * @param cancellable controls whether to cancel the backup restore
   * @return this
   *
   */
  public RestoreRunner interruptWith(Cancellable cancellable)
  {
    this.cancellable = cancellable;
    return this;
  }

  /**
   * Sets the listeners that executes logic before and after a backend is restored.
   *
   * @param restoreStartListener executes logic before a backend is restored
   * @param restoreEndListener executes logic after a backend is restored
   * @return this
   */
  public RestoreRunner listeners(java.util.function.Consumer<LocalBackend<?>> restoreStartListener,
                                 java.util.function.Consumer<LocalBackend<?>> restoreEndListener)
  {
    this.restoreStartListener = restoreStartListener;
    this.restoreEndListener = restoreEndListener;
    return this;
  }

  /**
   * Sets the {@link BackupManager} factory.
   * <p>
   * Useful for unit tests.
   *
   * @param backupManagerFactory the factory for creating the backup manager
   * @return this
   */
  @VisibleForTesting
  RestoreRunner backupManagerFactory(BackupRunner.BackupManagerFactory backupManagerFactory)
  {
    this.backupManagerFactory = backupManagerFactory;
    return this;
  }

  /**
   * Sets the lock functions for locking / releasing a backend while it is being restored.
   * <p>
   * Useful for unit tests.
   *
   * @param takeBackendExclusiveLockFunction locks a backend while it is being restored
   * @param releaseBackendLockFunction releases a backend lock
   * @return this
   */
  @VisibleForTesting
  RestoreRunner lockFunctions(Consumer<String, LdapException> takeBackendExclusiveLockFunction,
      Consumer<String, LdapException> releaseBackendLockFunction)
  {
    this.takeBackendExclusiveLockFunction = takeBackendExclusiveLockFunction;
    this.releaseBackendLockFunction = releaseBackendLockFunction;
    return this;
  }

  /**
   * Executes the backup restore.
   *
   * @throws ClientException If there is an error during the restore execution.
   */
  public void run() throws ClientException
  {
    BackupStorageConfig backupStorageConfig = BackupStorageConfig.newBackupStorageConfig(baseDirectory, backupLocation, properties);
    try (BackupStorage backupStorage = DsBackup.openBackupStorage(serverContext, backupStorageConfig))
    {
      BackupManager backupManager = backupManagerFactory.getBackupManager(backupStorage, serverContext);
      // Arguments are checked only after the storage has been opened, so an invalid request still
      // opens and closes the storage.
      validateArguments(backupIds, backendNames);

      Set<Backup> requestedBackups = findRequestedBackup(backupManager, backupIds, backendNames);

      // Every check on pairing happens here, before any backend is touched, so a missing or
      // non-restorable backend aborts the whole request.
      Collection<Pair<Backup, LocalBackend<?>>> backupAndLocalBackendPairs = pairBackupsWithLocalBackends(
          requestedBackups, enabledBackends, isOnline);

      boolean errorEncountered = false;
      // Backends are restored one after another. A failure is logged and the loop moves on, so one
      // bad backend does not stop the others.
      for (Pair<Backup, LocalBackend<?>> backupAndLocalBackend : backupAndLocalBackendPairs)
      {
        Backup backup = backupAndLocalBackend.getFirst();
        LocalBackend<?> backend = backupAndLocalBackend.getSecond();
        try
        {
          restoreOneBackend(backupManager, backup, backend);
        }
        catch (BackupException | LdapException | InitializationException e)
        {
          logger.error(BackupMessages.DSBACKUP_ERROR_DURING_RESTORE, backend.getBackendID(), backup.getId(),
              StaticUtils.getExceptionMessage(e));
          errorEncountered = true;
        }
      }
      // A single error for the whole run, raised after every backend has been attempted.
      if (errorEncountered)
      {
        throw new ClientException(ReturnCode.ERROR_UNEXPECTED, BackupMessages.DSBACKUP_RESTORE_COMPLETED_WITH_ERROR.get());
      }
    }
  }

  /**
   * Steps run in this order: start listener, deactivate, lock, restore. The finally block undoes
   * them in reverse, and the flags make sure only completed steps are undone.
   */
  private void restoreOneBackend(BackupManager backupManager, Backup requestedBackup,
      LocalBackend<?> backendToRestore)
      throws LdapException, BackupException, InitializationException
  {
    final String backendId = backendToRestore.getBackendID();
    logger.info(BackupMessages.DSBACKUP_RESTORE_STARTS.get(backendId, requestedBackup.getId()));

    boolean lockHasBeenTaken = false;
    boolean backendHasBeenDisabled = false;
    try
    {
      // Inside the try, so the end listener runs even if the start listener or deactivation
      // throws.
      restoreStartListener.accept(backendToRestore);
      deactivateBackendFunction.accept(backendToRestore);
      backendHasBeenDisabled = true;

      takeBackendExclusiveLockFunction.accept(backendId);
      lockHasBeenTaken = true;

      backupManager.restoreBackup(requestedBackup, (Backupable) backendToRestore, cancellable);
      logger.info(BackupMessages.DSBACKUP_RESTORE_SUCCESSFUL.get(backendId, requestedBackup.getId()));
    }
    finally
    {
      if (lockHasBeenTaken)
      {
        try
        {
          // Release and reactivation failures are only logged, so they never hide the restore's
          // own exception.
          releaseBackendLockFunction.accept(backendId);
        }
        catch (LdapException e)
        {
          logger.warn(StaticUtils.getExceptionMessage(e));
        }
      }
      if (backendHasBeenDisabled)
      {
        try
        {
          // Online, this may replace the instance, and the end listener below receives the
          // returned one.
          backendToRestore = activateBackendFunction.apply(backendToRestore);
        }
        catch (LdapException e)
        {
          logger.warn(BackupMessages.DSBACKUP_RESTORE_WARN_CANNOT_ACTIVATE_BACKEND.get(backendId,
              StaticUtils.getExceptionMessage(e)));
        }
      }
      // Runs on success and on failure alike.
      restoreEndListener.accept(backendToRestore);
    }
  }

  /**
   * Throws if some requested backends do not have local backends to restore,
   * or if they cannot be restored online.
   */
  private static Collection<Pair<Backup, LocalBackend<?>>> pairBackupsWithLocalBackends(
      Collection<Backup> requestedBackups, Map<String, LocalBackend<?>> enabledBackends, boolean isOnline)
      throws ClientException
  {
    Collection<Pair<Backup, LocalBackend<?>>> backupAndBackendPairs = new ArrayList<>();
    Set<String> missingBackends = new HashSet<>();
    Set<String> backendsThatDoNotSupportOnlineRestore = new HashSet<>();
    // Problems are collected for all backups before throwing, so one message lists every offending
    // backend name.
    for (Backup requestedBackup : requestedBackups)
    {
      String backendName = requestedBackup.getBackendName();
      LocalBackend<?> backend = enabledBackends.get(backendName);
      if (backend == null)
      {
        missingBackends.add(backendName);
      }
      else if (isOnline && !backend.supports(LocalBackend.BackendOperation.ONLINE_RESTORE))
      {
        backendsThatDoNotSupportOnlineRestore.add(backendName);
      }
      else
      {
        backupAndBackendPairs.add(Pair.of(requestedBackup, backend));
      }
    }
    // Missing backends are reported first; the online-support error appears only when no backend
    // is missing.
    if (!missingBackends.isEmpty())
    {
      throw ClientException.newClientToolException(BackupMessages.DSBACKUP_RESTORE_NO_BACKENDS_WITH_NAME
          .get(BackupRunner.combineNames(missingBackends)));
    }
    if (!backendsThatDoNotSupportOnlineRestore.isEmpty())
    {
      throw ClientException.newClientToolException(BackupMessages.DSBACKUP_CANNOT_RESTORE_ONLINE
          .get(BackupRunner.combineNames(backendsThatDoNotSupportOnlineRestore)));
    }
    return backupAndBackendPairs;
  }

  private static Set<Backup> findRequestedBackup(BackupManager backupManager, Set<BackupId> backupIds,
      Set<String> backendNames)
      throws ClientException
  {
    // Because validateArguments allows only one non-empty set, only one of these two lookups adds
    // anything.
    Set<Backup> requestedBackups = new HashSet<>();
    Collection<Backup> backups = listBackups(backupManager);
    requestedBackups.addAll(findBackupsMatchingBackupIdArg(backups, backupIds));
    requestedBackups.addAll(findBackupsMatchingBackendNameArg(backups, backendNames));
    // Two backups of the same backend cannot both be restored; one ID per backend must be chosen.
    throwIfThereIsMoreThanOneRequestedBackupPerBackend(requestedBackups);
    return requestedBackups;
  }

  /** Throws if some requested backup ids cannot be found. */
  private static Set<Backup> findBackupsMatchingBackupIdArg(Collection<Backup> backups, Set<BackupId> backupIds)
      throws ClientException
  {
    // Collectors.toMap throws IllegalStateException if two listed backups share an ID.
    Map<BackupId, Backup> backupIdToBackup =
        backups.stream().collect(Collectors.toMap(Backup::getId, java.util.function.Function.identity()));
    return findBackupsInMap(backupIdToBackup, backupIds, BackupMessages.DSBACKUP_BACKUPS_DO_NOT_EXIST);
  }

  /** Throws if some requested backend names cannot be found. */
  private static Set<Backup> findBackupsMatchingBackendNameArg(Collection<Backup> backups, Set<String> backendNames)
      throws ClientException
  {
    // On duplicate backend names the merge keeps the greatest backup by natural order, so each
    // name maps to its latest backup.
    Map<String, Backup> backendNameToLastBackup =
        backups.stream().collect(Collectors.toMap(Backup::getBackendName, java.util.function.Function.identity(),
            BinaryOperator.maxBy(Backup::compareTo)));
    return findBackupsInMap(backendNameToLastBackup, backendNames,
        BackupMessages.DSBACKUP_CANNOT_FIND_BACKUP_FOR_BACKENDS);
  }

  /** Throws if some backups cannot be found inside a map. */
  private static <T> Set<Backup> findBackupsInMap(Map<T, Backup> backupMap, Set<T> keys,
      final LocalizableMessageDescriptor.Arg1<Object> errorMessageForMissingKeys) throws ClientException
  {
    Set<T> keysThatCannotBeFound = new HashSet<>();
    Set<Backup> backups = new HashSet<>();
    for (T argValue : keys)
    {
      Backup backup = backupMap.get(argValue);
      if (backup == null)
      {
        keysThatCannotBeFound.add(argValue);
      }
      else
      {
        backups.add(backup);
      }
    }
    if (!keysThatCannotBeFound.isEmpty())
    {
      throw ClientException.newClientToolException(
          errorMessageForMissingKeys.get(BackupRunner.combineNames(keysThatCannotBeFound)));
    }
    return backups;
  }

  /** Throws if requested backups have the same backend names but different ids. */
  private static void throwIfThereIsMoreThanOneRequestedBackupPerBackend(Set<Backup> backups)
      throws ClientException
  {
    Map<String, Set<Backup>> backendNameToBackups = new HashMap<>();
    for (Backup backup : backups)
    {
      backendNameToBackups.computeIfAbsent(backup.getBackendName(), id -> new HashSet<>()).add(backup);
    }
    // Every ID of an ambiguous backend is reported. For example, two requested IDs for userRoot
    // are both listed.
    Set<BackupId> ambiguousBackupIds = backendNameToBackups.values().stream()
        .filter(RestoreRunner::moreThanOneBackupForABackend)
        .flatMap(Collection::stream)
        .map(Backup::getId)
        .collect(Collectors.toSet());
    if (!ambiguousBackupIds.isEmpty())
    {
      throw ClientException.newClientToolException(BackupMessages.DSBACKUP_RESTORE_AMBIGUOUS_BACKUP_ID
          .get(BackupRunner.combineNames(ambiguousBackupIds)));
    }
  }

  private static boolean moreThanOneBackupForABackend(Set<Backup> backups)
  {
    return backups.size() > 1;
  }

  private static Collection<Backup> listBackups(BackupManager backupManager) throws ClientException
  {
    try
    {
      return backupManager.listBackups(new ArrayList<>());
    }
    catch (BackupException e)
    {
      // The BackupException becomes an unexpected-error ClientException; only its message is kept.
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED, StaticUtils.getExceptionMessage(e));
    }
  }

}
