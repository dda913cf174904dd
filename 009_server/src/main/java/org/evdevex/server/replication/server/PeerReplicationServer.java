package org.evdevex.server.replication.server;

import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.TimeoutResultException;
import org.braledex.util.Pair;
import org.evdevex.messages.ReplicationMessages;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.replication.common.CSN;
import org.evdevex.server.replication.common.DSInfo;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.RSInfo;
import org.evdevex.server.replication.common.ReplicaId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.common.ServerId;
import org.evdevex.server.replication.common.ServerState;
import org.evdevex.server.replication.common.ServerStatus;
import org.evdevex.server.replication.protocol.NotSupportedOldVersionPDUException;
import org.evdevex.server.replication.protocol.ProtocolVersion;
import org.evdevex.server.replication.protocol.ReplServerStartMsg;
import org.evdevex.server.replication.protocol.ReplicaOfflineMsg;
import org.evdevex.server.replication.protocol.ReplicationMsg;
import org.evdevex.server.replication.protocol.Session;
import org.evdevex.server.replication.protocol.StopMsg;
import org.evdevex.server.replication.protocol.TopologyMsg;
import org.evdevex.server.replication.protocol.UpdateMsg;

/**
 * Handles communication with a peer replication server in the replication
 * topology.
 */
final class PeerReplicationServer extends PeerServer {

  /** The tracer object for the debug logger. */
  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  /**
   * Holds the null id until a start message arrives. The extended handshake result then replaces
   * it, so toString, monitor DNs and metric names built earlier carry the null id.
   */
  private ReplicationServerId peerReplicationServerId = ReplicationServerId.nullReplicationServerId();
  /**
   * Replaced as a whole under the lock on the map itself. Each value carries the peer's id,
   * because these replicas reach us through that peer.
   */
  private final Map<ReplicaId, DSInfo> connectedReplicas = new ConcurrentHashMap<>();
  private HostPort changelogEndpoint;
  /** The weight of the remote RS. */
  private int weight = 1;

  /**
   * This method is called when the peer server has sent its parameters.
   *
   * @param inReplServerStartMsg
   *          the received StartMessage
   * @return true if the received StartMsg signals the server will encrypt
   *         sent data
   * @throws LdapException
   *           If processing the received start message fails
   */
  private boolean processStartFromRemote(ReplServerStartMsg inReplServerStartMsg) throws LdapException
  {
    // Any failure here, including an unsupported protocol version, becomes a single LdapException
    // with ResultCode.OTHER, so both handshake paths report it as a handshake error.
    try
    {
      // Store peer protocol version
      session.setProtocolVersion(ProtocolVersion.getCompatibleVersion(inReplServerStartMsg.getVersion()));

      // Save peer identity
      peerGenerationId = inReplServerStartMsg.getGenerationId();
      peerReplicationServerId = inReplServerStartMsg.getServerId();
      changelogEndpoint = inReplServerStartMsg.getChangelogEndpoint();
      setDomain(inReplServerStartMsg.getBaseDN());
      setInitialServerState(inReplServerStartMsg.getServerState());

      // Save group id from peer RS
      peerGroupId = inReplServerStartMsg.getGroupId();
      trace("received remote start msg peer[generationID=%s] state=[%s]",
          peerGenerationId, getServerState());
      // Only the accepting side uses this flag. connect keeps the encryption choice its own caller
      // passed in.
      return inReplServerStartMsg.getSSLEncryption();
    }
    catch (Exception e)
    {
      throw LdapException.newLdapException(ResultCode.OTHER, StaticUtils.getExceptionMessage(e));
    }
  }

  /**
   * Creates a new {@link PeerReplicationServer} instance with the provided
   * session and local {@link ReplicationServer} instance.
   *
   * @param session
   *          the session with the remote RS.
   * @param replicationServer
   *          the current replication server instance.
   */
  PeerReplicationServer(final Session session,
      final ReplicationServer replicationServer) {
    super(session, replicationServer);
  }

