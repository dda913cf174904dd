/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the start message of a replica to its replication server.
 */
package org.evdevex.server.replication.protocol;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicaId;
import org.evdevex.server.replication.common.ServerState;

/** Starts the handshake of a replica (a directory server) with a replication server, for one domain. */
public class ServerStartMsg extends StartMsg {
    private final ReplicaId replicaId;
    private final HostPort adminEndpoint;
    private final long heartbeatInterval;

    public ServerStartMsg(ReplicaId replicaId, HostPort adminEndpoint, Dn baseDN, ServerState serverState,
            GenerationId generationId, boolean sslEncryption, GroupId groupId, long heartbeatInterval) {
        super(baseDN, serverState, generationId, sslEncryption, groupId);
        this.replicaId = replicaId;
        this.adminEndpoint = adminEndpoint;
        this.heartbeatInterval = heartbeatInterval;
    }

    public ReplicaId getReplicaId() {
        return replicaId;
    }

    public HostPort getAdminEndpoint() {
        return adminEndpoint;
    }

    /** Returns the interval in milliseconds at which the replica expects heartbeats. */
    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }
}
