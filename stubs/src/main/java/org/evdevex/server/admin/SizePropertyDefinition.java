/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** A property whose values are sizes in bytes, written with a unit such as "4kb" or "0 MB". */
public final class SizePropertyDefinition extends PropertyDefinition<Long> {
    private final String lowerLimit;
    private final String upperLimit;

    private SizePropertyDefinition(Builder builder) {
        super(builder);
        this.lowerLimit = builder.lowerLimit;
        this.upperLimit = builder.upperLimit;
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static Builder createBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        return new Builder(definition, propertyName);
    }

    /** Builds a SizePropertyDefinition. */
    public static final class Builder extends AbstractBuilder<Long, SizePropertyDefinition> {
        private String lowerLimit;
        private String upperLimit;

        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        public void setLowerLimit(String lowerLimit) {
            this.lowerLimit = lowerLimit;
        }

        /** Sets the upper limit; null means none. */
        public void setUpperLimit(String upperLimit) {
            this.upperLimit = upperLimit;
        }

        @Override
        public SizePropertyDefinition getInstance() {
            return new SizePropertyDefinition(this);
        }
    }
}
