package org.evdevex.server.replication.server;

import static java.lang.Math.max;
import static org.evdevex.messages.ServerMessages.*;
import static org.evdevex.server.config.ConfigConstants.DN_MONITOR_CHANGELOG;
import static org.evdevex.server.core.TimeThread.getTime;
import static org.evdevex.server.loggers.ServerLoggers.SYNC_CONNECTIONS;
import static org.evdevex.server.loggers.ServerLoggers.SYNC_STATE;
import static org.evdevex.server.loggers.ServerLoggers.SYNC_UPDATE_MSGS;

import com.braledex.opendj.util.HostPort;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.util.Pair;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.replication.common.CSN;
import org.evdevex.server.replication.common.DSInfo;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicaId;
import org.evdevex.server.replication.common.ServerId;
import org.evdevex.server.replication.common.ServerState;
import org.evdevex.server.replication.common.ServerStatus;
import org.evdevex.server.replication.protocol.ChangeStatusMsg;
import org.evdevex.server.replication.protocol.ProtocolVersion;
import org.evdevex.server.replication.protocol.ReplServerStartDSMsg;
import org.evdevex.server.replication.protocol.ReplicaOfflineMsg;
import org.evdevex.server.replication.protocol.ReplicationMsg;
import org.evdevex.server.replication.protocol.ServerStartMsg;
import org.evdevex.server.replication.protocol.Session;
import org.evdevex.server.replication.protocol.StartMsg;
import org.evdevex.server.replication.protocol.StartSessionMsg;
import org.evdevex.server.replication.protocol.StopMsg;
import org.evdevex.server.replication.protocol.TopologyMsg;
import org.evdevex.server.replication.protocol.UpdateMsg;

/**
 * This class exposes a peer replica as seen by a given replica's replication server:
 * - receives and sends messages with it
 */
final class PeerReplica extends PeerServer {

  /** The replicaId for this replica server. */
  private ReplicaId replicaId = ReplicaId.nullReplicaId();
  /** The status for the remote server. */
  private ServerStatus status = ServerStatus.INVALID;
  /** The admin endpoint of this remote server, used for monitoring purpose. */
  private HostPort adminEndpoint;

  /**
   * The list of referrals URLs for the peer LDAP servers.
   * <p>
   * This field is only used when monitoring information are requested.
   */
  private Set<String> refUrls = Collections.emptySet();

  /**
   * The list of base DNs this peer DS should include in its ECL generation.
   * <p>
   * This field is only used when monitoring information are requested.
   */
  private Set<String> eclIncludes = Collections.emptySet();

  /**
   * The list of base DNs this peer DS should include in its ECL generation for delete messages.
   * <p>
   * This field is only used when monitoring information are requested.
   */
  private Set<String> eclIncludesForDeletes = Collections.emptySet();

  /**
   * Builds an instance for a peer replica.
   *
   * @param session           the Session to the peer replica
   * @param replicationServer the local replication server
   */
  PeerReplica(Session session, ReplicationServer replicationServer) {
    super(session, replicationServer);
  }

  @Override
  ReplicaId getPeerServerId() {
    return replicaId;
  }

