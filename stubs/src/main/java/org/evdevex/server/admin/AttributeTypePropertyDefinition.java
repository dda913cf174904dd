/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import org.evdevex.server.types.AttributeType;

/** A property whose values are attribute types. */
public final class AttributeTypePropertyDefinition extends PropertyDefinition<AttributeType> {
    private AttributeTypePropertyDefinition(Builder builder) {
        super(builder);
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static Builder createBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        return new Builder(definition, propertyName);
    }

    /** Builds a AttributeTypePropertyDefinition. */
    public static final class Builder extends AbstractBuilder<AttributeType, AttributeTypePropertyDefinition> {
        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        @Override
        public AttributeTypePropertyDefinition getInstance() {
            return new AttributeTypePropertyDefinition(this);
        }
    }
}
