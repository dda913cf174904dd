/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** A property with no value of its own behaves as the named property of a definition describes. */
public final class AliasDefaultBehaviorProvider<T> extends DefaultBehaviorProvider<T> {
    private final AbstractManagedObjectDefinition<?, ?> definition;
    private final String propertyName;

    public AliasDefaultBehaviorProvider(AbstractManagedObjectDefinition<?, ?> definition, String propertyName) {
        this.definition = definition;
        this.propertyName = propertyName;
    }
}
