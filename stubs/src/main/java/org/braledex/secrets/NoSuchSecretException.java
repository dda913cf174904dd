/*
 * Stand-in for the maker's secrets library (org.braledex.secrets), which cannot be had: no secret
 * is there for a use.
 */
package org.braledex.secrets;

/** No secret could be had. */
public final class NoSuchSecretException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String secretId;

    public NoSuchSecretException(String secretId) {
        super("No secret for " + secretId);
        this.secretId = secretId;
    }

    public String getSecretId() {
        return secretId;
    }
}
