/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the start message of a replication server to another one.
 */
package org.evdevex.server.replication.protocol;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.common.ServerState;

/** Starts the handshake of a replication server with another one, for one domain. */
public class ReplServerStartMsg extends StartMsg {
    private final ReplicationServerId serverId;
    private final HostPort changelogEndpoint;

    public ReplServerStartMsg(ReplicationServerId serverId, HostPort changelogEndpoint, Dn baseDN,
            ServerState serverState, GenerationId generationId, boolean sslEncryption, GroupId groupId) {
        super(baseDN, serverState, generationId, sslEncryption, groupId);
        this.serverId = serverId;
        this.changelogEndpoint = changelogEndpoint;
    }

    public ReplicationServerId getServerId() {
        return serverId;
    }

    public HostPort getChangelogEndpoint() {
        return changelogEndpoint;
    }
}
