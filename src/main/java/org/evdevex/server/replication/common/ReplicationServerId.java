/*
 * Turns names into replication server ids that compare without regard to case, using root-locale
 * lowercasing; blank names all map to one shared null id, and other names are kept trimmed with
 * their case for display.
 */
package org.evdevex.server.replication.common;

import java.io.Serializable;
import java.util.Locale;

/** The identifier of a replication server. Names ignore case. */
public final class ReplicationServerId implements ServerId<ReplicationServerId>, Serializable
{
  private static final ReplicationServerId NULL_REPLICATION_SERVER_ID = new ReplicationServerId("");

  private final String name;

  private ReplicationServerId(final String name)
  {
    this.name = name;
  }

  /** Returns the replication server id of the given name. */
  public static ReplicationServerId valueOf(final String name)
  {
    // For example "  RS1 " becomes an id named "RS1", while "   " yields the null id.
    return name.trim().isEmpty() ? NULL_REPLICATION_SERVER_ID : new ReplicationServerId(name.trim());
  }

  public static ReplicationServerId nullReplicationServerId()
  {
    return NULL_REPLICATION_SERVER_ID;
  }

  public boolean isNullReplicationServerId()
  {
    return equals(NULL_REPLICATION_SERVER_ID);
  }

  @Override
  public String normalizedName()
  {
    return name.toLowerCase(Locale.ROOT);
  }

  @Override
  public boolean equals(final Object obj)
  {
    // "RS1" and "rs1" are equal because both normalize to "rs1"; hashCode hashes the same form so
    // that equal ids hash alike.
    return obj instanceof ReplicationServerId && normalizedName().equals(((ReplicationServerId) obj).normalizedName());
  }

  @Override
  public int hashCode()
  {
    return normalizedName().hashCode();
  }

  @Override
  public String toString()
  {
    return name;
  }
}
