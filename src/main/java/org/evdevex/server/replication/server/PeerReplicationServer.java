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
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.TimeoutResultException;
import org.braledex.util.Pair;
import org.evdevex.messages.ServerMessages;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.loggers.ServerLoggers;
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
import org.evdevex.server.replication.protocol.ResetGenerationIdMsg;
import org.evdevex.server.replication.protocol.Session;
import org.evdevex.server.replication.protocol.StopMsg;
import org.evdevex.server.replication.protocol.TopologyMsg;
import org.evdevex.server.replication.protocol.UpdateMsg;

/**
 * Connection with another replication server for one domain. It runs the handshake in both
 * directions, tracks the peer's generation id, weight and the replicas attached to it, and filters
 * updates whose generation id does not match.
 */
final class PeerReplicationServer extends PeerServer {

  /** The id of the peer replication server. */
  private ReplicationServerId peerReplicationServerId =
      ReplicationServerId.nullReplicationServerId();

  /**
   * The list of replicas connected to the peer replication server.
   */
  private final Map<ReplicaId, DSInfo> connectedReplicas =
      new ConcurrentHashMap<>();

  /**
   * Null until the peer's start message has been processed.
   */
  private HostPort changelogEndpoint;

  /** The weight of the peer replication server, as reported for the topology msg. */
  private int weight = 1;

  /**
   * Takes the peer's version, generation id, server id, endpoint, domain, state and group id from
   * its start message. Returns whether the peer asked for SSL to stay on. Any failure is rethrown
   * as an LdapException with result code OTHER.
   */
  private boolean processStartFromRemote(ReplServerStartMsg inReplServerStartMsg)
      throws LdapException {
    try {
      session.setProtocolVersion(ProtocolVersion.getCompatibleVersion(inReplServerStartMsg.getVersion()));
      this.peerGenerationId = inReplServerStartMsg.getGenerationId();
      this.peerReplicationServerId = inReplServerStartMsg.getServerId();
      this.changelogEndpoint = inReplServerStartMsg.getChangelogEndpoint();
      setDomain(inReplServerStartMsg.getBaseDN());
      setInitialServerState(inReplServerStartMsg.getServerState());
      this.peerGroupId = inReplServerStartMsg.getGroupId();

      ServerLoggers.SYNC_CONNECTIONS.debug(
          "RS(%s) for peer %s: received remote start msg peer[generationID=%s] state=[%s]",
          getLocalReplicationServerId(), this, this.peerGenerationId, getServerState());

      return inReplServerStartMsg.getSSLEncryption();
    } catch (Exception e) {
      throw LdapException.newLdapException(ResultCode.OTHER, StaticUtils.getExceptionMessage(e));
    }
  }

  /**
   * Constructor for this object.
   *
   * @param session
   *          the session with the peer
   * @param replicationServer
   *          the local RS
   */
  PeerReplicationServer(Session session, ReplicationServer replicationServer)
  {
    super(session, replicationServer);
  }

  @Override
  ReplicationServerId getPeerServerId()
  {
    return peerReplicationServerId;
  }

  RSInfo toRSInfo()
  {
    final RSInfo rsInfo = serverContext.getTopology().toRSInfoOrNull(getPeerServerId());
    // Admin endpoints come from the known topology when this peer is already listed there;
    // otherwise the set is empty.
    return new RSInfo(getPeerServerId(), changelogEndpoint, peerGenerationId, peerGroupId, peerProcessId, weight,
        rsInfo != null ? rsInfo.adminEndpoints() : Collections.<HostPort> emptySet());
  }

