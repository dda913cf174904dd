/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import org.evdevex.server.types.DN;

/** A property whose values are distinguished names. */
public final class DNPropertyDefinition extends PropertyDefinition<DN> {
    private DNPropertyDefinition(Builder builder) {
        super(builder);
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static Builder createBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        return new Builder(definition, propertyName);
    }

    /** Builds a DNPropertyDefinition. */
    public static final class Builder extends AbstractBuilder<DN, DNPropertyDefinition> {
        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        @Override
        public DNPropertyDefinition getInstance() {
            return new DNPropertyDefinition(this);
        }
    }
}
