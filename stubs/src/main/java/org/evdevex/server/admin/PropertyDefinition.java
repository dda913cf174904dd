/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import java.util.EnumSet;
import java.util.Set;

/** A property of a managed object definition, built by its definition's builder. */
public abstract class PropertyDefinition<T> {
    private final AbstractManagedObjectDefinition<?, ?> definition;
    private final String name;
    private final Set<PropertyOption> options;
    private final AdministratorAction administratorAction;
    private final DefaultBehaviorProvider<T> defaultBehaviorProvider;

    protected PropertyDefinition(AbstractBuilder<T, ?> builder) {
        this.definition = builder.definition;
        this.name = builder.propertyName;
        this.options = EnumSet.copyOf(builder.options);
        this.administratorAction = builder.administratorAction;
        this.defaultBehaviorProvider = builder.defaultBehaviorProvider;
    }

    /** Returns the name of this property. */
    public String getName() {
        return name;
    }

    /** Returns how this property behaves when it has no value of its own. */
    public DefaultBehaviorProvider<T> getDefaultBehaviorProvider() {
        return defaultBehaviorProvider;
    }

    /** Gathers the settings of a property definition, then builds it. */
    public abstract static class AbstractBuilder<T, D extends PropertyDefinition<T>> {
        private final AbstractManagedObjectDefinition<?, ?> definition;
        private final String propertyName;
        private final Set<PropertyOption> options = EnumSet.noneOf(PropertyOption.class);
        private AdministratorAction administratorAction;
        private DefaultBehaviorProvider<T> defaultBehaviorProvider = new UndefinedDefaultBehaviorProvider<>();

        protected AbstractBuilder(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
            this.definition = definition;
            this.propertyName = propertyName;
        }

        public final void setOption(PropertyOption option) {
            options.add(option);
        }

        public final void setAdministratorAction(AdministratorAction administratorAction) {
            this.administratorAction = administratorAction;
        }

        public final void setDefaultBehaviorProvider(DefaultBehaviorProvider<T> defaultBehaviorProvider) {
            this.defaultBehaviorProvider = defaultBehaviorProvider;
        }

        /** Builds the property definition from the settings made so far. */
        public abstract D getInstance();
    }
}
