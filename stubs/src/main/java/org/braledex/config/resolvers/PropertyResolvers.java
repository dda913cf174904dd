/*
 * Stand-in for the maker's configuration library (org.braledex.config.resolvers), which cannot be
 * had: the property sources of the process.
 */
package org.braledex.config.resolvers;

import java.util.Optional;

/** The property sources of the process. */
public final class PropertyResolvers {
    private PropertyResolvers() {
    }

    /** Returns the system properties. */
    public static PropertyResolver systemPropertyResolver() {
        return (name, sensitive) -> Optional.ofNullable(System.getProperty(name));
    }

    /** Returns the environment variables. */
    public static PropertyResolver environmentVariablePropertyResolver() {
        return (name, sensitive) -> Optional.ofNullable(System.getenv(name));
    }
}
