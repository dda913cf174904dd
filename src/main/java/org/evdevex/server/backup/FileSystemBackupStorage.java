/*
 * Stores backup files as plain files in one existing local directory; the constructor checks that
 * directory once, and each later operation resolves the given file name against it and passes the
 * call to java.nio.file.Files.
 */
package org.evdevex.server.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import org.evdevex.messages.ServerMessages;

/** Backup storage implementation using the local file system. */
public final class FileSystemBackupStorage implements BackupStorage {
  private final Path directory;

  /**
   * Create an instance of {@link FileSystemBackupStorage}.
   *
   * @param backupDirectory path to the backup directory
   * @throws IOException if the backup directory does not exist or is not a directory
   */
  public FileSystemBackupStorage(Path backupDirectory) throws IOException {
    // Existence is checked first because Files.isDirectory also returns false for a missing path,
    // so this order keeps the more precise NoSuchFileException; both messages use the default
    // locale.
    if (!Files.exists(backupDirectory)) {
      throw new NoSuchFileException(backupDirectory.toString(), null,
          ServerMessages.DSBACKUP_DIRECTORY_DOES_NOT_EXIST.get().toString(Locale.getDefault()));
    }
    if (!Files.isDirectory(backupDirectory)) {
      throw new FileSystemException(backupDirectory.toString(), null,
          ServerMessages.DSBACKUP_DIRECTORY_IS_NOT_A_DIRECTORY.get().toString(Locale.getDefault()));
    }
    this.directory = backupDirectory;
  }

  @Override
  public boolean exists(String fileName) {
    return Files.exists(directory.resolve(fileName));
  }

  @Override
  public void deleteIfExists(String fileName) throws IOException {
    Files.deleteIfExists(directory.resolve(fileName));
  }

  @Override
  public Stream<String> list() throws IOException {
    // Returns only the directory's immediate entries, reduced to bare file names. The stream from
    // Files.list holds the directory open, so callers should close it.
    return Files.list(directory).map(Path::getFileName).map(Path::toString);
  }

  @Override
  public InputStream newInputStream(String fileName) throws IOException {
    return Files.newInputStream(directory.resolve(fileName));
  }

  @Override
  public OutputStream newOutputStream(String fileName) throws IOException {
    // With no open options, the file is created if absent and truncated if present.
    return Files.newOutputStream(directory.resolve(fileName));
  }
}
