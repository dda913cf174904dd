/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the message that ends a session or a handshake.
 */
package org.evdevex.server.replication.protocol;

/** Ends a session, or a handshake, or (with a reason to keep it open) tells the peer of its state. */
public class StopMsg extends ReplicationMsg {
    /** Why the session stops. */
    public enum StopReason {
        /** The session ends. */
        CLOSE,
        /** The session stays open: the replica is told it is too late. */
        KEEP_OPEN_NOTIFY_DS_IS_TOO_LATE
    }

    private final StopReason reason;

    public StopMsg() {
        this(StopReason.CLOSE);
    }

    public StopMsg(StopReason reason) {
        this.reason = reason;
    }
}
