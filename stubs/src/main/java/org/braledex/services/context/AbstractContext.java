/*
 * Stand-in for the maker's services library (org.braledex.services.context), which cannot be had:
 * the base of contexts made within a parent.
 */
package org.braledex.services.context;

/** A context with a parent. */
public abstract class AbstractContext implements Context {
    private final Context parent;

    protected AbstractContext(Context parent) {
        this.parent = parent;
    }

    @Override
    public final Context getParent() {
        return parent;
    }
}
