/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** A property whose values are integers between a lower and an optional upper limit. */
public final class IntegerPropertyDefinition extends PropertyDefinition<Integer> {
    private final int lowerLimit;
    private final Integer upperLimit;

    private IntegerPropertyDefinition(Builder builder) {
        super(builder);
        this.lowerLimit = builder.lowerLimit;
        this.upperLimit = builder.upperLimit;
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static Builder createBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        return new Builder(definition, propertyName);
    }

    /** Builds an IntegerPropertyDefinition. */
    public static final class Builder extends AbstractBuilder<Integer, IntegerPropertyDefinition> {
        private int lowerLimit;
        private Integer upperLimit;

        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        public void setLowerLimit(int lowerLimit) {
            this.lowerLimit = lowerLimit;
        }

        /** Sets the upper limit; null means none. */
        public void setUpperLimit(Integer upperLimit) {
            this.upperLimit = upperLimit;
        }

        @Override
        public IntegerPropertyDefinition getInstance() {
            return new IntegerPropertyDefinition(this);
        }
    }
}