  /**
   * Requests a status change from peer replica for the given peer replica generation id.
   *
   * @param newGenId the generation id to use for computing the new status of the peer replica
   * @throws IOException if an error occurred during publishing
   */
  void requestStatusChangeForResetGenId(GenerationId newGenId) throws IOException {
    // Matching generation ids need no status request. The only case that needs action is a peer
    // still in BAD_DATA.
    if (newGenId.isSame(peerGenerationId)) {
      if (status == ServerStatus.BAD_DATA) {
        // The generation ids match again while the peer replica is in bad data status:
        // force the peer replica to disconnect so that it reconnects
        if (SYNC_STATE.isDebugEnabled()) {
          SYNC_STATE.debug("RS(%s) closing connection to peer %s"
              + " to force reconnection as new local generationId and remote one match, and DS is in bad data status: %s",
              getLocalReplicationServerId(), this, newGenId);
        }
        try {
          // A failed publish is ignored. The status is set to NOT_CONNECTED directly, without the
          // transition check in setNewStatusHandleInvalid.
          session.publish(new StopMsg());
        } catch (IOException ignore) {
          // we are closing it anyway
        }
        status = ServerStatus.NOT_CONNECTED;
      } else if (SYNC_STATE.isDebugEnabled()) {
        SYNC_STATE.debug("RS(%s) : peer %s has already generation id=%s so no ChangeStatusMsg sent to it",
            getLocalReplicationServerId(), this, newGenId);
      }
    } else if (status == ServerStatus.FULL_UPDATE) {
      // We changed generationId while doing a total update.
      // We log a note and wait for it to reconnect
      SYNC_STATE.note(NOTE_BAD_DATA_IN_FULL_UPDATE,
          peerGenerationId, newGenId, replicaId);
    } else {
      ServerStatus newStatus = ServerStatus.BAD_DATA;
      // The request is sent only if the local status actually changed to BAD_DATA.
      if (setNewStatusHandleInvalid(newStatus)) {
        if (SYNC_STATE.isDebugEnabled()) {
          SYNC_STATE.debug("RS(%s)"
              + " sending change status for reset of generationID to peer %s, new status is <%s>",
              getLocalReplicationServerId(), this, newStatus);
        }
        session.publish(ChangeStatusMsg.requestThatDsChangesStatusTo(newStatus));
      }
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * The DN is of the form:
   * <pre>
   * ds-mon-server-id=&lt;replica id&gt;,cn=connected replicas,ds-mon-domain-name=&lt;base DN&gt;,&lt;changelog monitor DN&gt;
   * </pre>
   */
  @Override
  protected Dn computeMonitorInstanceDn() {
    return DN_MONITOR_CHANGELOG
        .child("ds-mon-domain-name", getBaseDN())
        .child("cn", "connected replicas")
        .child("ds-mon-server-id", replicaId);
  }

  @Override
  public void bindTo(MeterRegistry parent) {
    registry = new MeterRegistryHolder("replication.changelog.connected-replicas", parent)
        .hierarchicalNamePrefix(String.format("replication.changelog.%s.connected-replicas.%s", getBaseDN(), replicaId))
        .tag("domain-name", getBaseDN().toString())
        .tag("server-id", replicaId.toString());

    super.bindTo(parent);
    // The gauges take suppliers, so they report the admin endpoint and changelog endpoint current
    // at collection time.
    registry.monitoringGauge("admin-hostport", () -> adminEndpoint);
    registry.monitoringGauge("connected-to-server-hostport", replicationServer::getChangelogEndpoint);
  }

  @Override
  protected void addMonitorObjectClassNames(Attribute objectClassAttribute) {
    objectClassAttribute.add("ds-monitor-connected-replica");
  }

  @Override
  ServerStatus getStatus() {
    return status;
  }

  /**
   * Sets a new status, refusing the INVALID status and transitions that are not allowed
   * from the current status.
   *
   * @param newStatus The new status value.
   * @return true if the status was changed, false if the new status is INVALID or the transition is not allowed
   */
  boolean setNewStatusHandleInvalid(ServerStatus newStatus) {
    // INVALID is rejected before the transition rules are consulted.
    if (newStatus == ServerStatus.INVALID) {
      SYNC_STATE.error(ERR_RS_INVALID_NEW_STATUS, newStatus, getBaseDN(), replicaId);
      return false;
    }
    if (!status.isTransitionAllowedTo(newStatus)) {
      SYNC_STATE.error(ERR_RS_CANNOT_CHANGE_STATUS, getBaseDN(), replicaId, status, newStatus);
      return false;
    }
    status = newStatus;
    return true;
  }

  /**
   * Processes the Start Msg received from a replica into this peer replicationServer.
   *
   * @param serverStartMsg The received ServerStart message.
   * @throws LdapException When an exception happen.
   */
  void processStartFromRemote(ServerStartMsg serverStartMsg) throws LdapException {
    // The protocol version is negotiated before any other field of the start message is used.
    session.setProtocolVersion(ProtocolVersion.getCompatibleVersion(serverStartMsg.getVersion()));
    replicaId = serverStartMsg.getReplicaId();
    adminEndpoint = serverStartMsg.getAdminEndpoint();
    peerGroupId = serverStartMsg.getGroupId();
    // The peer's advertised heartbeat interval is divided by three, e.g. 30000 becomes 10000.
    peerHeartbeatInterval = serverStartMsg.getHeartbeatInterval() / 3;

    if (setDomain(serverStartMsg.getBaseDN())) {
      replicationServer.waitForNewConnectionAttemptToAnotherRS();
    }

    setInitialServerState(serverStartMsg.getServerState());

    SYNC_CONNECTIONS.debug("RS(%s) for peer %s: received remote start msg state=[%s]",
        getLocalReplicationServerId(), this, getServerState());
  }

  void startFromRemoteDS(ServerStartMsg inServerStartMsg) {
    SYNC_CONNECTIONS.debug("RS(%s) start from peer %s", getLocalReplicationServerId(), this);
    StartContext startContext = new StartContext();
    try {
      processStartFromRemote(inServerStartMsg);

      GenerationId receivedPeerGenerationId = inServerStartMsg.getGenerationId();

      // If the remote server id is already connected, wait a bit so that the
      // other server has the time to close its current connection.
      if (replicationServerDomain.getConnectedDSs().containsKey(inServerStartMsg.getReplicaId())) {
        try {
          Thread.sleep(100);
        } catch (Exception ignored) {
          return;
        }
      }

      lockDomainNoTimeout();
      startContext.setGenerationIds(replicationServerDomain.getGenerationId());

      // For protocol versions below 10 the duplicate-connection check happens here, before our
      // start message is sent. Later versions are checked after the extended handshake.
      if (shuttingDown() || isAlreadyConnectedToReplicaWithProtocolForNumericOnlyServerIds()) {
        return;
      }

      try {
        // Now we can send our start message
        StartMsg outStartMsg = createStartMsg(startContext);
        send(outStartMsg);
        logStartHandshakeRCVandSND(inServerStartMsg, outStartMsg);

        ServerId<?> serverId = performExtendedHandshake();
        // The handshake must identify a replica. Any other kind of server id abandons the start.
        if (!(serverId instanceof ReplicaId)) {
          logIfNotShuttingDown(SYNC_CONNECTIONS::error, ERR_REPLICATION_PROTOCOL_UNEXPECTED_DS.get(
              getLocalReplicationServerId(), serverId));
          return;
        }
        // The id returned by the extended handshake replaces the one from the start message. That
        // is why the duplicate check follows this assignment.
        replicaId = (ReplicaId) serverId;
        if (replicationServerDomain.isAlreadyConnectedToDS(this)) {
          return;
        }
        SYNC_CONNECTIONS.debug("For peer %s,"
                + " after extended handshake, peer[generationID=%s groupId=%s] state=%s",
            this, peerGenerationId, peerGroupId, getServerState());

        // Keep encryption only if the peer replica asked for it
        if (!inServerStartMsg.getSSLEncryption()) {
          session.stopEncryption();
        }

        // Wait for the peer replica's Start Session Msg
        StartSessionMsg inStartSessionMsg = waitAndProcessStartSessionMsgFromRemoteDS(startContext, receivedPeerGenerationId);
        if (inStartSessionMsg == null) {
          return;
        }
        // A peer that is too late still completes the handshake and is registered. It is told with
        // a keep-open StopMsg, and its TOO_LATE status then filters updates both ways.
        if (replicationServerDomain.isPeerReplicaTooLate(replicaId, getServerState())) {
          send(new StopMsg(StopMsg.StopReason.KEEP_OPEN_NOTIFY_DS_IS_TOO_LATE));
          status = ServerStatus.TOO_LATE;
        }

        // Everything looks fine, the session handshake can be completed
        // Send the topology message to peer replica
        TopologyMsg outTopologyMsg = replicationServerDomain.createTopologyMsgForDS(replicaId);
        send(outTopologyMsg);
        SYNC_CONNECTIONS.debug("For peer %s session handshake received: <%s> and replied: <%s>",
            this, inStartSessionMsg, outTopologyMsg);
      } catch (IOException e) {
        logIfNotShuttingDown(SYNC_CONNECTIONS::warn, WARN_DS_DISCONNECTED_DURING_HANDSHAKE.get(
            inServerStartMsg.getReplicaId(), getLocalReplicationServerId(), e));
        return;
      } catch (Exception ex) {
        SYNC_CONNECTIONS.debug("RS(%s) exception occurred during handshake with peer %s before registering, ignore it: %s",
            getLocalReplicationServerId(), this, ex);
        return;
      }

      // The peer is registered before the session is marked complete and before exchanges start.
      replicationServerDomain.register(this);
      session.setHandshakeComplete();

      SYNC_CONNECTIONS.info(INFO_REPLICATION_SERVER_CONNECTION_FROM_DS,
          getLocalReplicationServerId(), getPeerServerId(), replicationServerDomain.getBaseDN(), getReadableRemoteAddress());

      startExchangingWithPeer();
      // Set last, so every earlier return or exception leaves the context unfinished for the check
      // in the finally block.
      startContext.completed = true;
    } catch (LdapException e) {
      logIfNotShuttingDown(SYNC_CONNECTIONS::error,
          ERR_DS_DURING_HANDSHAKE.get(inServerStartMsg.getReplicaId(), getLocalReplicationServerId(), e));
    } catch (Exception e) {
      SYNC_CONNECTIONS.debug("RS(%s) exception occurred during handshake with peer %s, ignore it: %s",
          getLocalReplicationServerId(), this, e);
    } finally {
      // On an aborted start the session is closed and the domain's previous generation id is
      // restored. The domain lock is released on every path.
      if (startContext.aborted()) {
        session.close();
        revertToPreviousGenerationId(startContext.previousGenerationId);
      }
      releaseDomainLock();
    }
  }

  private boolean isAlreadyConnectedToReplicaWithProtocolForNumericOnlyServerIds() {
    return session.getProtocolVersion() < 10
        && replicationServerDomain.isAlreadyConnectedToDS(this);
  }

  private StartMsg createStartMsg(StartContext startContext) {
    ReplicationServer rs = this.replicationServer;
    return new ReplServerStartDSMsg(rs.getServerId(), rs.getChangelogEndpoint(),
        getBaseDN(), replicationServerDomain.getLatestServerState(), startContext.localGenerationId,
        sslEncryption, rs.getGroupId(), rs.getWeight(), replicationServerDomain.getConnectedDSs().size());
  }

  DSInfo toDSInfo() {
    // The topology may hold no entry for this replica. Then the single admin endpoint from the
    // start message and an empty LDAP endpoint map are used.
    DSInfo dsInfo = serverContext.getTopology().toDSInfoOrNull(replicaId);
    return new DSInfo(
        replicaId,
        adminEndpoint,
        getLocalReplicationServerId(),
        peerGenerationId,
        status,
        peerGroupId,
        peerProcessId,
        refUrls,
        eclIncludes,
        eclIncludesForDeletes,
        getProtocolVersion(),
        dsInfo != null && !dsInfo.adminEndpoints().isEmpty() ? dsInfo.adminEndpoints() : Set.of(adminEndpoint),
        dsInfo != null ? dsInfo.ldapEndpoints() : Collections.emptyMap());
  }

  @Override
  public String toString() {
    // Before a start message is processed the replica id is the null id, shown as "unknown".
    String peerReplicaId = replicaId.isNullReplicaId() ? "unknown" : replicaId.toString();
    return replicationServerDomain != null
        ? String.format("DS %s/%s", peerReplicaId, replicationServerDomain.getBaseDN())
        : String.format("DS %s/-", peerReplicaId);
  }

  /** Receives the StartSessionMsg from the peer replica and processes it. */
  private StartSessionMsg waitAndProcessStartSessionMsgFromRemoteDS(StartContext startContext,
      GenerationId receivedPeerGenerationId) throws Exception {
    ReplicationMsg msg = session.receive();

    // A stop or any other unexpected message returns null, which makes the caller abandon the
    // start.
    if (msg instanceof StopMsg) {
      SYNC_CONNECTIONS.debug("For peer %s: session handshake received a stop message", this);
      return null;
    } else if (!(msg instanceof StartSessionMsg)) {
      logIfNotShuttingDown(SYNC_CONNECTIONS::error, PeerReplicationServer.badMessageTypeForReplicationProtocol(msg, StartSessionMsg.class));
      return null;
    }
    StartSessionMsg startSessionMsg = (StartSessionMsg) msg;

    status = startSessionMsg.getStatus();
    // A peer announcing DEGRADED is recorded as NORMAL, so only the adjusted value goes through
    // the initial status check below.
    if (status == ServerStatus.DEGRADED) {
      status = ServerStatus.NORMAL;
    }
    if (!status.isValidInitialStatus()) {
      // This is thrown inside the inner try of startFromRemoteDS, so the generic handler there
      // catches it and only logs it at debug level.
      throw LdapException.newLdapException(ResultCode.OTHER, ERR_RS_INVALID_INIT_STATUS.get(status, getBaseDN(), replicaId));
    }

    refUrls = startSessionMsg.getReferralsURLs();
    eclIncludes = startSessionMsg.getEclIncludes();
    eclIncludesForDeletes = startSessionMsg.getEclIncludesForDeletes();

    // The generation id from the ServerStartMsg is only adopted once a valid StartSessionMsg has
    // arrived, and before checkAndSetPreviousGenerationId runs.
    peerGenerationId = receivedPeerGenerationId;

    checkAndSetPreviousGenerationId(startContext, WARN_BAD_GENERATION_ID_FROM_DS);
    return startSessionMsg;
  }

  @Override
  boolean isPeerServerAcceptingUpdateMessages(CSN updateMsgCsn) {
    // Only BAD_DATA, TOO_LATE and FULL_UPDATE stop updates going to the peer. Every other status
    // forwards them.
    switch (status) {
    case BAD_DATA:
      logIgnoredUpdateBadData(updateMsgCsn, false);
      return false;
    case TOO_LATE:
      logIgnoredUpdate(updateMsgCsn, WARN_IGNORING_UPDATE_TO_TOO_LATE_DS.get(
          getLocalReplicationServerId(), updateMsgCsn, getBaseDN(), replicaId, getReadableRemoteAddress()));
      return false;
    case FULL_UPDATE:
      logIgnoredUpdate(updateMsgCsn, WARN_IGNORING_UPDATE_TO_DS_FULLUP.get(
          getLocalReplicationServerId(), updateMsgCsn, getBaseDN(), replicaId, getReadableRemoteAddress()));
      return false;
    default:
      // Forward message
      return true;
    }
  }

  private void logIgnoredUpdate(CSN updateMsgCsn, LocalizableMessage msg) {
    // Nothing is logged for a null CSN, but the update is still refused.
    if (updateMsgCsn != null) {
      SYNC_UPDATE_MSGS.warn(msg);
    }
  }

  @Override
  boolean isUpdateMsgFiltered(UpdateMsg updateMsg) {
    // The status is read once, so the switch and the BAD_DATA test below see the same value.
    final ServerStatus dsStatus = status;
    switch (dsStatus) {
    case BAD_DATA:
    case TOO_LATE:
      // Even though the message is dropped, pending replica-offline notifications for this base DN
      // are cleared.
      if (updateMsg instanceof ReplicaOfflineMsg) {
        replicationServer.getShutdownSynchronizer().clearReplicaOfflineMsgNotifications(getBaseDN());
      }

      if (dsStatus == ServerStatus.BAD_DATA) {
        logIgnoredUpdateBadData(updateMsg.getCSN(), true);
      } else {
        SYNC_STATE.warn(WARN_IGNORING_UPDATE_FROM_TOO_LATE_DS,
            getLocalReplicationServerId(), updateMsg.getCSN(), getBaseDN(), replicaId, getReadableRemoteAddress());
      }
      return true;
    case FULL_UPDATE:
      SYNC_STATE.warn(WARN_IGNORING_UPDATE_FROM_DS_FULLUP,
          getLocalReplicationServerId(), updateMsg.getCSN(), getBaseDN(), replicaId, getReadableRemoteAddress());
      return true;
    default:
      // Do not filter it, forward message
      return false;
    }
  }

  private void logIgnoredUpdateBadData(CSN csn, boolean updateFromDs) {
    // A null CSN is not logged. The update is still refused or filtered by the caller's return
    // value.
    if (csn == null) {
      return;
    }

    final LocalizableMessageDescriptor.Arg7<Object, Object, Object, Object, Object, Object, Object> msg;
    // Equal generation ids while in BAD_DATA point to the fractional configuration, so a different
    // warning is chosen.
    if (peerGenerationId.equals(replicationServerDomain.getGenerationId())) {
      msg = updateFromDs ?
          WARN_IGNORING_UPDATE_FROM_DS_BAD_FRACTIONAL_CONFIG :
          WARN_IGNORING_UPDATE_TO_DS_BAD_FRACTIONAL_CONFIG;
    } else {
      msg = updateFromDs ?
          WARN_IGNORING_UPDATE_FROM_DS_BAD_DATA :
          WARN_IGNORING_UPDATE_TO_DS_BAD_DATA;
    }

    SYNC_UPDATE_MSGS.warn(msg,
        getLocalReplicationServerId(), csn, getBaseDN(), replicaId, getReadableRemoteAddress(),
        getPeerGenerationId(), getReferenceGenId());
  }

  @Override
  Pair<ServerState, ServerState> getPublisherOptimisedStartAndEndStates() {
    // This is a copy, so a caller changing the start state leaves this peer's server state
    // untouched.
    final ServerState startState = getServerState().duplicate();
    final CSN startCsn = startState.getCSN(replicaId);
    // A replica with no CSN in the state starts from time 0.
    final long startTime = startCsn != null ? startCsn.getTime() : 0;
    final long endTime = max(getTime(), startTime);

    final ServerState endState = new ServerState();
    // The CSN uses the largest sequence number at endTime for this replica, so the end state
    // covers every change this replica made up to endTime. For example, a start CSN time of 5000
    // with a clock reading of 4000 gives endTime 5000, so the end never falls before the start.
    endState.update(new CSN(endTime, Integer.MAX_VALUE, replicaId));

    return Pair.of(startState, endState);
  }
}
