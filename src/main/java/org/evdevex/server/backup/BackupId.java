package org.evdevex.server.backup;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Objects;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.evdevex.messages.ServerMessages;

/**
 * The backup ID is the unique identifier for a backup job.<br>
 * It has the following form: <code>backendName_timestamp</code>.
 */
public final class BackupId implements Comparable<BackupId>
{
  /**
   * Formats timestamps in UTC with millisecond precision, so that parsed values
   * can be converted with
   * {@link Instant#from(java.time.temporal.TemporalAccessor)}.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")
      .withLocale(Locale.ROOT).withZone(ZoneOffset.UTC);

  private final String backendName;
  private final Instant timestamp;
  private final String id;

  private BackupId(String backendName, Instant timestamp, String backupId)
  {
    this.backendName = Objects.requireNonNull(backendName);
    this.timestamp = Objects.requireNonNull(timestamp);
    this.id = Objects.requireNonNull(backupId);
  }

  /**
   * Returns an ID for a backend with the given timestamp.
   *
   * @param backendName the backend name
   * @param timestamp the timestamp to use for the backup ID
   * @return A new instance of backup ID
   */
  public static BackupId newBackupId(String backendName, Instant timestamp)
  {
    // The ID keeps only whole milliseconds, in UTC, as 17 digits. The stored timestamp keeps the
    // full Instant.
    return new BackupId(backendName, timestamp, backendName + "_" + FORMATTER.format(timestamp));
  }

  /**
   * Splits at the last underscore, so the backend name may itself contain underscores. For
   * example, "my_backend_" followed by 17 digits gives backend name "my_backend".
   */
  public static BackupId parse(String backupId)
  {
    int idx = backupId.lastIndexOf('_');
    if (idx < 0)
    {
      throw new LocalizedIllegalArgumentException(ServerMessages.ERR_INVALID_BACKUP_ID_NO_UNDERSCORE.get(backupId));
    }
    String timestampStr = backupId.substring(idx + 1);
    final Instant timestamp;
    try
    {
      timestamp = Instant.from(FORMATTER.parse(timestampStr));
    }
    catch (DateTimeParseException e)
    {
      throw new LocalizedIllegalArgumentException(
          ServerMessages.ERR_INVALID_BACKUP_ID_CANNOT_PARSE_TIMESTAMP.get(backupId, timestampStr), e);
    }
    // The given string is kept as the ID, so toString returns it unchanged.
    return new BackupId(backupId.substring(0, idx), timestamp, backupId);
  }

  public String getBackendName()
  {
    return backendName;
  }

  public Instant getTimestamp()
  {
    return timestamp;
  }

  public String getTimestampString()
  {
    return FORMATTER.format(timestamp);
  }

  @Override
  public String toString()
  {
    return id;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality and hash use only the ID string. Two IDs built from instants that differ below a
    // millisecond are therefore equal.
    return o instanceof BackupId
        && this.id.equals(((BackupId) o).id);
  }

  @Override
  public int hashCode()
  {
    return this.id.hashCode();
  }

  @Override
  public int compareTo(BackupId that)
  {
    // Orders by timestamp in whole milliseconds first, then by backend name.
    int cmp = timestamp.truncatedTo(ChronoUnit.MILLIS).compareTo(that.timestamp.truncatedTo(ChronoUnit.MILLIS));
     return cmp != 0 ? cmp : backendName.compareTo(that.backendName);
  }
}
