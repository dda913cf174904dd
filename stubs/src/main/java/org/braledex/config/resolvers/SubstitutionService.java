/*
 * Stand-in for the maker's configuration library (org.braledex.config.resolvers), which cannot be
 * had: replaces the ${name} tokens of a text with property values.
 */
package org.braledex.config.resolvers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Replaces the ${name} tokens of a text with the values of the properties they name. */
public final class SubstitutionService {
    private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]+)}");
    private final PropertyResolver resolver;

    public SubstitutionService(final PropertyResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Returns the text with its tokens replaced.
     *
     * @param text the text
     * @return the text with the property values in place of the tokens
     * @throws SubstitutionException if a token names a property that no source has
     */
    public String substitute(final String text) throws SubstitutionException {
        final Matcher matcher = TOKEN.matcher(text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String name = matcher.group(1);
            final String value = resolver.resolve(name, false)
                    .orElseThrow(() -> new SubstitutionException("No value for the property '" + name + "'"));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }
}
