/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the definition of a kind of configuration object, which names its client view and the
 * object classes of its configuration entry.
 */
package org.braledex.opendj.config;

import java.util.List;

/** The definition of a kind of configuration object. */
public abstract class ManagedObjectDefinition<C extends ConfigurationClient, S> {
    private final Class<C> clientClass;
    private final List<String> objectClasses;

    /**
     * @param clientClass the client view of the objects
     * @param objectClasses the object classes of their entries, from the most general
     */
    protected ManagedObjectDefinition(final Class<C> clientClass, final String... objectClasses) {
        this.clientClass = clientClass;
        this.objectClasses = List.of(objectClasses);
    }

    public Class<C> getClientClass() {
        return clientClass;
    }

    /** Returns the object classes of the entries of these objects, "top" aside. */
    public List<String> getObjectClasses() {
        return objectClasses;
    }
}
