/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: a session between two servers, either one end of
 * an in-memory pair, each end reading what the other publishes, or a TCP connection, over which the
 * messages go in Java serialization (unencrypted).
 */
package org.evdevex.server.replication.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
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
    private Socket socket;
    private ObjectOutputStream out;
    private Runnable onClose;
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
     * Returns a session over the connected socket; a thread of its own reads what the other end
     * writes, and the session closes when the connection ends.
     */
    public static Session open(Socket socket) throws IOException {
        final Session session = new Session(socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
        session.socket = socket;
        session.out = new ObjectOutputStream(socket.getOutputStream());
        session.out.flush();
        final Thread reader = new Thread(() -> {
            try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                while (true) {
                    session.in.add(in.readObject());
                }
            } catch (IOException | ClassNotFoundException e) {
                session.close();
            }
        }, "Replication session with " + session.remoteAddress);
        reader.setDaemon(true);
        reader.start();
        return session;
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
        if (out == null) {
            peer.in.add(msg);
            return;
        }
        synchronized (out) {
            out.writeObject(msg);
            out.reset();
            out.flush();
        }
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

    /** Closes both ends, or the connection; a reader waiting at either end fails. */
    public void close() {
        for (Session end : peer != null ? new Session[] { this, peer } : new Session[] { this }) {
            final boolean wasOpen;
            synchronized (end) {
                wasOpen = !end.closed;
                end.closed = true;
            }
            if (wasOpen) {
                end.in.add(CLOSED);
                if (end.onClose != null) {
                    end.onClose.run();
                }
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // The connection is gone either way.
            }
        }
    }

    /** Runs the action when this end closes, at once if it is closed. */
    public void whenClosed(Runnable action) {
        synchronized (this) {
            if (!closed) {
                onClose = action;
                return;
            }
        }
        action.run();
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
