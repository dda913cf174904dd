/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** A property whose values are booleans. */
public final class BooleanPropertyDefinition extends PropertyDefinition<Boolean> {
    private BooleanPropertyDefinition(Builder builder) {
        super(builder);
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static Builder createBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        return new Builder(definition, propertyName);
    }

    /** Builds a BooleanPropertyDefinition. */
    public static final class Builder extends AbstractBuilder<Boolean, BooleanPropertyDefinition> {
        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        @Override
        public BooleanPropertyDefinition getInstance() {
            return new BooleanPropertyDefinition(this);
        }
    }
}
