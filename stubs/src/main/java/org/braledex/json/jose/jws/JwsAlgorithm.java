/*
 * Stand-in for the maker's JSON library (org.braledex.json.jose.jws), which cannot be had: the
 * algorithms that sign a JSON web token.
 */
package org.braledex.json.jose.jws;

import java.util.Locale;

/** A signing algorithm of JSON web tokens, with its message digest. */
public enum JwsAlgorithm {
    HS256("SHA-256"), HS384("SHA-384"), HS512("SHA-512"),
    RS256("SHA-256"), RS384("SHA-384"), RS512("SHA-512"),
    ES256("SHA-256"), ES384("SHA-384"), ES512("SHA-512");

    private final String mdAlgorithm;

    JwsAlgorithm(String mdAlgorithm) {
        this.mdAlgorithm = mdAlgorithm;
    }

    /**
     * Returns the algorithm of the name, for example "HS256".
     *
     * @throws IllegalArgumentException if there is none
     */
    public static JwsAlgorithm parseAlgorithm(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }

    /** Returns the name of the message digest the algorithm uses. */
    public String getMdAlgorithm() {
        return mdAlgorithm;
    }
}
