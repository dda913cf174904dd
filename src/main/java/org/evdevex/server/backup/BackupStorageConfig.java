package org.evdevex.server.backup;

import com.braledex.opendj.util.OperatingSystem;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.braledex.util.annotations.VisibleForTesting;

/** Define global backup storage configuration. */
public final class BackupStorageConfig {

  public static final String FILE_SYSTEM_SCHEME = "file";

  /**
   * On Windows, a path such as C:\backup parses as a URI whose scheme is the drive letter. This
   * list is used to tell such paths apart from real schemes.
   */
  private static final List<String> WINDOWS_DRIVE_LETTERS = List.of(
      "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

  /** Set of key/value pairs that configures the backup storage. */
  private final Map<String, String> properties;

  private final URI backupLocation;

  /**
   * Create a backup storage configuration.
   *
   * @param baseDirectory parent directory the backup location if the location is a relative path
   * @param backupLocation backup location.
   *  This can be <ul>
   *  <li> a relative directory path relative to the parent directory,
   *  <li> an absolute path of a Windows UNC of a local file system directory,
   *  <li> an absolute path of a {@link URI}. In that case the scheme gives the storage provider implementation to be used. "file" scheme is reserved to local file system storage which uses {@link FileSystemBackupStorage} to handle the storage
   *  </ul>
   * @param properties properties configuring the backup storage
   * @return the backup storage configuration
   */
  public static BackupStorageConfig newBackupStorageConfig(Path baseDirectory, String backupLocation,
      Map<String, String> properties) {
    return new BackupStorageConfig(toUri(baseDirectory, backupLocation), properties);
  }

  private BackupStorageConfig(URI backupLocation, Map<String, String> properties) {
    this.backupLocation = backupLocation;
    this.properties = properties;
  }

  /**
   * Return the backup storage configuration as a {@link Path}.
   *
   * @return the backup storage configuration path.
   */
  public Path asPath() {
    // On Windows, a file URI goes through Path.of(URI) so that drive letters map correctly. Other
    // file URIs use their path. Any other scheme needs an installed file system provider for
    // Path.of(URI).
    if (!isWindowsUriWithFileScheme(backupLocation) && isLocalFileSystemLocation()) {
      return Path.of(backupLocation.getPath());
    } else {
      return Path.of(backupLocation);
    }
  }

  private boolean isWindowsUriWithFileScheme(URI backupLocation) {
    return FILE_SYSTEM_SCHEME.equals(backupLocation.getScheme()) && OperatingSystem.isWindows();
  }

  private static URI toUri(Path baseDirectory, String location) {
    try {
      // The URI parser rejects raw spaces, so "my backups" becomes "my%20backups". Any other
      // syntax error falls back to treating the location as a path.
      URI uri = new URI(encodeSpaces(location));
      String scheme = uri.getScheme();
      // A location with no scheme, such as "bak", or with a drive-letter scheme is treated as a
      // file path.
      return scheme != null && !isWindowsDriveUri(scheme) ? uri : pathToUri(baseDirectory, location);
    } catch (URISyntaxException e) {
      return pathToUri(baseDirectory, location);
    }
  }

  private static boolean isWindowsDriveUri(String scheme) {
    return OperatingSystem.isWindows() && WINDOWS_DRIVE_LETTERS.contains(scheme.toUpperCase());
  }

  private static URI pathToUri(Path baseDirectory, String location) {
    if (isUncPath(location)) {
      // UNC paths start with a double backslash and are converted through File.toURI rather than
      // being resolved against the base directory.
      return new File(location).toURI();
    } else {
      Path path = Path.of(location);
      return path.isAbsolute() ? path.toUri() : baseDirectory.toAbsolutePath().resolve(location).toUri();
    }
  }

  private static boolean isUncPath(String location) {
    return location.startsWith("\\\\");
  }

  @VisibleForTesting
  static String encodeSpaces(String location) {
    // Only spaces are encoded. Other characters are left for the URI parser to accept or reject.
    return location.replaceAll(" ", "%20");
  }

  /**
   * Returns the backup storage location.
   *
   * @return the backup storage location.
   */
  public URI getBackupLocation() {
    return backupLocation;
  }

  /**
   * Returns the backup storage scheme.
   * <p>
   * This scheme identifies this backup location provider.
   *
   * @return the backup storage scheme.
   */
  public String getStorageScheme() {
    String scheme = backupLocation.getScheme();
    // A location without a scheme is treated as local file system storage.
    return scheme == null ? FILE_SYSTEM_SCHEME : scheme;
  }

  /**
   * Returns whether this backup storage configuration is using a local filesystem.
   *
   * @return if this backup storage configuration is using a local filesystem.
   */
  public boolean isLocalFileSystemLocation() {
    return FILE_SYSTEM_SCHEME.equals(getStorageScheme());
  }

  /**
   * Return a storage configuration property.
   *
   * @param key property key
   * @return the configuration property value or null
   */
  public String getProperty(String key) {
    return properties.get(key);
  }

}
