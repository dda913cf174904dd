/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: a change to replay, named by its CSN.
 */
package org.evdevex.server.replication.protocol;

import org.evdevex.server.replication.common.CSN;

/** A change that a replica made and that the others replay. */
public class UpdateMsg extends ReplicationMsg {
    private final CSN csn;

    public UpdateMsg(CSN csn) {
        this.csn = csn;
    }

    public CSN getCSN() {
        return csn;
    }
}
