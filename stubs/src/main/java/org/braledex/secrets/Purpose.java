/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which cannot be had: what a
 * secret is asked for.
 */
package org.braledex.secrets;

/** A use of secrets. */
public final class Purpose<S extends Secret> {
    /** Signing: the secret must hold a signing key. */
    public static final Purpose<Secret> SIGN = new Purpose<>("sign");
    /** Verifying: the secret must hold a verification key. */
    public static final Purpose<Secret> VERIFY = new Purpose<>("verify");
    private final String name;

    private Purpose(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
