package org.evdevex.server.backup;

import org.braledex.util.Reject;

/**
 * Represents a backend file ID, which contains the file name and further info.
 *
 * @param id The value for the backend file ID.
 */
record BackendFileId(String id) {
  private static final String INFO_EXTENSION = ".info";
  static final String DATA_FILE_EXTENSION = ".dsbk";

  public BackendFileId {
    // Rejecting null keeps toString and the derived file names from producing "null".
    Reject.ifNull(id);
  }

  String getBackupFileName() {
    return toString() + DATA_FILE_EXTENSION;
  }

  String getInfoFileName() {
    return toString() + INFO_EXTENSION;
  }

  static BackendFileId newBackendFileId(final String fileName, final String fingerprint) {
    // For example, "index" with fingerprint "0123456789abcdef" gives "index_0123456789abcdef",
    // stored as "index_0123456789abcdef.dsbk".
    return new BackendFileId(fileName + "_" + fingerprint);
  }

  @Override
  public String toString() {
    return id;
  }

}
