package org.evdevex.server.backup;

import java.io.IOException;
import java.nio.file.Path;

import org.evdevex.server.types.InitializationException;

/**
 * Generic interface defining methods to backup and restore database files.
 * <p>
 * This interface is used by the {@link BackupManager} when backing up entries containers.
 *
 */
public interface Backupable {

  /**
   * Returns the directory containing database files.
   *
   * @return The directory containing database files
   */
  Path getDirectory();

  /**
   * Returns an iterator over all of the files to be backed up for this entries container.
   *
   * @return An iterator to read the files to be backed up
   * @throws IOException If files couldn't be listed.
   */
  BackupManager.CountedIterator<BackendFile> getBackendFiles() throws IOException;

  /**
   * Returns the name of the containing backend.
   *
   * @return The name of the containing backend
   */
  String getBackendID();

  /**
   * Immediate tasks to be executed before performing the backup.
   * <p>
   * If exception is thrown, the backup is aborted.
   * <p>
   * Does nothing by default.
   */
  default void beforeBackup() {}

  /** Final tasks to be executed after performing the backup, whether the backup was successful or not. */
  default void afterBackup() {}

  /**
   * Immediate tasks to be executed before performing the restore.
   * <p>
   * If exception is thrown, the restore is aborted.
   * <p>
   * Does nothing by default.
   */
  default void beforeRestore() {}

  /**
   * Final tasks to be executed after performing the restore, whether the restore was successful or
   * not.
   *
   * @throws InitializationException
   *           If something goes wrong while performing the final tasks after the restore
   */
  default void afterRestore() throws InitializationException {}

}
