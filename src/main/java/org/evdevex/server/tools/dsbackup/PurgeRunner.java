package org.evdevex.server.tools.dsbackup;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.util.StaticUtils;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.BackupMessages;
import org.evdevex.server.backup.Backup;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupId;
import org.evdevex.server.backup.BackupManager;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.Cancellable;

/** Utility class that purges backups. */
public final class PurgeRunner
{
  /**
   * Shared by both purge policies; stateless, so one instance serves every runner.
   */
  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  /**
   * Specifies how many backups are retained after the purge,
   * regardless of how old they are.
   * Ex: 5 means that after the purge process, the last
   * (i.e newest) 5 backups are retained for each backend.
   */
  static final class KeepCount implements Function<Collection<Backup>, Set<BackupId>>
  {
    private final int count;

    /**
     * Negative counts are rejected here because Stream.skip throws IllegalArgumentException on a
     * negative argument.
     */
    private KeepCount(int count) throws LocalizedIllegalArgumentException
    {
      checkValue(count);
      this.count = count;
    }

    /**
     * Also callable on its own, so a value can be checked before a KeepCount is built.
     */
    static void checkValue(int value)
    {
      if (value < 0)
      {
        throw new LocalizedIllegalArgumentException(
            BackupMessages.DSBACKUP_PURGE_KEEPCOUNT_ARG_ILLEGAL_VALUE.get(value));
      }
    }

    /**
     * Per backend, the newest count backups survive and every older one is returned for purging.
     * For example, 7 backups and count 5 purge the 2 oldest; count 0 purges them all.
     */
    @Override
    public Set<BackupId> apply(Collection<Backup> backups)
    {
      // Relies on each list being newest first; skipping on any other order would keep the wrong
      // backups.
      return reversedListofBackupsPerBackend(backups).stream()
          .flatMap(l -> l.stream().skip(count))
          .map(Backup::getId)
          .collect(Collectors.toSet());
    }
  }

  /**
   * Purges backups that are older than the given Duration,
   * optionally keeping the latest backup of each backend.
   */
  private static final class OlderThan implements Function<Collection<Backup>, Set<BackupId>>
  {
    private final Instant threshold;
    private final int numberOfBackupsToKeep;

    private OlderThan(Duration duration, boolean keepLatestBackup)
    {
      // The threshold is fixed at construction time, so a delay before run does not shift it.
      this(Instant.now(), duration, keepLatestBackup ? 1 : 0);
    }

    @VisibleForTesting
    private OlderThan(Instant now, Duration duration, int numberOfLatestBackupsToKeep)
    {
      // Example: now 10:00 and a 2 hour duration give a threshold of 08:00.
      this.threshold = now.minus(duration);
      this.numberOfBackupsToKeep = numberOfLatestBackupsToKeep;
    }

    @Override
    public Set<BackupId> apply(Collection<Backup> backups)
    {
      return reversedListofBackupsPerBackend(backups).stream()
          .flatMap(this::streamFilterBackupsOlderThan)
          .map(Backup::getId)
          .collect(Collectors.toSet());
    }

    private Stream<Backup> streamFilterBackupsOlderThan(Collection<Backup> backups)
    {
      // The newest backups are skipped before the age test, so with a count of 1 a backend's
      // latest backup is kept however old it is.
      return backups.stream().skip(numberOfBackupsToKeep).filter(this::filterBackupsOlderThan);
    }

    /**
     * Strict comparison: a backup whose timestamp equals the threshold is kept.
     */
    private boolean filterBackupsOlderThan(Backup backup)
    {
      return backup.getTimestamp().isBefore(threshold);
    }
  }


  private ServerContext serverContext;
  private Path baseDirectory;
  private BackupRunner.BackupManagerFactory backupManagerFactory = BackupManager::newBackupManager;
  private Cancellable cancellable;
  private Set<String> backendNames;
  /**
   * Set by backupIds, keepCount or olderThan; each call replaces it, so the last of them wins. run
   * applies it, so one of them must have been called first.
   */
  private Function<Collection<Backup>, Set<BackupId>> backupIdsSupplier;
  private String backupLocation;
  private Map<String, String> properties;

