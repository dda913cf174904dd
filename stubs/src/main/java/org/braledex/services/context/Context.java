/*
 * Stand-in for the maker's services library (org.braledex.services.context), which cannot be had: a
 * context of a request, the last of a chain of contexts each of which knows its parent.
 */
package org.braledex.services.context;

/** A context in a chain of contexts. */
public interface Context {
    /** Returns the parent context, or null for the root. */
    Context getParent();

    /**
     * Returns the first context of the type in the chain that starts with this one.
     *
     * @throws IllegalArgumentException if the chain holds none
     */
    default <T extends Context> T asContext(Class<T> type) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (type.isInstance(context)) {
                return type.cast(context);
            }
        }
        throw new IllegalArgumentException("No context of type " + type.getName());
    }

    /** Returns whether the chain that starts with this context holds one of the type. */
    default boolean containsContext(Class<? extends Context> type) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (type.isInstance(context)) {
                return true;
            }
        }
        return false;
    }
}
