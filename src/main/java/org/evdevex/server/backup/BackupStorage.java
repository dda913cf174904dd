package org.evdevex.server.backup;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.stream.Stream;

/** General interface for backup storage implementations. Behaves like a minimal file system. */
public interface BackupStorage extends Closeable {
  /**
   * Check if a file exists in this backup storage.
   *
   * @param fileName name of the file to check
   * @return {@code true} if the file exists and {@code false} otherwise
   */
  boolean exists(String fileName);

  /**
   * Delete a file if it exists from this backup storage.
   *
   * @param fileName name of the file to delete
   * @throws IOException if the file cannot be deleted
   */
  void deleteIfExists(String fileName) throws IOException;

  /**
   * List all the files in this backup storage.
   *
   * @return list of file names in this backup storage
   * @throws IOException if the files cannot be listed
   */
  Stream<String> list() throws IOException;

  /**
   * Create an {@link InputStream} for the given file in this backup storage.
   *
   * @param fileName name of the file
   * @return created {@link InputStream}
   * @throws IOException if the input stream cannot be created
   */
  InputStream newInputStream(String fileName) throws IOException;

  /**
   * Create an {@link OutputStream} for the given file in this backup storage.
   *
   * @param fileName name of the file
   * @return created {@link OutputStream}
   * @throws IOException if the output stream cannot be created
   */
  OutputStream newOutputStream(String fileName) throws IOException;

  /**
   * This does nothing by default, so storages without resources need not override it. Declaring no
   * exception also means implementations cannot throw IOException from close().
   */
  @Override
  default void close() {}
}
