/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which cannot be had: a key to
 * sign with and the key to verify with.
 */
package org.braledex.secrets;

import java.security.Key;

/** A secret: the key that signs (a secret or private key) and the key that verifies. */
public class Secret {
    private final Key signingKey;
    private final Key verificationKey;

    Secret(Key signingKey, Key verificationKey) {
        this.signingKey = signingKey;
        this.verificationKey = verificationKey;
    }

    public Key getSigningKey() {
        return signingKey;
    }

    public Key getVerificationKey() {
        return verificationKey;
    }
}
