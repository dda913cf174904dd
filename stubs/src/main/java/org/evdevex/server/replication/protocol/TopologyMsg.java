/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the topology as a replication server knows it.
 */
package org.evdevex.server.replication.protocol;

import java.util.List;

import org.evdevex.server.replication.common.DSInfo;
import org.evdevex.server.replication.common.RSInfo;

/** The replicas and replication servers of a domain; the first replication server is the sender. */
public class TopologyMsg extends ReplicationMsg {
    private final List<DSInfo> replicaInfos;
    private final List<RSInfo> rsInfos;

    public TopologyMsg(List<DSInfo> replicaInfos, List<RSInfo> rsInfos) {
        this.replicaInfos = List.copyOf(replicaInfos);
        this.rsInfos = List.copyOf(rsInfos);
    }

    public List<DSInfo> getReplicaInfos() {
        return replicaInfos;
    }

    public List<RSInfo> getRsInfos() {
        return rsInfos;
    }

    @Override
    public String toString() {
        return "TopologyMsg(replicas=" + replicaInfos + ", replication servers=" + rsInfos + ")";
    }
}
