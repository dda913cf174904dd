/*
 * Stand-in for the directory server's crypto manager interface (org.evdevex.server.types), a part of
 * the host that is not in this project: the TLS settings that the server's outgoing connections use.
 */
package org.evdevex.server.types;

import java.util.SortedSet;

/** The crypto manager, as components see it. */
public interface CryptoManager {
    /** Returns the cipher suites to enable, none for the JVM's defaults. */
    SortedSet<String> getSslCipherSuites();

    /** Returns the TLS protocols to enable, none for the JVM's defaults. */
    SortedSet<String> getSslProtocols();

    /** Returns the secret that the servers of the deployment share to derive keys from. */
    byte[] getDeploymentPepper();
}
