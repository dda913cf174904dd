/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import java.util.ArrayList;
import java.util.List;

/** A property whose values are Java class names, each an instance of every type it names. */
public final class ClassPropertyDefinition extends PropertyDefinition<String> {
    private final List<String> instanceOfInterfaces;

    private ClassPropertyDefinition(Builder builder) {
        super(builder);
        this.instanceOfInterfaces = List.copyOf(builder.instanceOfInterfaces);
    }

    /** Returns a builder of a property of this name in the given definition. */
    public static Builder createBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        return new Builder(definition, propertyName);
    }

    /** Builds a ClassPropertyDefinition. */
    public static final class Builder extends AbstractBuilder<String, ClassPropertyDefinition> {
        private final List<String> instanceOfInterfaces = new ArrayList<>();

        private Builder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            super(definition, propertyName);
        }

        /** Requires every value to name a class that is an instance of this class or interface. */
        public void addInstanceOf(String className) {
            instanceOfInterfaces.add(className);
        }

        @Override
        public ClassPropertyDefinition getInstance() {
            return new ClassPropertyDefinition(this);
        }
    }
}
