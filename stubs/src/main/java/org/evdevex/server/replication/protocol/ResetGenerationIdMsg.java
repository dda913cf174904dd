/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the order to take a new generation id.
 */
package org.evdevex.server.replication.protocol;

import org.evdevex.server.replication.common.GenerationId;

/** Tells the servers of a domain to take a new generation id. */
public class ResetGenerationIdMsg extends ReplicationMsg {
    private final GenerationId generationId;

    public ResetGenerationIdMsg(GenerationId generationId) {
        this.generationId = generationId;
    }

    public GenerationId getGenerationId() {
        return generationId;
    }

    @Override
    public String toString() {
        return "ResetGenerationIdMsg(" + generationId + ")";
    }
}
