package org.evdevex.server.tools.supportextract;

/**
 * For common constants shared amongst several classes.
 */
final class Constants
{
  /** File name prefix for the support package archives/directories. */
  static final String SUPPORT_PACKAGE_PREFIX = "opendj-support-data";

  /** The name of the top level directory in an archive file. */
  static final String ARCHIVE_TOP_DIRECTORY_NAME = "support-data";

  /** The base file name that is used for the server PID file. */
  static final String SERVER_PID_FILE = "server.pid";

  /** The name of the access log in JSON format. */
  static final String JSON_ACCESS_FILENAME = "ldap-access.audit.json";

  /**
   * The default file name for JSON HTTP access log publishers that set neither a log file nor a
   * name prefix.
   */
  static final String JSON_HTTP_ACCESS_FILENAME = "http-access.audit.json";

  /** Prevent Constants class instantiation. */
  private Constants()
  {
    // Nothing to do
  }
}