  /** {@inheritDoc} */
  @Override
  ReplicationServerId getPeerServerId()
  {
    return peerReplicationServerId;
  }

  /**
   * Admin endpoints come from the shared topology when it knows this peer; otherwise the set is
   * empty. All other fields come from the handshake.
   */
  RSInfo toRSInfo()
  {
    final RSInfo rsInfo = serverContext.getTopology().toRSInfoOrNull(getPeerServerId());
    return new RSInfo(getPeerServerId(), changelogEndpoint, peerGenerationId, peerGroupId,
        peerProcessId, weight, rsInfo != null ? rsInfo.getAdminEndpoints() : Collections.<HostPort> emptySet());
  }

  /**
   * This method search for the domain and if found creates the new replication
   * server into it and connect to it.
   *
   * @param baseDN
   *          the baseDN of domain of the peer changelog.
   * @param encryptData
   *          true if data should be encrypted
   * @throws LdapException
   *     if the domain wasn't found.
   */
  void connect(final Dn baseDN, final boolean encryptData) throws LdapException
  {
    // On the initiating side the local caller decides encryption, not the peer.
    sslEncryption = encryptData;
    setDomain(baseDN);
    final StartContext startContext = new StartContext();
    startContext.setGenerationIds(replicationServerDomain.getGenerationId());

    try
    {
      /*
       * STEP 1: Lock the domain to prevent 2 ServerHandler to be connected
       * concurrently. This is released in step 6 below.
       */
      lockDomainNoTimeout();

      // Prepare and send our ReplServerStart message to the peer replication server
      ReplServerStartMsg outReplServerStartMsg = createReplServerStartMsg(startContext);
      send(outReplServerStartMsg);

      // Wait ReplServerStart message from remote
      ReplicationMsg msg = session.receive();

      // Anything other than ReplServerStartMsg ends the attempt without setting completed. A
      // StopMsg is a quiet refusal and is not logged as a protocol error.
      if (!(msg instanceof ReplServerStartMsg))
      {
        if (!(msg instanceof StopMsg))
        {
          logIfNotShuttingDown(logger::error, badMessageTypeForReplicationProtocol(msg, ReplServerStartMsg.class));
        }
        return;
      }
      final ReplServerStartMsg startMsg = (ReplServerStartMsg) msg;

      // STEP 2: treat the remote RS start message
      processStartFromRemote(startMsg);
      // If the local domain has no valid generation id and the peer has one, adopt the peer's id.
      // The old value is kept so finally can revert it when the handshake does not complete. The
      // sentinel means nothing was changed.
      startContext.previousGenerationId = !startContext.localGenerationId.isValid()
          && peerGenerationId.isValid() ? replicationServerDomain.changeGenerationId(peerGenerationId)
              : StartContext.SENTINEL_GENERATION_ID;

      logStartHandshakeSNDandRCV(outReplServerStartMsg, startMsg);

      /** Perform the generic extended handshake */
      final ReplicationServerId serverId = performExtendedHandshake();
      if (serverId == null)
      {
        // error handle, returned by performExtendedHandshake
        return;
      }
      // The id from the extended handshake overrides the one taken from the start message.
      peerReplicationServerId = serverId;

      trace("after extended handshake, peer[generationID=%s %s] state=[%s]", peerGenerationId, peerGroupId, getServerState());

      /*
       * STEP 3: Now that ReplServerStart and extended exchange are complete,
       * check if remote replication server is already connected to.
       */
      if (shuttingDown() || replicationServerDomain.isAlreadyConnectedToRS(this))
      {
        return;
      }

      // Both start messages and the extended handshake have already crossed the encrypted session.
      // Only the traffic that follows goes in the clear.
      if (!sslEncryption)
      {
        // Encryption not requested, stop it
        session.stopEncryption();
      }

      // STEP 4: send our topology message to peer RS
      // and wait for its reply
      final TopologyMsg outTopologyMsg = replicationServerDomain.createTopologyMsgForRS();
      // The initiator sends its topology first and then waits. The accepting side waits first and
      // then sends. If both sides waited first, neither would ever proceed.
      send(outTopologyMsg);

      // Null means the peer answered with a StopMsg. The attempt ends without completing.
      final TopologyMsg inTopologyMsg = waitAndProcessTopologyMsgFromRemoteRS(startContext);
      if (inTopologyMsg == null)
      {
        return;
      }

      logTopoHandshakeSNDandRCV(outTopologyMsg, inTopologyMsg);

      /*
       * STEP 5: Register this replication server.
       */
      replicationServerDomain.register(this);
      replicationServerDomain.receiveTopoInfoFromRS(inTopologyMsg, this, false);
      session.setHandshakeComplete();
      logger.debug(ReplicationMessages.INFO_REPLICATION_SERVER_CONNECTION_TO_RS,
          getLocalReplicationServerId(), getPeerServerId(), replicationServerDomain.getBaseDN(), getReadableRemoteAddress());

      // Start the read/write threads
      startExchangingWithPeer();
      // Set only after every step has succeeded. Any earlier return or exception leaves it unset,
      // so finally closes the session and restores the generation id.
      startContext.completed = true;
    }
    catch (LdapException e)
    {
      logIfNotShuttingDown(logger::error, e, ReplicationMessages.ERR_RS_DURING_HANDSHAKE);
    }
    catch (IOException e)
    {
      logIfNotShuttingDown(logger::warn, e, ReplicationMessages.WARN_RS_DISCONNECTED_DURING_HANDSHAKE);
    }
    catch (Exception e)
    {
      // This error is unexpected
      logIfNotShuttingDown(logger::error, e, ReplicationMessages.ERR_RS_DURING_HANDSHAKE);
    }
    finally
    {
      // The domain lock is released on every path, including early returns and exceptions.
      if (startContext.aborted())
      {
        // Session unusable
        session.close();

        revertToPreviousGenerationId(startContext.previousGenerationId);
      }

      /*
       * STEP 6: Requests are processed by the writer and reader thread, so we
       * can release the lock before going on the acceptor loop.
       */
      releaseDomainLock();
    }
  }

