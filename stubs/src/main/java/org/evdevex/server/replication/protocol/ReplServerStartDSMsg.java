/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the answer of a replication server to a replica's start message.
 */
package org.evdevex.server.replication.protocol;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.common.ServerState;

/** Answers a replica's start message: the replication server, its weight and how many replicas it serves. */
public class ReplServerStartDSMsg extends ReplServerStartMsg {
    private final int weight;
    private final int connectedDSNumber;

    public ReplServerStartDSMsg(ReplicationServerId serverId, HostPort changelogEndpoint, Dn baseDN,
            ServerState serverState, GenerationId generationId, boolean sslEncryption, GroupId groupId, int weight,
            int connectedDSNumber) {
        super(serverId, changelogEndpoint, baseDN, serverState, generationId, sslEncryption, groupId);
        this.weight = weight;
        this.connectedDSNumber = connectedDSNumber;
    }

    public int getWeight() {
        return weight;
    }
}
