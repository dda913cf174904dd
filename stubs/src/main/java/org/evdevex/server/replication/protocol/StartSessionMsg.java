/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the message that ends a replica's handshake.
 */
package org.evdevex.server.replication.protocol;

import java.util.Set;

import org.evdevex.server.replication.common.ServerStatus;

/** Ends a replica's handshake: its status, its referral URLs and what its external changelog includes. */
public class StartSessionMsg extends ReplicationMsg {
    private final ServerStatus status;
    private final Set<String> referralsURLs;
    private final Set<String> eclIncludes;
    private final Set<String> eclIncludesForDeletes;

    public StartSessionMsg(ServerStatus status, Set<String> referralsURLs, Set<String> eclIncludes,
            Set<String> eclIncludesForDeletes) {
        this.status = status;
        this.referralsURLs = referralsURLs;
        this.eclIncludes = eclIncludes;
        this.eclIncludesForDeletes = eclIncludesForDeletes;
    }

    public ServerStatus getStatus() {
        return status;
    }

    public Set<String> getReferralsURLs() {
        return referralsURLs;
    }

    public Set<String> getEclIncludes() {
        return eclIncludes;
    }

    public Set<String> getEclIncludesForDeletes() {
        return eclIncludesForDeletes;
    }
}
