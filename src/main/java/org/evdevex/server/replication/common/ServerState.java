package org.evdevex.server.replication.common;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** The newest change seen from each replica of a domain. */
public final class ServerState implements Serializable
{
  private final Map<ReplicaId, CSN> csns = new ConcurrentSkipListMap<>();

  /** Returns a copy of this state that later updates of either leave apart. */
  public ServerState duplicate()
  {
    final ServerState copy = new ServerState();
    copy.csns.putAll(csns);
    return copy;
  }

  /** Returns the newest change of the replica, or null when none was seen. */
  public CSN getCSN(final ReplicaId replicaId)
  {
    return csns.get(replicaId);
  }

  /** Records the change if it is newer than the one held for its replica; returns whether it was. */
  public boolean update(final CSN csn)
  {
    if (csn == null)
    {
      return false;
    }
    final boolean[] newer = new boolean[1];
    csns.compute(csn.getReplicaId(), (id, held) -> (newer[0] = held == null || held.compareTo(csn) < 0) ? csn : held);
    return newer[0];
  }

  @Override
  public String toString()
  {
    return csns.values().toString();
  }
}
