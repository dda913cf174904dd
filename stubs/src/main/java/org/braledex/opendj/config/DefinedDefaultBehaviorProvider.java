/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: a property that has default values when it has no value.
 */
package org.braledex.opendj.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A property whose default values are given. */
public final class DefinedDefaultBehaviorProvider<T> extends DefaultBehaviorProvider<T> {
    private final List<String> values;

    public DefinedDefaultBehaviorProvider(final String... values) {
        this.values = Arrays.asList(values);
    }

    /** Returns the default values, as the configuration file writes them. */
    public Collection<String> getDefaultValues() {
        return values;
    }
}
