package org.evdevex.server.replication.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.replication.common.DSInfo;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.RSInfo;
import org.evdevex.server.replication.common.ReplicaId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.common.ServerState;
import org.evdevex.server.replication.protocol.TopologyMsg;

/**
 * One replication domain of the local replication server: its generation id, its state, and the
 * replicas and replication servers connected to it for this domain.
 */
public final class ReplicationServerDomain
{
  private final Dn baseDN;
  private final ReplicationServer localReplicationServer;
  private final ReentrantLock lock = new ReentrantLock();
  private final ServerState latestServerState = new ServerState();
  private final Map<ReplicaId, PeerReplica> connectedDSs = new ConcurrentHashMap<>();
  private final Map<ReplicationServerId, PeerReplicationServer> connectedRSs = new ConcurrentHashMap<>();
  private volatile GenerationId generationId = GenerationId.NO_GENERATION_ID;

  ReplicationServerDomain(final Dn baseDN, final ReplicationServer localReplicationServer)
  {
    this.baseDN = baseDN;
    this.localReplicationServer = localReplicationServer;
  }

  public Dn getBaseDN()
  {
    return baseDN;
  }

  public GenerationId getGenerationId()
  {
    return generationId;
  }

  /** Sets the generation id and returns the one it replaces. */
  GenerationId changeGenerationId(final GenerationId newGenerationId)
  {
    final GenerationId previous = generationId;
    generationId = newGenerationId;
    ServerLoggers.SYNC_STATE.debug("RS(%s) domain %s: generation id %s replaces %s",
        localReplicationServer.getServerId(), baseDN, newGenerationId, previous);
    return previous;
  }

  ReentrantLock getLock()
  {
    return lock;
  }

  ServerState getLatestServerState()
  {
    return latestServerState;
  }

  Map<ReplicaId, PeerReplica> getConnectedDSs()
  {
    return Collections.unmodifiableMap(connectedDSs);
  }

  /** Returns the replication servers connected to this domain. */
  public Map<ReplicationServerId, PeerReplicationServer> getConnectedRSs()
  {
    return Collections.unmodifiableMap(connectedRSs);
  }

  boolean isAlreadyConnectedToRS(final PeerReplicationServer peer)
  {
    return connectedRSs.containsKey(peer.getPeerServerId());
  }

  boolean isAlreadyConnectedToDS(final PeerReplica peer)
  {
    return connectedDSs.containsKey(peer.getPeerServerId());
  }

  /** Returns whether the replica is connected here or to one of the connected replication servers. */
  boolean isConnectedToReplica(final ReplicaId replicaId)
  {
    return connectedDSs.containsKey(replicaId)
        || connectedRSs.values().stream().anyMatch(rs -> rs.isConnectedToReplica(replicaId));
  }

  /**
   * Returns whether the replica misses changes that this domain no longer holds. This server keeps no
   * changelog, so it has purged nothing and no replica is too late.
   */
  boolean isPeerReplicaTooLate(final ReplicaId replicaId, final ServerState replicaState)
  {
    return false;
  }

  void register(final PeerServer peer)
  {
    if (peer instanceof PeerReplica)
    {
      connectedDSs.put(((PeerReplica) peer).getPeerServerId(), (PeerReplica) peer);
    }
    else
    {
      connectedRSs.put(((PeerReplicationServer) peer).getPeerServerId(), (PeerReplicationServer) peer);
    }
  }

  void unregister(final PeerServer peer)
  {
    connectedDSs.values().remove(peer);
    connectedRSs.values().remove(peer);
  }

  /** The topology sent to another replication server: this one first, then the replicas connected here. */
  TopologyMsg createTopologyMsgForRS()
  {
    final List<DSInfo> replicas = new ArrayList<>();
    connectedDSs.values().forEach(ds -> replicas.add(ds.toDSInfo()));
    return new TopologyMsg(replicas, List.of(localRSInfo()));
  }

  /** The topology sent to a replica: every other replica, and every replication server. */
  TopologyMsg createTopologyMsgForDS(final ReplicaId destination)
  {
    final List<DSInfo> replicas = new ArrayList<>();
    connectedDSs.values().stream().filter(ds -> !ds.getPeerServerId().equals(destination))
        .forEach(ds -> replicas.add(ds.toDSInfo()));
    final List<RSInfo> replicationServers = new ArrayList<>(List.of(localRSInfo()));
    for (final PeerReplicationServer rs : connectedRSs.values())
    {
      replicationServers.add(rs.toRSInfo());
      replicas.addAll(rs.getConnectedReplicas());
    }
    return new TopologyMsg(replicas, replicationServers);
  }

  private RSInfo localRSInfo()
  {
    final ReplicationServer rs = localReplicationServer;
    final RSInfo known = rs.getServerContext().getTopology().toRSInfoOrNull(rs.getServerId());
    return new RSInfo(rs.getServerId(), rs.getChangelogEndpoint(), generationId, rs.getGroupId(),
        rs.getServerContext().getLocalProcessId(), rs.getWeight(), known != null ? known.adminEndpoints() : Set.of());
  }

  /**
   * Takes in the topology a replication server sent; when asked, passes the new topology on to the
   * replicas connected here.
   */
  void receiveTopoInfoFromRS(final TopologyMsg topologyMsg, final PeerReplicationServer peer,
      final boolean notifyConnectedReplicas) throws IOException
  {
    peer.processTopologyInfoFromRS(topologyMsg);
    if (notifyConnectedReplicas)
    {
      for (final PeerReplica ds : connectedDSs.values())
      {
        ds.send(createTopologyMsgForDS(ds.getPeerServerId()));
      }
    }
  }

  void shutdown()
  {
    connectedDSs.values().forEach(PeerServer::shutdown);
    connectedRSs.values().forEach(PeerServer::shutdown);
  }
}
