package org.evdevex.server.replication.server;

import com.braledex.opendj.discovery.GroupId;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.TimeoutResultException;
import org.braledex.util.Pair;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.replication.common.CSN;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.common.ServerId;
import org.evdevex.server.replication.common.ServerState;
import org.evdevex.server.replication.common.ServerStatus;
import org.evdevex.server.replication.protocol.NotSupportedOldVersionPDUException;
import org.evdevex.server.replication.protocol.ReplServerStartMsg;
import org.evdevex.server.replication.protocol.ReplicationMsg;
import org.evdevex.server.replication.protocol.Session;
import org.evdevex.server.replication.protocol.UpdateMsg;
import org.evdevex.server.types.ProcessId;

/**
 * A server connected to the local replication server for one domain: a replica (PeerReplica) or
 * another replication server (PeerReplicationServer). It holds the session, what the peer told of
 * itself in the handshake, and the domain it joins.
 */
abstract class PeerServer extends MonitorProvider
{
  /** How long a handshake started by a peer waits for the domain lock. */
  private static final long DOMAIN_LOCK_TIMEOUT_MS = 10_000;

  /** The generation ids of a handshake, and whether it completed. */
  static final class StartContext
  {
    /** Marks that the handshake did not change the domain's generation id. */
    static final GenerationId SENTINEL_GENERATION_ID = GenerationId.valueOf(Long.MIN_VALUE);

    GenerationId localGenerationId = GenerationId.NO_GENERATION_ID;
    /** The domain's generation id before this handshake changed it, or the sentinel. */
    GenerationId previousGenerationId = SENTINEL_GENERATION_ID;
    boolean completed;

    void setGenerationIds(final GenerationId localGenerationId)
    {
      this.localGenerationId = localGenerationId;
      this.previousGenerationId = SENTINEL_GENERATION_ID;
    }

    boolean aborted()
    {
      return !completed;
    }
  }

  final Session session;
  final ReplicationServer replicationServer;
  final ServerContext serverContext;
  ReplicationServerDomain replicationServerDomain;
  GenerationId peerGenerationId = GenerationId.NO_GENERATION_ID;
  GroupId peerGroupId;
  ProcessId peerProcessId = ProcessId.unknown();
  long peerHeartbeatInterval;
  boolean sslEncryption;
  private ServerState serverState = new ServerState();
  private volatile boolean publishingUpdateMessages;

  PeerServer(final Session session, final ReplicationServer replicationServer)
  {
    this.session = session;
    this.replicationServer = replicationServer;
    this.serverContext = replicationServer.getServerContext();
  }

  /** Returns the id the peer gave in its start message. */
  abstract ServerId<?> getPeerServerId();

  abstract ServerStatus getStatus();

  /** Returns whether an update of the CSN may be sent to the peer. */
  abstract boolean isPeerServerAcceptingUpdateMessages(CSN updateMsgCsn);

  /** Returns whether an update received from the peer is dropped. */
  abstract boolean isUpdateMsgFiltered(UpdateMsg updateMsg);

  /** Returns the states from which and up to which updates are sent to the peer. */
  abstract Pair<ServerState, ServerState> getPublisherOptimisedStartAndEndStates();

  /**
   * Joins the domain of the base DN, which the local replication server creates if it has none.
   * Returns whether the domain is new.
   */
  boolean setDomain(final Dn baseDN)
  {
    final boolean isNew = !replicationServer.hasReplicationServerDomain(baseDN);
    replicationServerDomain = replicationServer.getReplicationServerDomain(baseDN);
    return isNew;
  }

  void setInitialServerState(final ServerState serverState)
  {
    this.serverState = serverState;
  }

  ServerState getServerState()
  {
    return serverState;
  }

  Dn getBaseDN()
  {
    return replicationServerDomain != null ? replicationServerDomain.getBaseDN() : null;
  }

  ReplicationServerId getLocalReplicationServerId()
  {
    return replicationServer.getServerId();
  }

  String getReadableRemoteAddress()
  {
    return session.getReadableRemoteAddress();
  }

  GenerationId getPeerGenerationId()
  {
    return peerGenerationId;
  }

  /** Returns the generation id of the domain, against which the peer's is checked. */
  GenerationId getReferenceGenId()
  {
    return replicationServerDomain.getGenerationId();
  }

  short getProtocolVersion()
  {
    return session.getProtocolVersion();
  }

  void send(final ReplicationMsg msg) throws IOException
  {
    session.publish(msg);
  }

  ReplServerStartMsg createReplServerStartMsg(final StartContext startContext)
  {
    return new ReplServerStartMsg(replicationServer.getServerId(), replicationServer.getChangelogEndpoint(),
        getBaseDN(), replicationServerDomain.getLatestServerState(), startContext.localGenerationId,
        sslEncryption, replicationServer.getGroupId());
  }

