/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: the protocol versions.
 */
package org.evdevex.server.replication.protocol;

/** The versions of the replication protocol. */
public final class ProtocolVersion {
    private static final short LATEST_VERSION = 10;

    private ProtocolVersion() {
    }

    public static short getLatestVersion() {
        return LATEST_VERSION;
    }

    /** Returns the version two servers speak when the peer speaks the given one: the older of the two. */
    public static short getCompatibleVersion(short peerVersion) {
        return (short) Math.min(peerVersion, LATEST_VERSION);
    }
}
