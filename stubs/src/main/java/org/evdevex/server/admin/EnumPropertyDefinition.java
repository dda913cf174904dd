/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** A property whose values are constants of an enum class. */
public final class EnumPropertyDefinition<E extends Enum<E>> extends PropertyDefinition<E> {
    private final Class<E> enumClass;

    private EnumPropertyDefinition(Builder<E> builder) {
        super(builder);
        this.enumClass = builder.enumClass;
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static <E extends Enum<E>> Builder<E> createBuilder(AbstractManagedObjectDefinition<?, ?> definition,
            String propertyName) {
        return new Builder<>(definition, propertyName);
    }

    /** Builds an EnumPropertyDefinition. */
    public static final class Builder<E extends Enum<E>> extends AbstractBuilder<E, EnumPropertyDefinition<E>> {
        private Class<E> enumClass;

        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        public void setEnumClass(Class<E> enumClass) {
            this.enumClass = enumClass;
        }

        @Override
        public EnumPropertyDefinition<E> getInstance() {
            return new EnumPropertyDefinition<>(this);
        }
    }
}
