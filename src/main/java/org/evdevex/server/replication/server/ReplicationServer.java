package org.evdevex.server.replication.server;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.protocol.ReplServerStartMsg;
import org.evdevex.server.replication.protocol.ReplicationMsg;
import org.evdevex.server.replication.protocol.ServerStartMsg;
import org.evdevex.server.replication.protocol.Session;

/**
 * The local replication server: its identity, and its domains with the servers connected to them.
 * Sessions reach it already open (the host's listener and connection loop are not part of this
 * project): {@link #connect} starts the handshake on a session to another replication server, and
 * {@link #accept} answers the handshake a peer starts.
 */
public final class ReplicationServer
{
  /** The outcome of a connection attempt to another replication server. */
  public enum ConnectResult
  {
    SUCCESS, FAILURE,
    /** The handshake stopped without an error: the server shuts down, or the peer is already connected. */
    ABANDON
  }

  /** Tracks the replica-offline notices not yet forwarded, per domain. */
  public static final class ShutdownSynchronizer
  {
    private final Set<Dn> domainsWithPendingNotifications = ConcurrentHashMap.newKeySet();

    /** Forgets the notices pending for the domain. */
    public void clearReplicaOfflineMsgNotifications(final Dn baseDN)
    {
      domainsWithPendingNotifications.remove(baseDN);
    }
  }

  private final ServerContext serverContext;
  private final ReplicationServerId serverId;
  private final HostPort changelogEndpoint;
  private final GroupId groupId;
  private final int weight;
  private final Map<Dn, ReplicationServerDomain> domains = new ConcurrentHashMap<>();
  private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
  private volatile boolean shuttingDown;

  public ReplicationServer(final ServerContext serverContext, final ReplicationServerId serverId,
      final HostPort changelogEndpoint, final GroupId groupId, final int weight)
  {
    this.serverContext = serverContext;
    this.serverId = serverId;
    this.changelogEndpoint = changelogEndpoint;
    this.groupId = groupId;
    this.weight = weight;
  }

  /** Runs the handshake with the replication server at the other end of the session, for the domain. */
  public ConnectResult connect(final Session session, final Dn baseDN)
  {
    return new PeerReplicationServer(session, this).connect(baseDN, false);
  }

  /** Answers the handshake that the server at the other end of the session starts. */
  public void accept(final Session session)
  {
    try
    {
      final ReplicationMsg msg = session.receive();
      if (msg instanceof ReplServerStartMsg)
      {
        new PeerReplicationServer(session, this).startFromRemoteRS((ReplServerStartMsg) msg);
      }
      else if (msg instanceof ServerStartMsg)
      {
        new PeerReplica(session, this).startFromRemoteDS((ServerStartMsg) msg);
      }
      else
      {
        ServerLoggers.SYNC_CONNECTIONS.error(PeerReplicationServer.badMessageTypeForReplicationProtocol(msg,
            ReplServerStartMsg.class));
        session.close();
      }
    }
    catch (IOException e)
    {
      ServerLoggers.SYNC_CONNECTIONS.debug("RS(%s) session from %s ended before its handshake: %s",
          serverId, session.getReadableRemoteAddress(), e);
      session.close();
    }
  }

  boolean hasReplicationServerDomain(final Dn baseDN)
  {
    return domains.containsKey(baseDN);
  }

  /** Returns the domain of the base DN, created if there is none yet. */
  public ReplicationServerDomain getReplicationServerDomain(final Dn baseDN)
  {
    return domains.computeIfAbsent(baseDN, dn -> new ReplicationServerDomain(dn, this));
  }

  ServerContext getServerContext()
  {
    return serverContext;
  }

  public ReplicationServerId getServerId()
  {
    return serverId;
  }

  public HostPort getChangelogEndpoint()
  {
    return changelogEndpoint;
  }

  public GroupId getGroupId()
  {
    return groupId;
  }

  public int getWeight()
  {
    return weight;
  }

  /**
   * Called when a replica joins a domain this server did not have: the host's connection loop would
   * first try the other replication servers. The host here connects each domain once its replicas
   * have joined, so there is nothing to wait for.
   */
  void waitForNewConnectionAttemptToAnotherRS()
  {
  }

  ShutdownSynchronizer getShutdownSynchronizer()
  {
    return shutdownSynchronizer;
  }

  boolean isShuttingDown()
  {
    return shuttingDown;
  }

  /** Closes the sessions of every domain. */
  public void shutdown()
  {
    shuttingDown = true;
    domains.values().forEach(ReplicationServerDomain::shutdown);
  }
}
