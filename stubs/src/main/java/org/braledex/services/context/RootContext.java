/*
 * Stand-in for the maker's services library (org.braledex.services.context), which cannot be had:
 * the context every chain starts from.
 */
package org.braledex.services.context;

/** The first context of a chain. */
public final class RootContext extends AbstractContext {
    public RootContext() {
        super(null);
    }
}
