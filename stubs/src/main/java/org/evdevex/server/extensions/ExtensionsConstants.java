/*
 * Stand-in for the directory server's extensions (org.evdevex.server.extensions), a part of the host
 * that is not in this project: the names of its extensions' kinds.
 */
package org.evdevex.server.extensions;

import java.util.Set;

/** Names of the server's extensions. */
public final class ExtensionsConstants {
    /** The password storage schemes from which the clear-text password can be had back. */
    public static final Set<String> REVERSIBLE_STORAGE_SCHEMES = Set.of("AES", "Base64", "Blowfish", "Clear", "RC4",
            "3DES");

    private ExtensionsConstants() {
    }
}