  /**
   * Supplies the local id, the remote address and the exception as the three message arguments.
   */
  private void logIfNotShuttingDown(final Consumer<LocalizableMessage> log, final Exception e,
      final LocalizableMessageDescriptor.Arg3<Object, Object, Object> errorMsg)
  {
    logIfNotShuttingDown(log,
        errorMsg.get(getLocalReplicationServerId(), getReadableRemoteAddress(), e));
  }

  /**
   * This method process the start information received from the remote
   * replication server.
   *
   * If the connection between the two servers was not already created, the
   * connection is established with the remote server and the replication
   * protocol session starts.
   *
   * @param inReplServerStartMsg
   *          the received startMsg
   */
  void startFromRemoteRS(ReplServerStartMsg inReplServerStartMsg)
  {
    final StartContext startContext = new StartContext();

    try
    {
      // STEP 1: process input info and initialize
      /** Detect SSL encryption */
      sslEncryption = processStartFromRemote(inReplServerStartMsg);

      /*
       * STEP 2: Lock the domain to prevent 2 ServerHandler may running
       * concurrently. This is released in step 8 below.
       */
      lockDomainWithTimeout();

      // STEP 3: send back info about our replication server
      startContext.localGenerationId = replicationServerDomain.getGenerationId();
      // The accepting side replies with its own generation id and never adopts the peer's in this
      // method.
      ReplServerStartMsg outReplServerStartMsg = createReplServerStartMsg(startContext);

      // Send start information
      send(outReplServerStartMsg);

      logStartHandshakeRCVandSND(inReplServerStartMsg, outReplServerStartMsg);

      /** STEP 4: Perform the generic extended handshake */
      final ReplicationServerId serverId = performExtendedHandshake();
      if (serverId == null)
      {
        // Error handled by performExtendedHandshake.
        return;
      }
      peerReplicationServerId = serverId;

      trace("after extended handshake, peer[generationID=%s %s] state=[%s]", peerGenerationId, peerGroupId, getServerState());

      /*
       * STEP 5: Now that ReplServerStart and extended exchange are complete,
       * check if remote replication server is already connected to.
       */
      if (replicationServerDomain.isAlreadyConnectedToRS(this))
      {
        return;
      }

      if (!sslEncryption)
      {
        // Encryption not requested, stop it
        session.stopEncryption();
      }

      // Wait TopologyMsg from remote RS
      final TopologyMsg inTopologyMsg = waitAndProcessTopologyMsgFromRemoteRS(startContext);
      if (inTopologyMsg == null)
      {
        // Peer RS has signaled it was going offline
        return;
      }

      final TopologyMsg outTopologyMsg = replicationServerDomain.createTopologyMsgForRS();
      send(outTopologyMsg);

      logTopoHandshakeRCVandSND(inTopologyMsg, outTopologyMsg);

      /*
       * STEP 7: Register this replication server.
       */
      replicationServerDomain.register(this);
      replicationServerDomain.receiveTopoInfoFromRS(inTopologyMsg, this, false);
      session.setHandshakeComplete();
      logger.debug(ReplicationMessages.INFO_REPLICATION_SERVER_CONNECTION_FROM_RS,
          getLocalReplicationServerId(), getPeerServerId(), replicationServerDomain.getBaseDN(), getReadableRemoteAddress());


      // Start the read/write threads
      startExchangingWithPeer();
      startContext.completed = true;
    }
    catch (TimeoutResultException e)
    {
      // A timeout waiting for the domain lock is logged only at info level. The other failures are
      // logged as warnings or errors.
      logIfNotShuttingDown(logger::info, e, ReplicationMessages.ERR_RS_DURING_HANDSHAKE);
    }
    catch (LdapException e)
    {
      logIfNotShuttingDown(logger::error, e, ReplicationMessages.ERR_RS_DURING_HANDSHAKE);
    }
    catch (IOException e)
    {
      logIfNotShuttingDown(logger::warn, e, ReplicationMessages.WARN_RS_DISCONNECTED_DURING_HANDSHAKE);
    }
    catch (Exception e)
    {
      // This is unexpected
      logIfNotShuttingDown(logger::error, e, ReplicationMessages.ERR_RS_DURING_HANDSHAKE);
    }
    finally
    {
      if (startContext.aborted())
      {
        // Session unusable
        session.close();

        revertToPreviousGenerationId(startContext.previousGenerationId);
      }

      /*
       * STEP 8: Requests are processed by the writer and reader thread, so we
       * can release the lock before going on the acceptor loop.
       */
      releaseDomainLock();
    }
  }

