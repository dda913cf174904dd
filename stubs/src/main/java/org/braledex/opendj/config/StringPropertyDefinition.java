/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the definition of a property whose values are strings.
 */
package org.braledex.opendj.config;

/** The definition of a string property. */
public final class StringPropertyDefinition {
    private final String name;
    private final DefaultBehaviorProvider<String> defaultBehavior;

    public StringPropertyDefinition(final String name, final DefaultBehaviorProvider<String> defaultBehavior) {
        this.name = name;
        this.defaultBehavior = defaultBehavior;
    }

    public String getName() {
        return name;
    }

    public DefaultBehaviorProvider<String> getDefaultBehaviorProvider() {
        return defaultBehavior;
    }
}
