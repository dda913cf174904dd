package org.evdevex.server.replication.common;

import java.io.Serializable;
import java.util.Locale;

/** The identifier of a replica (a directory server holding a replication domain). Names ignore case. */
public final class ReplicaId implements ServerId<ReplicaId>, Comparable<ReplicaId>, Serializable
{
  private static final ReplicaId NULL_REPLICA_ID = new ReplicaId("");
  /** The name that designates every replica of a domain, as in "initialize all replicas". */
  private static final ReplicaId ALL_REPLICAS = new ReplicaId("*");

  private final String name;

  private ReplicaId(final String name)
  {
    this.name = name;
  }

  /** Returns the replica id of the given name, such as a server id read from cn=monitor. */
  public static ReplicaId fromReplicaName(final String name)
  {
    final String trimmed = name.trim();
    return trimmed.equals(ALL_REPLICAS.name) ? ALL_REPLICAS : trimmed.isEmpty() ? NULL_REPLICA_ID : new ReplicaId(trimmed);
  }

  public static ReplicaId allReplicas()
  {
    return ALL_REPLICAS;
  }

  public static ReplicaId nullReplicaId()
  {
    return NULL_REPLICA_ID;
  }

  public boolean isAllReplicas()
  {
    return equals(ALL_REPLICAS);
  }

  public boolean isNullReplicaId()
  {
    return equals(NULL_REPLICA_ID);
  }

  @Override
  public String normalizedName()
  {
    return name.toLowerCase(Locale.ROOT);
  }

  @Override
  public int compareTo(final ReplicaId other)
  {
    return normalizedName().compareTo(other.normalizedName());
  }

  @Override
  public boolean equals(final Object obj)
  {
    return obj instanceof ReplicaId && normalizedName().equals(((ReplicaId) obj).normalizedName());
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