  void lockDomainNoTimeout()
  {
    replicationServerDomain.getLock().lock();
  }

  void lockDomainWithTimeout() throws TimeoutResultException, InterruptedException
  {
    if (!replicationServerDomain.getLock().tryLock(DOMAIN_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS))
    {
      throw (TimeoutResultException) LdapException.newLdapException(ResultCode.CLIENT_SIDE_TIMEOUT,
          "Timed out waiting for the lock of domain " + getBaseDN());
    }
  }

  void releaseDomainLock()
  {
    final ReentrantLock lock = replicationServerDomain != null ? replicationServerDomain.getLock() : null;
    if (lock != null && lock.isHeldByCurrentThread())
    {
      lock.unlock();
    }
  }

  boolean shuttingDown()
  {
    return replicationServer.isShuttingDown();
  }

  /**
   * The handshake is over: updates may flow to the peer, and it shows in cn=monitor until the
   * session ends.
   */
  void startExchangingWithPeer()
  {
    startPublishingUpdateMessagesIfNotStarted();
    serverContext.registerMonitorProvider(this);
    session.whenClosed(this::shutdown);
  }

  void stopPublishingUpdateMessages()
  {
    publishingUpdateMessages = false;
  }

  void startPublishingUpdateMessagesIfNotStarted()
  {
    publishingUpdateMessages = true;
  }

  /**
   * Called when the peer's generation id is not the one the domain had at the start of the
   * handshake: a domain without a generation id takes the peer's, remembering the one it had; else
   * the difference is logged.
   */
  void checkAndSetPreviousGenerationId(final StartContext startContext,
      final LocalizableMessageDescriptor.Arg5<Object, Object, Object, Object, Object> badGenerationIdMessage)
  {
    final GenerationId localGenerationId = replicationServerDomain.getGenerationId();
    if (!localGenerationId.isValid() && peerGenerationId.isValid())
    {
      final GenerationId previous = replicationServerDomain.changeGenerationId(peerGenerationId);
      if (startContext.previousGenerationId == StartContext.SENTINEL_GENERATION_ID)
      {
        startContext.previousGenerationId = previous;
      }
    }
    else if (peerGenerationId.isDifferent(localGenerationId))
    {
      ServerLoggers.SYNC_STATE.warn(badGenerationIdMessage.get(getLocalReplicationServerId(), getPeerServerId(),
          getBaseDN(), peerGenerationId, localGenerationId));
    }
  }

  /** Gives the domain back the generation id it had before an aborted handshake changed it. */
  void revertToPreviousGenerationId(final GenerationId previousGenerationId)
  {
    if (previousGenerationId != StartContext.SENTINEL_GENERATION_ID && replicationServerDomain != null)
    {
      replicationServerDomain.changeGenerationId(previousGenerationId);
    }
  }

  void logIfNotShuttingDown(final Consumer<LocalizableMessage> log, final LocalizableMessage message)
  {
    if (!shuttingDown())
    {
      log.accept(message);
    }
  }

  void logStartHandshakeSNDandRCV(final ReplicationMsg sent, final ReplicationMsg received)
  {
    logHandshake("start", sent, received);
  }

  void logStartHandshakeRCVandSND(final ReplicationMsg received, final ReplicationMsg sent)
  {
    logHandshake("start", sent, received);
  }

  void logTopoHandshakeSNDandRCV(final ReplicationMsg sent, final ReplicationMsg received)
  {
    logHandshake("topology", sent, received);
  }

  void logTopoHandshakeRCVandSND(final ReplicationMsg received, final ReplicationMsg sent)
  {
    logHandshake("topology", sent, received);
  }

  private void logHandshake(final String step, final ReplicationMsg sent, final ReplicationMsg received)
  {
    ServerLoggers.SYNC_CONNECTIONS.debug("RS(%s) %s handshake with %s: sent <%s>, received <%s>",
        getLocalReplicationServerId(), step, this, sent, received);
  }

  /**
   * Once the session is authenticated, tells who the peer is: the id it gave in its start message.
   */
  ServerId<?> performExtendedHandshake() throws NotSupportedOldVersionPDUException, IOException, DataFormatException
  {
    return getPeerServerId();
  }

  /** Ends the session and leaves the domain. */
  void shutdown()
  {
    stopPublishingUpdateMessages();
    session.close();
    if (replicationServerDomain != null)
    {
      replicationServerDomain.unregister(this);
    }
    serverContext.deregisterMonitorProvider(this);
  }

  @Override
  public void bindTo(final MeterRegistry parent)
  {
    registry.monitoringGauge("server-id", this::getPeerServerId);
    registry.monitoringGauge("generation-id", this::getPeerGenerationId);
    registry.monitoringGauge("group-id", () -> peerGroupId);
    registry.monitoringGauge("status", this::getStatus);
  }
}
