/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: a session between two servers. The host's session
 * runs over a socket; this one is one end of an in-memory pair, each end reading what the other
 * publishes.
 */
package org.evdevex.server.replication.protocol;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One end of a session between two servers. */
public final class Session {
    private static final Object CLOSED = new Object();
    private static final long RECEIVE_TIMEOUT_SECONDS = 30;

    private final BlockingQueue<Object> in;
    private final String remoteAddress;
    private Session peer;
    private volatile boolean closed;
    private volatile boolean encrypted = true;
    private volatile boolean handshakeComplete;
    private volatile short protocolVersion = ProtocolVersion.getLatestVersion();

    private Session(String remoteAddress) {
        this.in = new LinkedBlockingQueue<>();
        this.remoteAddress = remoteAddress;
    }

    /** Returns the two ends of a new session between the servers at the two addresses. */
    public static Session[] newPair(String addressA, String addressB) {
        final Session a = new Session(addressB);
        final Session b = new Session(addressA);
        a.peer = b;
        b.peer = a;
        return new Session[] { a, b };
    }

    /**
     * Sends the message to the other end.
     *
     * @throws IOException if the session is closed
     */
    public void publish(ReplicationMsg msg) throws IOException {
        if (closed) {
            throw new IOException("The session with " + remoteAddress + " is closed");
        }
        peer.in.add(msg);
    }

    /**
     * Returns the next message from the other end, waiting for it.
     *
     * @throws IOException if the session is closed or nothing comes in time
     */
    public ReplicationMsg receive() throws IOException {
        try {
            final Object msg = in.poll(RECEIVE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (msg == null || msg == CLOSED) {
                throw new IOException(msg == null ? "Nothing received from " + remoteAddress
                        : "The session with " + remoteAddress + " is closed");
            }
            return (ReplicationMsg) msg;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Closes both ends; a reader waiting at either end fails. */
    public void close() {
        for (Session end : new Session[] { this, peer }) {
            if (!end.closed) {
                end.closed = true;
                end.in.add(CLOSED);
            }
        }
    }

    public void stopEncryption() {
        encrypted = false;
    }

    public void setHandshakeComplete() {
        handshakeComplete = true;
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(short protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getReadableRemoteAddress() {
        return remoteAddress;
    }
}
