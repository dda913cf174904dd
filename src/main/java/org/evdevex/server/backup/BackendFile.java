package org.evdevex.server.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.util.Function;
import org.evdevex.messages.ServerMessages;

/**
 * A file or index from a backend directory.
 */
public final class BackendFile {
  private final Path path;
  private final Function<Path, String, IOException> fingerprintFunction;

  /**
   * Creates a new {@link BackendFile} from the provided index file path.
   *
   * @param path the path to the file.
   * @return a new {@link BackendFile} instance containing the data to be backed up.
   */
  public static BackendFile newBackendFile(final Path path) {
    return new BackendFile(path, BackendFile::truncatedSha256);
  }

  private static String truncatedSha256(final Path path) throws IOException {
    try {
      // Digest of the whole file, read in chunks, keeping only the first 8 bytes, which
      // gives 16 hex characters.
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = new DigestInputStream(Files.newInputStream(path), digest)) {
        in.transferTo(OutputStream.nullOutputStream());
      }
      return ByteString.valueOfBytes(digest.digest(), 0, 8)
          .toHexString();
    } catch (final NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not an expected path.
      throw new RuntimeException(e);
    }
  }

  public BackendFile(final Path path, final Function<Path, String, IOException> fingerprintFunction) {
    this.path = path;
    this.fingerprintFunction = fingerprintFunction;
  }

  Path getPath() {
    return path;
  }

  String getFileName() {
    return path.getFileName().toString();
  }

  BackendFileId computeId() throws BackupException, NoSuchFileException {
    try {
      // The ID combines the file name with its fingerprint, so the ID changes whenever the content
      // does.
      return BackendFileId.newBackendFileId(getFileName(), fingerprintFunction.apply(path));
    } catch (final NoSuchFileException e) {
      throw e;
    } catch (final IOException e) {
      throw new BackupException(ServerMessages.DSBACKUP_CANNOT_COMPUTE_BACKEND_FILE_FINGERPRINT.get(path, e));
    }
  }
}
