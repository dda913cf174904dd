package org.evdevex.server.tools.dsbackup;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.util.StaticUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.ldap.LdapException;
import org.evdevex.messages.BackupMessages;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.backup.Backup;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupManager;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.backup.Backupable;
import org.evdevex.server.core.LockFileManager;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.Cancellable;

/** Backs up local backends into a backup storage. */
public final class BackupRunner
{
  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  /** Creates the backup manager that works on a backup storage. */
  @FunctionalInterface
  public interface BackupManagerFactory
  {
    /**
     * Returns the backup manager of the storage.
     *
     * @throws ClientException if it cannot be created
     */
    BackupManager getBackupManager(BackupStorage backupStorage, ServerContext serverContext) throws ClientException;
  }

  private ServerContext serverContext;
  private Path baseDirectory;
  private Set<String> backendNames = Set.of();
  private Collection<LocalBackend<?>> enabledBackends = List.of();
  private String backupLocation;
  private Map<String, String> properties;
  private final Cancellable cancellable = new Cancellable();
  private BackupManagerFactory backupManagerFactory = BackupManager::newBackupManager;

  /** Returns the names in their natural order, separated by commas. */
  static String combineNames(Collection<?> names)
  {
    return names.stream().map(String::valueOf).sorted().collect(Collectors.joining(", "));
  }

  /** Sets the server context of the backup. */
  public BackupRunner serverContext(ServerContext serverContext)
  {
    this.serverContext = serverContext;
    return this;
  }

  /** Sets the directory that a relative backup location is relative to. */
  public BackupRunner baseDirectory(Path baseDirectory)
  {
    this.baseDirectory = baseDirectory;
    return this;
  }

  /** Sets the backends to back up; with none, every enabled backend that supports backups is. */
  public BackupRunner backendNames(Set<String> backendNames)
  {
    this.backendNames = backendNames;
    return this;
  }

  /** Sets the enabled backends of the server. */
  public BackupRunner enabledBackends(Collection<LocalBackend<?>> enabledBackends)
  {
    this.enabledBackends = enabledBackends;
    return this;
  }

  /** Sets the backup location and the properties its storage needs. */
  public BackupRunner storage(String backupLocation, Map<String, String> properties)
  {
    this.backupLocation = backupLocation;
    this.properties = properties;
    return this;
  }

  /**
   * Backs up each backend in turn; a backend that fails is logged and the others are still backed up.
   *
   * @throws ClientException if the backends or the storage cannot be used, or a backend failed
   */
  public void run() throws ClientException
  {
    final List<LocalBackend<?>> backends = selectBackends();
    final BackupStorageConfig backupStorageConfig =
        BackupStorageConfig.newBackupStorageConfig(baseDirectory, backupLocation, properties);
    try (BackupStorage backupStorage = DsBackup.openBackupStorage(serverContext, backupStorageConfig))
    {
      final BackupManager backupManager = backupManagerFactory.getBackupManager(backupStorage, serverContext);
      boolean errorEncountered = false;
      for (LocalBackend<?> backend : backends)
      {
        errorEncountered |= !backupOneBackend(backupManager, backend);
      }
      if (errorEncountered)
      {
        throw new ClientException(ReturnCode.ERROR_UNEXPECTED, BackupMessages.DSBACKUP_BACKUP_COMPLETED_WITH_ERROR.get());
      }
    }
  }

  private List<LocalBackend<?>> selectBackends() throws ClientException
  {
    final Map<String, LocalBackend<?>> enabled = new TreeMap<>();
    enabledBackends.forEach(backend -> enabled.put(backend.getBackendID(), backend));
    final Set<String> supportingBackup = enabled.values().stream()
        .filter(backend -> backend instanceof Backupable && backend.supports(LocalBackend.BackendOperation.BACKUP))
        .map(LocalBackend::getBackendID)
        .collect(Collectors.toCollection(TreeSet::new));
    if (backendNames.isEmpty())
    {
      if (supportingBackup.isEmpty())
      {
        throw ClientException.newClientToolException(BackupMessages.DSBACKUP_CREATE_FOUND_NO_BACKEND.get());
      }
      return supportingBackup.stream().map(enabled::get).collect(Collectors.toList());
    }
    final Set<String> notEnabled = new TreeSet<>(backendNames);
    notEnabled.removeAll(enabled.keySet());
    if (!notEnabled.isEmpty())
    {
      throw ClientException.newClientToolException(BackupMessages.DSBACKUP_CREATE_REQUESTED_BACKENDS_NOT_ENABLED
          .get(combineNames(notEnabled), combineNames(enabled.keySet())));
    }
    final Set<String> notSupportingBackup = new TreeSet<>(backendNames);
    notSupportingBackup.removeAll(supportingBackup);
    if (!notSupportingBackup.isEmpty())
    {
      throw ClientException.newClientToolException(BackupMessages.DSBACKUP_CREATE_REQUESTED_BACKENDS_DO_NOT_SUPPORT_BACKUP
          .get(combineNames(notSupportingBackup), combineNames(supportingBackup)));
    }
    final List<LocalBackend<?>> backends = new ArrayList<>();
    new TreeSet<>(backendNames).forEach(name -> backends.add(enabled.get(name)));
    return backends;
  }

  /** Backs up the backend under its shared lock; returns false, after logging why, if that failed. */
  private boolean backupOneBackend(BackupManager backupManager, LocalBackend<?> backend)
  {
    final String backendId = backend.getBackendID();
    logger.info(BackupMessages.DSBACKUP_BACKUP_STARTS.get(backendId));
    try
    {
      LockFileManager.acquireSharedLockForBackend(backendId, BackupMessages.DSBACKUP_CREATE_CANNOT_LOCK_BACKEND);
      try
      {
        final Backup backup = backupManager.createBackup((Backupable) backend, cancellable);
        logger.info(BackupMessages.DSBACKUP_BACKUP_SUCCESSFUL.get(backendId, backup.getId()));
        return true;
      }
      finally
      {
        LockFileManager.releaseBackendLock(backendId, BackupMessages.DSBACKUP_CREATE_CANNOT_UNLOCK_BACKEND);
      }
    }
    catch (BackupException | LdapException e)
    {
      logger.error(BackupMessages.DSBACKUP_ERROR_DURING_BACKUP.get(backendId, StaticUtils.getExceptionMessage(e)));
      return false;
    }
  }
}
