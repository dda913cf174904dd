/*
 * Stand-in for the maker's configuration library (org.braledex.config.resolvers), which cannot be
 * had: a source of property values.
 */
package org.braledex.config.resolvers;

import java.util.Optional;

/** A source of property values. */
@FunctionalInterface
public interface PropertyResolver {
    /**
     * Returns the value of a property, if this source has it.
     *
     * @param name the property name
     * @param sensitive whether the value is a secret
     * @return the value, or empty
     */
    Optional<String> resolve(String name, boolean sensitive);
}