  /** {@inheritDoc} */
  @Override
  ReplicationServerId performExtendedHandshake() throws NotSupportedOldVersionPDUException, IOException, DataFormatException
  {
    final ServerId<?> serverId = super.performExtendedHandshake();
    // The extended handshake may identify a directory server instead. That is a protocol error
    // here, and null tells the callers it has already been logged.
    if (!(serverId instanceof ReplicationServerId))
    {
      logIfNotShuttingDown(logger::error, ReplicationMessages.ERR_REPLICATION_PROTOCOL_UNEXPECTED_DS.get(
          getLocalReplicationServerId(), serverId));
      return null;
    }
    return (ReplicationServerId) serverId;
  }

  /**
   * Waits for the TopologyMsg from the remote replication server and processes
   * it.
   *
   * @param startContext
   *          the context of the current handshake
   * @return the received TopologyMsg, or null if the peer sent a StopMsg
   * @throws LdapException
   *     if the topo msg cannot be received or has an unexpected type.
   */
  private TopologyMsg waitAndProcessTopologyMsgFromRemoteRS(final StartContext startContext)
      throws LdapException
  {
    ReplicationMsg msg;
    try
    {
      // Every receive failure, IOException included, is rethrown as LdapException. It is therefore
      // reported as a handshake error, not as a disconnect warning.
      msg = session.receive();
    }
    catch (Exception e)
    {
      throw LdapException.newLdapException(ResultCode.OTHER, StaticUtils.getExceptionMessage(e));
    }

    if (!(msg instanceof TopologyMsg))
    {
      if (msg instanceof StopMsg)
      {
        // Peer RS has respond to our start message by signaling it was
        // shutting down
        return null;
      }
      throw LdapException.newLdapException(ResultCode.OTHER, badMessageTypeForReplicationProtocol(msg, TopologyMsg.class));
    }
    final TopologyMsg inTopologyMsg = (TopologyMsg) msg;
    // The first RSInfo is taken as the sender's own entry. An empty list throws
    // IndexOutOfBoundsException, which the callers' generic catch handles.
    weight = inTopologyMsg.getRsInfos().get(0).getWeight();

    // Compared with the local id captured before the exchange, not with the domain's current
    // value.
    if (peerGenerationId.equals(startContext.localGenerationId))
    {
      trace("%s is connected with the right generationID, same as local %s", replicationServer.getName(), peerGenerationId);
    }
    else
    {
      checkAndSetPreviousGenerationId(startContext, ReplicationMessages.WARN_BAD_GENERATION_ID_FROM_RS);
    }
    return inTopologyMsg;
  }

