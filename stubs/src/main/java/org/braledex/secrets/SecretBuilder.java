/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which cannot be had: making a
 * secret from its keys.
 */
package org.braledex.secrets;

import java.security.Key;
import java.security.PublicKey;
import java.time.Clock;

/** Builds a secret; without a public key the secret key verifies too. */
public final class SecretBuilder {
    private Key secretKey;
    private PublicKey publicKey;

    public SecretBuilder secretKey(Key key) {
        this.secretKey = key;
        return this;
    }

    public SecretBuilder publicKey(PublicKey key) {
        this.publicKey = key;
        return this;
    }

    /** The secrets of this stand-in do not expire: the clock is not read. */
    public SecretBuilder clock(Clock clock) {
        return this;
    }

    /**
     * Returns the secret for the purpose.
     *
     * @throws NoSuchSecretException if the keys the purpose needs are missing
     */
    @SuppressWarnings("unchecked")
    public <S extends Secret> S build(Purpose<S> purpose) throws NoSuchSecretException {
        Key verificationKey = publicKey != null ? publicKey : secretKey;
        if (purpose == Purpose.SIGN ? secretKey == null : verificationKey == null) {
            throw new NoSuchSecretException(purpose.toString());
        }
        return (S) new Secret(secretKey, verificationKey);
    }
}
