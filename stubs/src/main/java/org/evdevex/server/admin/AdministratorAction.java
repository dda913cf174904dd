/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** What an administrator must do before a change to a property takes effect. */
public final class AdministratorAction {
    /** The kinds of administrator action. */
    public enum Type {
        COMPONENT_RESTART, NONE, OTHER, SERVER_RESTART
    }

    private final Type type;
    private final AbstractManagedObjectDefinition<?, ?> definition;
    private final String propertyName;

    public AdministratorAction(Type type, AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        this.type = type;
        this.definition = definition;
        this.propertyName = propertyName;
    }
}
