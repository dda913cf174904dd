package org.evdevex.server.tools.supportextract;

/** Constants to be used in all collectors. */
final class Constants {
  static final String SUPPORT_PACKAGE_PREFIX = "opendj-support-data";
  static final String ARCHIVE_TOP_DIRECTORY_NAME = "support-data";
  static final String SERVER_PID_FILE = "server.pid";

  /**
   * Not instantiable; this class only holds constants.
   */
  private Constants() {
  }
}