  static LocalizableMessage badMessageTypeForReplicationProtocol(ReplicationMsg msg, Class<?> expectedMsgType)
  {
    return ReplicationMessages.ERR_REPLICATION_PROTOCOL_MESSAGE_TYPE.get(msg.getClass().getName(),
        expectedMsgType.getName());
  }

  /** {@inheritDoc} */
  @Override
  void shutdown()
  {
    super.shutdown();
    // Taking the map's lock keeps this clear from interleaving with a refill in
    // processTopologyInfoFromRS.
    synchronized (connectedReplicas)
    {
      connectedReplicas.clear();
    }
  }

  /**
   * Returns true only when the peer moves from no generation id to having one. A change from one
   * real id to another returns false.
   */
  boolean processTopologyInfoFromRS(final TopologyMsg topologyMsg)
  {
    final RSInfo rsInfo = topologyMsg.getRsInfos().get(0);
    final GenerationId oldGenId = peerGenerationId;
    final GenerationId newGenId = rsInfo.getGenerationId();
    peerGenerationId = newGenId;
    peerGroupId = rsInfo.getGroupId();

    // Store the weight of the remote RS.
    weight = rsInfo.getWeight();

    synchronized (connectedReplicas)
    {
      // Store information about connected DSs
      connectedReplicas.clear();
      for (DSInfo dsInfo : topologyMsg.getReplicaInfos())
      {
        dsInfo = dsInfo.cloneWithReplicationServerId(peerReplicationServerId);
        connectedReplicas.put(dsInfo.getReplicaId(), dsInfo);
      }
    }

    // add peers and peers to peers...
    serverContext.getTopology().applyTopologyMessage(topologyMsg, getBaseDN(), peerReplicationServerId);

    return oldGenId.isNoGenerationId() && !newGenId.isNoGenerationId();
  }

  boolean isConnectedToReplica(ReplicaId replicaId)
  {
    return connectedReplicas.get(replicaId) != null;
  }

  boolean hasConnectedReplicas()
  {
    return !connectedReplicas.isEmpty();
  }

  Collection<DSInfo> getConnectedReplicas()
  {
    // This is a read-only live view. It reflects later refills and is not a snapshot.
    return Collections.unmodifiableCollection(connectedReplicas.values());
  }

