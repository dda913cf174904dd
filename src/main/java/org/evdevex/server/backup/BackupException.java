/*
 * Wraps a LocalizableMessage in a checked exception, keeping the message object for
 * getMessageObject and its string form as the plain exception message. The static factories map
 * low-level failures and backup conditions (missing file, corrupted file, interruption) to server
 * messages, with the file-name overload falling back to the file-less one.
 */
package org.evdevex.server.backup;

import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;
import org.evdevex.messages.ServerMessages;

/** Contains all information regarding a backup exception. */
public final class BackupException extends Exception implements LocalizableException {
  private final LocalizableMessage errorMessage;

  static BackupException newBackupException(final Exception e, final String fileName) {
    // NoSuchFileException and AccessDeniedException both extend IOException, so they must be
    // tested before the IOException branch or they would get the generic message.
    if (e instanceof NoSuchFileException) {
      return new BackupException(ServerMessages.DSBACKUP_FILE_IS_MISSING.get(fileName));
    } else if (e instanceof AccessDeniedException) {
      return new BackupException(ServerMessages.DSBACKUP_ACCESS_DENIED.get(fileName));
    } else if (e instanceof IOException) {
      return new BackupException(ServerMessages.DSBACKUP_IO_EXCEPTION_WITH_FILE.get(fileName, e));
    }
    // Exceptions that are not IOExceptions lose the file name and get a message derived from the
    // exception itself.
    return newBackupException(e);
  }

  static BackupException newBackupException(final Exception e) {
    if (e instanceof IOException) {
      return new BackupException(ServerMessages.DSBACKUP_IO_EXCEPTION.get(e));
    }
    return new BackupException(StaticUtils.getExceptionMessage(e));
  }

  static BackupException newMissingFileException(final String missingFileName) {
    return new BackupException(ServerMessages.DSBACKUP_FILE_IS_MISSING.get(missingFileName));
  }

  static BackupException newCorruptedBackupFileException(final String fileName,
      final LocalizableMessage details) {
    return new BackupException(ServerMessages.DSBACKUP_FILE_IS_CORRUPTED.get(fileName, details));
  }

  static BackupException newInterruptedOperationException() {
    return new BackupException(ServerMessages.DSBACKUP_OPERATION_INTERRUPTED.get());
  }

  public BackupException(final LocalizableMessage errorMessage) {
    super(errorMessage.toString());
    this.errorMessage = errorMessage;
  }

  public BackupException(final LocalizableMessage errorMessage, final Throwable cause) {
    // String.valueOf turns a null message into the text null here, whereas the other constructor
    // calls toString directly.
    super(String.valueOf(errorMessage), cause);
    this.errorMessage = errorMessage;
  }

  @Override
  public LocalizableMessage getMessageObject() {
    return errorMessage;
  }
}
