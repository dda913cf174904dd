/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the request that a replica change its status.
 */
package org.evdevex.server.replication.protocol;

import org.evdevex.server.replication.common.ServerStatus;

/** Asks a replica to change its status. */
public class ChangeStatusMsg extends ReplicationMsg {
    private final ServerStatus requestedStatus;

    private ChangeStatusMsg(ServerStatus requestedStatus) {
        this.requestedStatus = requestedStatus;
    }

    public static ChangeStatusMsg requestThatDsChangesStatusTo(ServerStatus status) {
        return new ChangeStatusMsg(status);
    }
}
