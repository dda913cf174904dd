/*
 * Stand-in for the maker's services library (org.braledex.services.context), which cannot be had:
 * a chain of contexts, each holding what one layer knows of a request.
 */
package org.braledex.services.context;

/** A context of a request; it and its parents form a chain, looked up by type. */
public interface Context {
    /** Returns the context this one was made in, or null for the root. */
    Context getParent();

    /** Returns whether this context or one of its parents is of the type. */
    default boolean containsContext(Class<?> type) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (type.isInstance(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the nearest context of the type in this chain.
     *
     * @throws IllegalArgumentException if there is none
     */
    default <T> T asContext(Class<T> type) {
        for (Context context = this; context != null; context = context.getParent()) {
            if (type.isInstance(context)) {
                return type.cast(context);
            }
        }
        throw new IllegalArgumentException("No context of type " + type.getName());
    }
}
