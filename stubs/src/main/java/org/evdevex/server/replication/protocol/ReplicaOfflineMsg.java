/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the notice that a replica went offline.
 */
package org.evdevex.server.replication.protocol;

import org.evdevex.server.replication.common.CSN;

/** Tells that the replica of the CSN went offline at the CSN's time. */
public class ReplicaOfflineMsg extends UpdateMsg {
    public ReplicaOfflineMsg(CSN offlineCsn) {
        super(offlineCsn);
    }
}