  /** {@inheritDoc} */
  @Override
  protected Dn computeMonitorInstanceDn()
  {
    return ConfigConstants.DN_MONITOR_CHANGELOG
        .child("ds-mon-domain-name", getBaseDN())
        .child("cn", "connected changelogs")
        .child("ds-mon-changelog-id", peerReplicationServerId);
  }

  /** {@inheritDoc} */
  @Override
  protected void addMonitorObjectClassNames(Attribute objectClassAttribute)
  {
    objectClassAttribute.add("ds-monitor-connected-changelog");
  }

  /** {@inheritDoc} */
  @Override
  public void bindTo(MeterRegistry meterRegistry)
  {
    // Metric names and tags embed the base DN and the peer id, so binding must follow the
    // handshake that sets them.
    this.registry = new MeterRegistryHolder("replication.changelog.connected-changelogs", meterRegistry)
        .hierarchicalNamePrefix(String.format("replication.changelog.%s.connected-changelogs.%s", getBaseDN(), peerReplicationServerId))
        .tag("domain-name", getBaseDN().toString())
        .tag("changelog-id", peerReplicationServerId.toString());
    super.bindTo(meterRegistry);
    // Gauges read the endpoint lazily. The value is null until a start message has been processed.
    registry.monitoringGauge("changelog-hostport", () -> changelogEndpoint);
    registry.monitoringGauge("connected-to-server-hostport", replicationServer::getChangelogEndpoint);
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    final String peerRSId = peerReplicationServerId.isNullReplicationServerId() ? "unknown" : peerReplicationServerId.toString();
    return String.format("peer RS %s/%s", peerRSId, replicationServerDomain.getBaseDN());
  }

  /** {@inheritDoc} */
  @Override
  ServerStatus getStatus() {
    // A peer replication server always reports INVALID.
    return ServerStatus.INVALID;
  }

  HostPort getChangelogEndpoint()
  {
    return changelogEndpoint;
  }

  /** {@inheritDoc} */
  @Override
  boolean isPeerServerAcceptingUpdateMessages(CSN updateMsgCsn)
  {
    final GenerationId localGenId = getReferenceGenId();
    final GenerationId remoteGenId = getPeerGenerationId();
    // Identical generation ids are accepted. When the peer has no generation id, updates are
    // refused without a warning. A warning is also skipped when no CSN is given.
    if (localGenId.isSame(remoteGenId))
    {
      return true;
    }
    if (updateMsgCsn != null && !remoteGenId.isNoGenerationId())
    {
      logger.warn(ReplicationMessages.WARN_IGNORING_UPDATE_TO_RS,
          getLocalReplicationServerId(), updateMsgCsn, getBaseDN(),
          peerReplicationServerId, getReadableRemoteAddress(), remoteGenId, localGenId);
    }
    return false;
  }

  /** {@inheritDoc} */
  @Override
  boolean isUpdateMsgFiltered(UpdateMsg updateMsg)
  {
    final CSN csn = updateMsg.getCSN();
    final GenerationId localGenId = getReferenceGenId();
    final GenerationId remoteGenId = getPeerGenerationId();
    // The inbound check uses isDifferent while the outbound check uses isSame. The two are not
    // simple negations of each other for every pair of ids.
    if (remoteGenId.isDifferent(localGenId))
    {
      logger.warn(ReplicationMessages.WARN_IGNORING_UPDATE_FROM_RS, getLocalReplicationServerId(), csn, getBaseDN(),
          peerReplicationServerId, getReadableRemoteAddress(), remoteGenId, localGenId);
      return true;
    }

    // Replica offline messages about replicas connected to the local domain are filtered
    return updateMsg instanceof ReplicaOfflineMsg
        && replicationServerDomain.isConnectedToReplica(csn.getReplicaId());
  }

  /** {@inheritDoc} */
  @Override
  Pair<ServerState, ServerState> getPublisherOptimisedStartAndEndStates()
  {
    final ServerState start = getServerState().duplicate();
    // The end state is empty, while the start state is the peer's current state.
    final ServerState end = new ServerState();
    return Pair.of(start, end);
  }
}
