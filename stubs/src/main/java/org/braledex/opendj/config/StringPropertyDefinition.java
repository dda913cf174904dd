/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the definition of a property whose values are strings.
 */
package org.braledex.opendj.config;

/** The definition of a string property. */
public final class StringPropertyDefinition {
    private final DefaultBehaviorProvider<String> defaultBehavior;

    public StringPropertyDefinition(final DefaultBehaviorProvider<String> defaultBehavior) {
        this.defaultBehavior = defaultBehavior;
    }

    public DefaultBehaviorProvider<String> getDefaultBehaviorProvider() {
        return defaultBehavior;
    }
}
