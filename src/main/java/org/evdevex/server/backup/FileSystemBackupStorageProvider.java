/*
 * Provides FileSystemBackupStorage for the "file" scheme, opened on the configuration's path.
 */
package org.evdevex.server.backup;

import java.io.IOException;

/** Backup storage provider for local file system storage. */
public final class FileSystemBackupStorageProvider implements BackupStorageProvider {

  @Override
  public BackupStorage backupStorage(BackupStorageConfig config) throws BackupException {
    try {
      // A missing or non-directory location fails here with an IOException, which is rethrown as a
      // BackupException.
      return new FileSystemBackupStorage(config.asPath());
    } catch (IOException e) {
      throw BackupException.newBackupException(e);
    }
  }

  @Override
  public String getStorageScheme() {
    return BackupStorageConfig.FILE_SYSTEM_SCHEME;
  }

}
