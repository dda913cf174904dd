/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import java.util.regex.Pattern;

/** A property whose values are strings, matching a pattern when one is set. */
public final class StringPropertyDefinition extends PropertyDefinition<String> {
    private final Pattern pattern;
    private final String patternUsage;

    private StringPropertyDefinition(Builder builder) {
        super(builder);
        this.pattern = builder.pattern;
        this.patternUsage = builder.patternUsage;
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static Builder createBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        return new Builder(definition, propertyName);
    }

    /** Builds a StringPropertyDefinition. */
    public static final class Builder extends AbstractBuilder<String, StringPropertyDefinition> {
        private Pattern pattern;
        private String patternUsage;

        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        /** Requires every value to match this regular expression; usage names it in help texts. */
        public void setPattern(String regex, String usage) {
            this.pattern = Pattern.compile(regex);
            this.patternUsage = usage;
        }

        @Override
        public StringPropertyDefinition getInstance() {
            return new StringPropertyDefinition(this);
        }
    }
}
