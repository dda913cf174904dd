/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/**
 * A property whose values are durations held in its base unit, written with a unit such as "30s";
 * the limits are given in the base unit.
 */
public final class DurationPropertyDefinition extends PropertyDefinition<Long> {
    private final String baseUnit;
    private final String lowerLimit;
    private final String upperLimit;

    private DurationPropertyDefinition(Builder builder) {
        super(builder);
        this.baseUnit = builder.baseUnit;
        this.lowerLimit = builder.lowerLimit;
        this.upperLimit = builder.upperLimit;
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static Builder createBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        return new Builder(definition, propertyName);
    }

    /** Builds a DurationPropertyDefinition. */
    public static final class Builder extends AbstractBuilder<Long, DurationPropertyDefinition> {
        private String baseUnit;
        private String lowerLimit;
        private String upperLimit;

        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        public void setBaseUnit(String baseUnit) {
            this.baseUnit = baseUnit;
        }

        public void setLowerLimit(String lowerLimit) {
            this.lowerLimit = lowerLimit;
        }

        /** Sets the upper limit; null means none. */
        public void setUpperLimit(String upperLimit) {
            this.upperLimit = upperLimit;
        }

        @Override
        public DurationPropertyDefinition getInstance() {
            return new DurationPropertyDefinition(this);
        }
    }
}
