/*
 * Stand-in for the maker's configuration library (org.braledex.config.resolvers), which cannot be
 * had: a token that no property source resolves.
 */
package org.braledex.config.resolvers;

/** A token that no property source resolves. */
public final class SubstitutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public SubstitutionException(final String message) {
        super(message);
    }
}
