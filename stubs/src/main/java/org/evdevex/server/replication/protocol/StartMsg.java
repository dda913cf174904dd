/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: what every start message of the handshake carries.
 */
package org.evdevex.server.replication.protocol;

import com.braledex.opendj.discovery.GroupId;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ServerState;

/** The first message of a handshake: the sender's protocol version, domain, state, generation id and group. */
public abstract class StartMsg extends ReplicationMsg {
    private final short version = ProtocolVersion.getLatestVersion();
    private final Dn baseDN;
    private final ServerState serverState;
    private final GenerationId generationId;
    private final boolean sslEncryption;
    private final GroupId groupId;

    StartMsg(Dn baseDN, ServerState serverState, GenerationId generationId, boolean sslEncryption, GroupId groupId) {
        this.baseDN = baseDN;
        this.serverState = serverState;
        this.generationId = generationId;
        this.sslEncryption = sslEncryption;
        this.groupId = groupId;
    }

    public short getVersion() {
        return version;
    }

    public Dn getBaseDN() {
        return baseDN;
    }

    public ServerState getServerState() {
        return serverState;
    }

    public GenerationId getGenerationId() {
        return generationId;
    }

    /** Returns whether the sender wants the session to stay encrypted after the handshake. */
    public boolean getSSLEncryption() {
        return sslEncryption;
    }

    public GroupId getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        return String.format("%s(version=%s, baseDN=%s, generationId=%s, groupId=%s, state=%s)",
                getClass().getSimpleName(), version, baseDN, generationId, groupId, serverState);
    }
}
