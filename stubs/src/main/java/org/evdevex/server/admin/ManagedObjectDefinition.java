/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import org.evdevex.server.admin.client.ManagedObject;
import org.evdevex.server.admin.server.ServerManagedObject;

/**
 * The definition of a kind of managed object that can be created, and that makes its client and
 * server views over a managed object.
 */
public abstract class ManagedObjectDefinition<C, S> extends AbstractManagedObjectDefinition<C, S> {
    protected ManagedObjectDefinition(String name, AbstractManagedObjectDefinition<? super C, ? super S> parent) {
        super(name, parent);
    }

    /** Returns the client view of a managed object of this definition. */
    public abstract C createClientConfiguration(ManagedObject<? extends C> managedObject);

    /** Returns the server view of a managed object of this definition. */
    public abstract S createServerConfiguration(ServerManagedObject<? extends S> managedObject);

    /** Returns the interface of the server view. */
    public abstract Class<S> getServerConfigurationClass();
}
