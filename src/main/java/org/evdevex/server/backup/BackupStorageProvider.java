package org.evdevex.server.backup;

/**
 * Interface defined by the different backup location providers.
 * <p>
 * Implementations of this interface create a {@link BackupStorage} instance from a {@link BackupStorageConfig}.
 */
public interface BackupStorageProvider {

  /**
   * Create a backup storage based on the backup storage provider.
   *
   * @param storageConfig
   *          storage configuration needed by the backup storage
   * @return a new backup storage object
   * @throws BackupException if an error occurs
   */
  BackupStorage backupStorage(BackupStorageConfig storageConfig) throws BackupException;

  /**
   * Get the storage scheme which identifies this backup location provider.
   *
   * @return the storage scheme.
   */
  String getStorageScheme();

}
