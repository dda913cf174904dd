/*
 * Stand-in for the maker's configuration library (org.braledex.config.resolvers), which cannot be
 * had: property sources asked in turn.
 */
package org.braledex.config.resolvers;

import java.util.List;
import java.util.Optional;

/** Asks its sources in turn; the first that has the property gives its value. */
public final class ChainedPropertyResolver implements PropertyResolver {
    private final List<PropertyResolver> resolvers;

    private ChainedPropertyResolver(final List<PropertyResolver> resolvers) {
        this.resolvers = resolvers;
    }

    public static ChainedPropertyResolver of(final PropertyResolver... resolvers) {
        return new ChainedPropertyResolver(List.of(resolvers));
    }

    @Override
    public Optional<String> resolve(final String name, final boolean sensitive) {
        for (final PropertyResolver resolver : resolvers) {
            final Optional<String> value = resolver.resolve(name, sensitive);
            if (value.isPresent()) {
                return value;
            }
        }
        return Optional.empty();
    }
}