  /**
   * Sets the server context of the backup operation.
   *
   * @param serverContext the server context (never {@code null})
   * @return this
   */
  public PurgeRunner serverContext(ServerContext serverContext)
  {
    this.serverContext = serverContext;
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
  protected PurgeRunner backupManagerFactory(BackupRunner.BackupManagerFactory backupManagerFactory)
  {
    this.backupManagerFactory = backupManagerFactory;
    return this;
  }

  /**
   * Sets the top-level location containing the server backends.
   * @param baseDirectory the base directory
   * @return this
   */
  public PurgeRunner baseDirectory(Path baseDirectory)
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
  public PurgeRunner storage(String backupLocation, Map<String, String> properties)
  {
    this.backupLocation = backupLocation;
    this.properties = properties;
    return this;
  }

  /**
   * Sets the class instance that controls whether to cancel the backup purge.
   *
   * @param cancellable controls whether to cancel the backup purge
   * @return this
   */
  public PurgeRunner interruptWith(Cancellable cancellable)
  {
    this.cancellable = cancellable;
    return this;
  }

  /**
   * Sets the backend names (ex: userRoot, dsEvaluation) that are eligible for backup purges.
   * If the set is empty, then all backends are eligible.
   *
   * @param backendNames eligible backends for backup purges
   * @return this
   */
  public PurgeRunner backendNames(Set<String> backendNames)
  {
    // A null or empty set leaves the field unchanged, and a null field means every backend is
    // eligible.
    if(backendNames != null && !backendNames.isEmpty()) {
      this.backendNames = backendNames;
    }
    return this;
  }

  /**
   * Sets the specific backups to purge based on their ids.
   *
   * @param backupIds IDs of the backups that should be purged.
   * @return this
   */
  public PurgeRunner backupIds(Set<String> backupIds)
  {
    // A null or empty set leaves any earlier policy in place.
    if(backupIds != null && !backupIds.isEmpty()) {
      // The listed backups are ignored: the given ids are purged as they are, whether or not they
      // exist, and the backend filter does not narrow them.
      this.backupIdsSupplier = allBackups -> backupIds.stream()
          .map(BackupId::parse)
          .collect(Collectors.toSet());
    }
    return this;
  }

  /**
   * Sets the number of backups to keep. For each backend,
   * we keep at least this number of latest backups.
   *
   * @param keepCount the number of latest backups to keep.
   * @return this
   */
  public PurgeRunner keepCount(Integer keepCount)
  {
    // A negative value makes the KeepCount constructor throw LocalizedIllegalArgumentException.
    if(keepCount != null) {
      this.backupIdsSupplier = new KeepCount(keepCount);
    }
    return this;
  }

  /**
   * Sets the duration after which we will purge backups.
   *
   * @param olderThan duration after which we will purge backups
   * @param forceRemove true if the latest backup of each backend may be purged as well
   * @return this
   */
  public PurgeRunner olderThan(Duration olderThan, boolean forceRemove)
  {
    if(olderThan != null) {
      // A backend's latest backup is kept unless forceRemove is true.
      this.backupIdsSupplier = new OlderThan(olderThan, !forceRemove);
    }
    return this;
  }

  @VisibleForTesting
  PurgeRunner olderThan(Instant now, Duration olderThan, boolean forceRemove)
  {
    if(olderThan != null) {
      // Same mapping as the public overload, with a fixed clock for predictable thresholds.
      this.backupIdsSupplier = new OlderThan(now, olderThan, forceRemove ? 0 : 1);
    }
    return this;
  }

  /**
   * Executes the backups purge.
   *
   * @throws ClientException when the backups cannot be listed or purged.
   */
  public void run() throws ClientException {
    // A storage that cannot be opened, or backups that cannot be listed, surface as a
    // BackupException and become a ClientException below.
    BackupStorageConfig backupStorageConfig = BackupStorageConfig.newBackupStorageConfig(baseDirectory, backupLocation, properties);
    try(BackupStorage backupStorage = DsBackup.openBackupStorage(serverContext, backupStorageConfig))
    {
      BackupManager backupManager = backupManagerFactory.getBackupManager(backupStorage, serverContext);

      Set<BackupId> backupIds = getBackupIds(backupManager);

      try
      {
        backupManager.purgeBackups(backupIds, cancellable);
      }
      catch (BackupException e)
      {
        // Reports only that the purge finished with errors; the exception's own message is not
        // included.
        throw new ClientException(ReturnCode.ERROR_UNEXPECTED, BackupMessages.DSBACKUP_PURGE_COMPLETED_WITH_ERROR.get());
      }
    }
    catch(BackupException e) {
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED, StaticUtils.getExceptionMessage(e), e);
    }
  }

  private Set<BackupId> getBackupIds(BackupManager backupManager) throws BackupException
  {
    Collection<Backup> backups = backupManager.listBackups(new ArrayList<>());
    // The backend filter runs before the policy, so KeepCount and OlderThan only see eligible
    // backends.
    if(backendNames != null) {
      backups = backups.stream()
          .filter(backup -> backendNames.contains(backup.getBackendName()))
          .collect(Collectors.toList());
    }
    return backupIdsSupplier.apply(backups);
  }

  /** Groups the backups per backend, each list being sorted with the newest backup first. */
  private static Collection<List<Backup>> reversedListofBackupsPerBackend(Collection<Backup> backups)
  {
    // Sorting before grouping matters: groupingBy keeps encounter order inside each list, so every
    // list comes out newest first.
    return backups.stream()
        .sorted(Comparator.reverseOrder())
        .collect(Collectors.groupingBy(Backup::getBackendName))
        .values();
  }

}
