/*
 * Describes one backup of a backend: a BackupId built from the backend name and a timestamp, the
 * server ID, and the set of backend file IDs in the backup. newBackup stamps the current instant,
 * while fromEntry rebuilds a backup from an Entry whose attributes toEntry writes under the same
 * four property names. The verified flag and the error set start empty and are filled in after
 * construction through verified() and addError(). Ordering is delegated entirely to BackupId.
 */
package org.evdevex.server.backup;

import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.LinkedHashMapEntry;

/**
 * Represents a backup, which is essentially represented by a <b>consistent</b> set of backend
 * <b>files</b> for a given backend that are found in the same backup directory, indexed by the same
 * {@link BackupId}.
 */
public final class Backup implements Comparable<Backup> {

  private static final String PROPERTY_TIMESTAMP = "timestamp";
  private static final String PROPERTY_BACKEND_ID = "backendId";
  private static final String PROPERTY_SERVER_ID = "serverId";
  private static final String PROPERTY_FILE_IDS = "fileIds";
  /**
   * Quotes each element and separates them with a comma, so ids a and b give 'a', 'b', and an
   * empty stream still gives the two quotes ''.
   */
  private static final Collector<CharSequence, ?, String> SINGLE_QUOTE_COMMA =
      Collectors.joining("', '", "'", "'");

  private final BackupId backupId;
  private final String serverId;
  private final Set<BackendFileId> backendFileIds;
  private boolean verified;
  /**
   * Mutable and exposed as is by getErrors, so callers that add to the returned set change this
   * backup's state.
   */
  private final Set<LocalizableMessage> errors = new HashSet<>();

  static Backup newBackup(final String backendName, final String serverId,
      final Set<BackendFileId> backendFileIds) {
    return new Backup(Instant.now(), backendName, serverId, backendFileIds);
  }

  static Backup fromEntry(final Entry backupEntry) {
    return new Backup(
        backupEntry.parseAttribute(PROPERTY_TIMESTAMP).asString(Instant::parse),
        backupEntry.parseAttribute(PROPERTY_BACKEND_ID).asString(),
        backupEntry.parseAttribute(PROPERTY_SERVER_ID).asString(),
        backupEntry.parseAttribute(PROPERTY_FILE_IDS).asSetOfString(BackendFileId::new));
  }

  public Backup(final Instant timestamp, final String backendId,
      final String serverId, final Set<BackendFileId> backendFileIds) {
    this.backupId = BackupId.newBackupId(backendId, timestamp);
    this.serverId = serverId;
    this.backendFileIds = backendFileIds;
  }

  @Override
  public boolean equals(final Object o) {
    // Equality also covers the mutable verified flag and error set, so two backups with the same
    // id can differ, and compareTo returning 0 does not imply equals.
    if (!(o instanceof final Backup that)) {
      return false;
    }
    return this.verified == that.verified
        && this.backupId.equals(that.backupId)
        && this.serverId.equals(that.serverId)
        && this.backendFileIds.equals(that.backendFileIds)
        && this.errors.equals(that.errors);
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equals, so the hash changes once verified() or addError() is
    // called.
    return Objects.hash(backupId, serverId, backendFileIds, verified, errors);
  }

  /**
   * Returns the server ID associated to this backup.
   *
   * @return the server ID.
   */
  public String getServerId() {
    return serverId;
  }

  void verified() {
    this.verified = true;
  }

  public boolean isVerified() {
    return verified;
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  void addError(final LocalizableMessage message) {
    this.errors.add(message);
  }

  public Set<LocalizableMessage> getErrors() {
    return errors;
  }

  Set<BackendFileId> getBackendFileIds() {
    return backendFileIds;
  }

  /**
   * Returns the backup ID.
   *
   * @return the backup ID.
   */
  public BackupId getId() {
    return backupId;
  }

  public String getBackendName() {
    return backupId.getBackendName();
  }

  public Instant getTimestamp() {
    return backupId.getTimestamp();
  }

  @Override
  public int compareTo(final Backup that) {
    return backupId.compareTo(that.backupId);
  }

  Entry toEntry() {
    // The entry name puts the timestamp string under cn=backup, giving one entry per backup
    // timestamp.
    var entry = new LinkedHashMapEntry(Dn.valueOf("cn=backup")
        .child("cn=" + backupId.getTimestampString()));
    entry.addAttribute(PROPERTY_TIMESTAMP, backupId.getTimestamp());
    entry.addAttribute(PROPERTY_SERVER_ID, serverId);
    // Written under the backendId property, which fromEntry reads back as the backend name when
    // the id is rebuilt.
    entry.addAttribute(PROPERTY_BACKEND_ID, backupId.getBackendName());
    // The file ids attribute is only added when at least one file id exists, so an empty backup
    // yields an entry without it.
    if (!backendFileIds.isEmpty()) {
      entry.addAttribute(new LinkedAttribute(PROPERTY_FILE_IDS, backendFileIds));
    }
    return entry;
  }

  @Override
  public String toString() {
    String fileIds = backendFileIds.stream().map(BackendFileId::toString).collect(SINGLE_QUOTE_COMMA);
    return String.join(", ",
        "backendName: " + backupId.getBackendName(),
        "serverId: " + serverId,
        "timestamp: " + backupId.getTimestamp(),
        "backendFileIds: " + fileIds,
        "verified: " + verified,
        "errors: " + errors.stream().map(LocalizableMessage::toString).collect(SINGLE_QUOTE_COMMA)
    );
  }
}
