/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the base of the messages that replication servers and replicas exchange.
 */
package org.evdevex.server.replication.protocol;

import java.io.Serializable;

/** A message of the replication protocol. */
public abstract class ReplicationMsg implements Serializable {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