  /**
   * This method is used when local server takes the initiative to connect to
   * the remote server.
   *
   * @param baseDN
   *          The baseDN.
   * @param sslEncryption
   *          Whether SSL is used when communicating with the peer.
   * @return the result of the connection attempt.
   */
  ReplicationServer.ConnectResult connect(Dn baseDN, boolean sslEncryption)
  {
    this.sslEncryption = sslEncryption;
    // Created before the try so the finally block can always inspect it.
    final StartContext startContext = new StartContext();
    try
    {

      setDomain(baseDN);
      final ReplicationServerDomain domain = replicationServerDomain;

      ServerLoggers.SYNC_CONNECTIONS.debug("RS(%s) for %s: connect to remote RS",
          getLocalReplicationServerId(), this);

      /*
       * Lock the domain while connecting to protect from updates of generationId
       */
      lockDomainNoTimeout();
      startContext.setGenerationIds(domain.getGenerationId());

      // Send the start message with local info
      final ReplServerStartMsg outReplServerStartMsg = createReplServerStartMsg(startContext);
      send(outReplServerStartMsg);

      /*
       * Read the start message returned by the peer.
       */
      final ReplicationMsg msg = session.receive();
      // A StopMsg means the peer ended the handshake, so it fails without logging. Any other
      // unexpected type is logged as a protocol error.
      if (!(msg instanceof ReplServerStartMsg))
      {
        if (!(msg instanceof StopMsg))
        {
          logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::error,
              badMessageTypeForReplicationProtocol(msg, ReplServerStartMsg.class));
        }
        return ReplicationServer.ConnectResult.FAILURE;
      }

      final ReplServerStartMsg inReplServerStartMsg = (ReplServerStartMsg)msg;

      // Process what we have just received.
      processStartFromRemote(inReplServerStartMsg);

      // If the local domain had no valid generation id and the peer has one, the domain adopts the
      // peer's id. The id it replaces is kept so the finally block can restore it if the handshake
      // aborts. Otherwise the sentinel value is recorded.
      startContext.previousGenerationId = !startContext.localGenerationId.isValid()
          && peerGenerationId.isValid() ? domain.changeGenerationId(peerGenerationId)
          : StartContext.SENTINEL_GENERATION_ID;

      logStartHandshakeSNDandRCV(outReplServerStartMsg, inReplServerStartMsg);

      // Null means the peer identified itself as something other than a replication server.
      final ReplicationServerId replicationServerId = performExtendedHandshake();
      if (replicationServerId == null)
      {
        return ReplicationServer.ConnectResult.FAILURE;
      }
      this.peerReplicationServerId = replicationServerId;

      ServerLoggers.SYNC_CONNECTIONS.debug(
          "RS(%s) for %s: after extended handshake, peer[generationID=%s %s] state=[%s]",
          getLocalReplicationServerId(), this, peerGenerationId, peerGroupId, getServerState());

      if (shuttingDown())
      {
        /*
         * Stop the handshake and let the closing or restart process terminate.
         */
        return ReplicationServer.ConnectResult.ABANDON;
      }

      // Only one session per peer is kept. ABANDON tells the caller not to treat this as a
      // connection failure.
      if (domain.isAlreadyConnectedToRS(this))
      {
        /*
         * There is already a session that connects the local server to the
         * remote replication server
         */
        return ReplicationServer.ConnectResult.ABANDON;
      }

      // Encryption was needed only to authenticate. It stays on only when SSL was requested for
      // this session.
      if (!sslEncryption)
      {
        /*
        Stop encryption now that authentication is done.
         */
        session.stopEncryption();
      }

      // The initiating side sends its topology first and then reads the peer's. startFromRemoteRS
      // does the reverse, so neither side blocks waiting on the other.
      TopologyMsg outTopologyMsg = domain.createTopologyMsgForRS();

      // Send the topo information to peer RS.
      send(outTopologyMsg);

      /*
       * Read the topology message returned by the peer.
       */
      final TopologyMsg inTopoMsg = waitAndProcessTopologyMsgFromRemoteRS(startContext);
      if (inTopoMsg == null)
      {
        return ReplicationServer.ConnectResult.FAILURE;
      }
      logTopoHandshakeSNDandRCV(outTopologyMsg, inTopoMsg);

      // Register the server to the domain
      domain.register(this);
      // Receive the topo information from peer RS.
      domain.receiveTopoInfoFromRS(inTopoMsg, this, false);

      // Done with Handshake, the session becomes operational for regular
      // messages
      session.setHandshakeComplete();

      ServerLoggers.SYNC_CONNECTIONS.info(ServerMessages.INFO_REPLICATION_SERVER_CONNECTION_TO_RS,
          getLocalReplicationServerId(), getPeerServerId(), domain.getBaseDN(), getReadableRemoteAddress());

      /*
       * We assume the peer RS has the same generationID as the local RS,
       * start to publish ServerState to it.
       */
      startExchangingWithPeer();
      /*
       * The process completed successfully, we can now declare the new
       * generationId (if any) as official.
       */
      startContext.completed = true;
      return ReplicationServer.ConnectResult.SUCCESS;
    }
    catch (LdapException e)
    {
      return logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::error, e,
          ServerMessages.ERR_RS_DURING_HANDSHAKE);
    }
    catch (IOException e)
    {
      return logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::warn, e,
          ServerMessages.WARN_RS_DISCONNECTED_DURING_HANDSHAKE);
    }
    catch (Exception e)
    {
      return logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::error, e,
          ServerMessages.ERR_RS_DURING_HANDSHAKE);
    }
    finally
    {
      // Runs on every exit path, including early returns. An unfinished start context closes the
      // session and restores the generation id that was in place before. The domain lock is
      // released either way.
      if (startContext.aborted())
      {
        session.close();
        revertToPreviousGenerationId(startContext.previousGenerationId);
      }
      releaseDomainLock();
    }
  }

  /**
   * Always returns FAILURE, so the catch blocks in connect can return its result directly.
   */
  private ReplicationServer.ConnectResult logIfNotShuttingDown(
      Consumer<LocalizableMessage> log,
      Exception e, LocalizableMessageDescriptor.Arg3<Object, Object, Object> errorMsg)
  {
    logIfNotShuttingDown(log, errorMsg.get(
        getLocalReplicationServerId(), getReadableRemoteAddress(), e));
    return ReplicationServer.ConnectResult.FAILURE;
  }

  void startFromRemoteRS(ReplServerStartMsg inReplServerStartMsg) {
    ServerLoggers.SYNC_CONNECTIONS.debug("RS(%s) start from peer %s", getLocalReplicationServerId(), this);
    final StartContext startContext = new StartContext();

    try {
      sslEncryption = processStartFromRemote(inReplServerStartMsg);
      /*
       * Lock the domain while connecting to protect against updates
       * of generationId
       */
      ReplicationServerDomain domain = replicationServerDomain;
      // we should obtain the lock here and hold it until we have released the
      // connection
      lockDomainWithTimeout();
      startContext.localGenerationId = domain.getGenerationId();
      // Send the start message with local info
      final ReplServerStartMsg outReplServerStartMsg = createReplServerStartMsg(startContext);
      send(outReplServerStartMsg);

      logStartHandshakeRCVandSND(inReplServerStartMsg, outReplServerStartMsg);

      final ReplicationServerId replicationServerId = performExtendedHandshake();
      if (replicationServerId == null)
      {
        return;
      }
      this.peerReplicationServerId = replicationServerId;

      ServerLoggers.SYNC_CONNECTIONS.debug(
          "RS(%s): after extended handshake with peer %s, peer[generationID=%s %s] state=[%s]",
          getLocalReplicationServerId(), this, peerGenerationId, peerGroupId, getServerState());

      // Keeps only one session between this server and the peer. Returning here leaves the context
      // unfinished, so the finally block closes this duplicate session.
      if (domain.isAlreadyConnectedToRS(this))
      {
        /*
         * There is already a valid session that connects the local server to
         * the remote replication server Close this session as we don't want to
         * have 2 sessions open from the local to the remote server.
         */
        return;
      }

      // The SSL choice here comes from the peer's start message, not from local configuration.
      if (!sslEncryption)
      {
        /*
        Stop encryption now that authentication is done.
         */
        session.stopEncryption();
      }

      // Read the topology message sent by the peer.
      final TopologyMsg inTopoMsg = waitAndProcessTopologyMsgFromRemoteRS(startContext);
      if (inTopoMsg == null)
      {
        return;
      }

      // Send my topo information to peer.
      TopologyMsg topoMsg = domain.createTopologyMsgForRS();
      send(topoMsg);

      logTopoHandshakeRCVandSND(inTopoMsg, topoMsg);

      // Register peer in the domain
      domain.register(this);
      // Receive the topo info from peer
      domain.receiveTopoInfoFromRS(inTopoMsg, this, false);

      // Done with Handshake, the session becomes operational for regular
      // messages
      session.setHandshakeComplete();

      ServerLoggers.SYNC_CONNECTIONS.info(ServerMessages.INFO_REPLICATION_SERVER_CONNECTION_FROM_RS,
          getLocalReplicationServerId(), getPeerServerId(), domain.getBaseDN(), getReadableRemoteAddress());

      /*
       * We assume the peer RS has the same generationID as the local RS,
       * start to publish our ServerState to it.
       */
      startExchangingWithPeer();

      /*
       * The process completed successfully, we can now declare the new
       * generationId (if any) as official.
       */
      startContext.completed = true;
    }
    catch (TimeoutResultException e)
    {
      // A timeout here can only come from lockDomainWithTimeout or the handshake. It is logged at
      // note level rather than as an error.
      logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::note, e,
          ServerMessages.ERR_RS_DURING_HANDSHAKE);
    }
    catch (LdapException e)
    {
      logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::error, e,
          ServerMessages.ERR_RS_DURING_HANDSHAKE);
    }
    catch (IOException e)
    {
      logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::warn, e,
          ServerMessages.WARN_RS_DISCONNECTED_DURING_HANDSHAKE);
    }
    catch (Exception e)
    {
      logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::error, e,
          ServerMessages.ERR_RS_DURING_HANDSHAKE);
    }
    finally
    {
      // Same cleanup as in connect. The early returns above leave the start context unfinished, so
      // they close this session too.
      if (startContext.aborted())
      {
        session.close();
        revertToPreviousGenerationId(startContext.previousGenerationId);
      }
      releaseDomainLock();
    }
  }

  @Override
  ReplicationServerId performExtendedHandshake()
      throws NotSupportedOldVersionPDUException, IOException, DataFormatException
  {
    final ServerId<?> serverId = super.performExtendedHandshake();
    // The base handshake may return the id of a directory server. That is rejected here, and
    // callers treat null as a failed handshake.
    if (!(serverId instanceof ReplicationServerId))
    {
      logIfNotShuttingDown(ServerLoggers.SYNC_CONNECTIONS::error,
          ServerMessages.ERR_REPLICATION_PROTOCOL_UNEXPECTED_DS.get(getLocalReplicationServerId(), serverId));
      return null;
    }
    return (ReplicationServerId) serverId;
  }

  /**
   * Receive failures become LdapException with code OTHER. A TopologyMsg is processed and
   * returned. A StopMsg returns null. Any other type throws.
   */
  private TopologyMsg waitAndProcessTopologyMsgFromRemoteRS(StartContext startContext) throws LdapException
  {
    ReplicationMsg msg = null;
    try {
      msg = session.receive();
    } catch (Exception e) {
      throw LdapException.newLdapException(ResultCode.OTHER, StaticUtils.getExceptionMessage(e));
    }

    if (msg instanceof TopologyMsg) {
      final TopologyMsg inTopologyMsg = (TopologyMsg)msg;

      // Save the weight received from peer server.
      this.weight = inTopologyMsg.getRsInfos().get(0).weight();

      // A generation id that differs from the local one goes through
      // checkAndSetPreviousGenerationId with a bad-generation-id warning.
      if (peerGenerationId.equals(startContext.localGenerationId))
      {
        ServerLoggers.SYNC_STATE.debug("RS(%s) is connected to peer %s with the right generationID, same as local %s",
            getLocalReplicationServerId(), this, peerGenerationId);
      }
      else
      {
        checkAndSetPreviousGenerationId(startContext,
            ServerMessages.WARN_BAD_GENERATION_ID_FROM_RS);
      }
      return inTopologyMsg;
    }

    if (msg instanceof StopMsg)
    {
      // the peer stopped the handshake
      return null;
    }

    throw LdapException.newLdapException(ResultCode.OTHER,
        badMessageTypeForReplicationProtocol(msg, TopologyMsg.class));
  }

  /**
   * The message names both the class received and the class expected.
   */
  static LocalizableMessage badMessageTypeForReplicationProtocol(
      ReplicationMsg msg, Class<?> expectedMsgType) {
    return ServerMessages.ERR_REPLICATION_PROTOCOL_MESSAGE_TYPE.get(
        msg.getClass().getName(), expectedMsgType.getName());
  }

  /** Do all that is necessary so that this remote RS is reset with the new provided generationId. */
  void resetPeerGenerationId(ResetGenerationIdMsg resetGenerationIdMsg) throws IOException {
    final GenerationId newGenId = resetGenerationIdMsg.getGenerationId();
    ServerLoggers.SYNC_STATE.debug(
        "RS(%s): reset generationId(message=<%s>) for peer %s. Reset the server state to an empty one",
            getLocalReplicationServerId(), resetGenerationIdMsg, this);
    /*
     * Stop publishing messages to this peer while the generationId is not
     * reset to the peer.
     */
    stopPublishingUpdateMessages();
    // send the reset message to the peer RS
    send(resetGenerationIdMsg);
    // The new id and an empty state are recorded only after the reset message has been sent.
    this.peerGenerationId = newGenId;
    setInitialServerState(new ServerState()); // Empty
    /*
     * Start the sender to publish the new generationId and then the
     * updates
     */
    startPublishingUpdateMessagesIfNotStarted();
  }

  @Override
  void shutdown() {

    super.shutdown();

    /*
     * Clear the remote replicas list
     */
    synchronized (connectedReplicas) {
      // Holds the same monitor as processTopologyInfoFromRS, so this clear cannot interleave with
      // a rebuild of the map.
      connectedReplicas.clear();
    }
  }

  /**
   * Processes the topology message received from the peer RS.
   * <ol>
   * <li>Stores the peer generation id, group id and weight, and the DSInfos to local representation.
   * <li>Returns true if there was a generation id reset. This is the case if the previous peer
   * generation id was unset and the newly received one is set.
   * </ol>
   *
   * This RS will be able to rebuild the topology from this peer info.
   */
  boolean processTopologyInfoFromRS(TopologyMsg topologyMsg)
  {
    // The first RSInfo describes the peer itself. Its generation id, group id and weight replace
    // the stored ones.
    RSInfo rsInfo = topologyMsg.getRsInfos().get(0);

    final GenerationId oldGenId = this.peerGenerationId;
    final GenerationId newGenId = rsInfo.generationId();
    this.peerGenerationId = newGenId;
    this.peerGroupId = rsInfo.groupId();
    this.weight = rsInfo.weight();

    synchronized (connectedReplicas) {
      // The map is fully replaced by each topology message. Replicas that are no longer listed
      // disappear.
      connectedReplicas.clear();
      for (DSInfo dsInfo : topologyMsg.getReplicaInfos()) {
        // similar to ServerState, the rsid received from RS has to be updated
        final DSInfo clonedDSInfo = dsInfo.cloneWithReplicationServerId(peerReplicationServerId);
        connectedReplicas.put(clonedDSInfo.replicaId(),clonedDSInfo);
      }
    }
    serverContext.getTopology().applyTopologyMessage(topologyMsg, getBaseDN(), peerReplicationServerId);

    // True only when the peer moves from having no generation id to having one. A change between
    // two set ids returns false.
    return oldGenId.isNoGenerationId() && !newGenId.isNoGenerationId();
  }

  /**
   * Tells if there is a replica connected or not to the peer RS with the
   * provided dsId.
   *
   * @param replicaId
   *            the provided dsId
   * @return a boolean indicating if there is a replica connected or not to the
   *         peer RS with the provided dsId.
   */
  boolean isConnectedToReplica(ReplicaId replicaId)
  {
    return connectedReplicas.get(replicaId) != null;
  }

  /**
   * Tells if there is some replicas connected to the peer RS.
   *
   * @return a boolean indicating whether there are some replicas connected to
   *         the peer RS.
   */
  boolean hasConnectedReplicas()
  {
    return !connectedReplicas.isEmpty();
  }

  /**
   * Return the list of replicas connected to the peer RS.
   *
   * @return the list of replicas connected to the peer RS.
   */
  Collection<DSInfo> getConnectedReplicas() {
    // Read-only view backed by the map. It reflects later topology updates.
    return Collections.unmodifiableCollection(connectedReplicas.values());
  }

  @Override
  protected Dn computeMonitorInstanceDn()
  {
    // The DN contains peerReplicationServerId. Built before the handshake sets it, it would hold
    // the null id.
    return ConfigConstants.DN_MONITOR_CHANGELOG.child("ds-mon-domain-name", getBaseDN())
        .child("cn", "connected changelogs")
        .child("ds-mon-changelog-id", peerReplicationServerId);
  }

  @Override
  protected void addMonitorObjectClassNames(Attribute objectClassAttribute)
  {
    objectClassAttribute.add("ds-monitor-connected-changelog");
  }

  @Override
  public void bindTo(MeterRegistry parent) {
    // The metric name and tags embed the peer id, so binding must happen after the handshake has
    // set it. The registry is assigned before super.bindTo, and the gauges are added after it.
    registry = new MeterRegistryHolder("replication.changelog.connected-changelogs", parent)
        .hierarchicalNamePrefix(
            String.format("replication.changelog.%s.connected-changelogs.%s", getBaseDN(),
                this.peerReplicationServerId))
        .tag("domain-name", getBaseDN().toString())
        .tag("changelog-id", this.peerReplicationServerId.toString());
    super.bindTo(parent);
    registry.monitoringGauge("changelog-hostport", () -> changelogEndpoint);
    registry.monitoringGauge("connected-to-server-hostport", replicationServer::getChangelogEndpoint);
  }

  @Override
  public String toString()
  {
    // Gives "RS unknown/-" before both the peer id and the domain are set.
    final String peerRSId = this.peerReplicationServerId.isNullReplicationServerId()
        ? "unknown"
        : this.peerReplicationServerId.toString();
    return replicationServerDomain != null
        ? String.format("RS %s/%s", peerRSId, replicationServerDomain.getBaseDN())
        : String.format("RS %s/-", peerRSId);
  }

  @Override
  ServerStatus getStatus() {
    // Always INVALID for a replication server peer.
    return ServerStatus.INVALID;
  }

  HostPort getChangelogEndpoint()
  {
    return changelogEndpoint;
  }

  @Override
  boolean isPeerServerAcceptingUpdateMessages(CSN updateMsgCsn) {
    final GenerationId localGenId = getReferenceGenId();
    final GenerationId remoteGenId = getPeerGenerationId();
    // Updates go to the peer only when both generation ids are the same. A warning is logged only
    // when there is a CSN and the peer has a generation id.
    if (localGenId.isSame(remoteGenId)) {
      return true;
    }
    if (updateMsgCsn != null && !remoteGenId.isNoGenerationId()) {
      ServerLoggers.SYNC_UPDATE_MSGS.warn(ServerMessages.WARN_IGNORING_UPDATE_TO_RS, getLocalReplicationServerId(),
          updateMsgCsn, getBaseDN(), peerReplicationServerId, getReadableRemoteAddress(), remoteGenId, localGenId);
    }
    return false;
  }

  @Override
  boolean isUpdateMsgFiltered(UpdateMsg updateMsg)
  {
    final CSN csn = updateMsg.getCSN();
    final GenerationId localGenId = getReferenceGenId();
    final GenerationId remoteGenId = getPeerGenerationId();
    // Any update from a peer with a different generation id is dropped.
    if (remoteGenId.isDifferent(localGenId)) {
      // Ignore this change
      ServerLoggers.SYNC_UPDATE_MSGS.error(ServerMessages.ERROR_IGNORING_UPDATE_FROM_RS,
          getLocalReplicationServerId(), csn,
          getBaseDN(), peerReplicationServerId,
          getReadableRemoteAddress(), remoteGenId, localGenId);
      return true;
    }
    else if (updateMsg instanceof ReplicaOfflineMsg
        && replicationServerDomain.isConnectedToReplica(csn.getReplicaId()))
    {
      /*
       * Ignore ReplicaOffline changes for replicas which connect to here.
       *
       * Note: messages will be forwarded for replicas which are not connected
       * to here.
       */
      return true;
    }
    return false;
  }

  @Override
  Pair<ServerState, ServerState> getPublisherOptimisedStartAndEndStates()
  {
    /*
     * Start from this peer's server state, with an empty end state
     */
    final ServerState startState = getServerState().duplicate();
    // The end state is a fresh empty state.
    final ServerState emptyEndState = new ServerState();

    return Pair.of(startState, emptyEndState);
  }

}
