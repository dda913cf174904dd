/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/**
 * A relation from a parent definition to any number of named children of a child definition, each
 * named by the value of the naming property.
 */
public final class InstantiableRelationDefinition<C, S> {
    private final AbstractManagedObjectDefinition<?, ?> parent;
    private final String name;
    private final String pluralName;
    private final AbstractManagedObjectDefinition<C, S> child;
    private final PropertyDefinition<?> namingProperty;

    private InstantiableRelationDefinition(Builder<C, S> builder) {
        this.parent = builder.parent;
        this.name = builder.name;
        this.pluralName = builder.pluralName;
        this.child = builder.child;
        this.namingProperty = builder.namingProperty;
    }

    /** Returns the name of this relation. */
    public String getName() {
        return name;
    }

    /** Builds an InstantiableRelationDefinition. */
    public static final class Builder<C, S> {
        private final AbstractManagedObjectDefinition<?, ?> parent;
        private final String name;
        private final String pluralName;
        private final AbstractManagedObjectDefinition<C, S> child;
        private PropertyDefinition<?> namingProperty;

        public Builder(AbstractManagedObjectDefinition<?, ?> parent, String name, String pluralName,
                AbstractManagedObjectDefinition<C, S> child) {
            this.parent = parent;
            this.name = name;
            this.pluralName = pluralName;
            this.child = child;
        }

        /** Names each child by its value of this property. */
        public void setNamingProperty(PropertyDefinition<?> namingProperty) {
            this.namingProperty = namingProperty;
        }

        public InstantiableRelationDefinition<C, S> getInstance() {
            return new InstantiableRelationDefinition<>(this);
        }
    }
}
