/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the definition of a kind of configuration object, which names its client view and the
 * object classes of its configuration entry.
 */
package org.braledex.opendj.config;

import java.util.List;
import java.util.Map;

/** The definition of a kind of configuration object. */
public abstract class ManagedObjectDefinition<C extends ConfigurationClient, S> {
    private final Class<C> clientClass;
    private final List<String> objectClasses;
    private final Map<String, String> defaultProperties;

    /**
     * @param clientClass the client view of the objects
     * @param objectClasses the object classes of their entries, from the most general
     */
    protected ManagedObjectDefinition(final Class<C> clientClass, final String... objectClasses) {
        this(clientClass, Map.of(), objectClasses);
    }

    /**
     * @param clientClass the client view of the objects
     * @param defaultProperties the properties a new object has until it is told otherwise
     * @param objectClasses the object classes of their entries, from the most general
     */
    protected ManagedObjectDefinition(final Class<C> clientClass, final Map<String, String> defaultProperties,
            final String... objectClasses) {
        this.clientClass = clientClass;
        this.defaultProperties = defaultProperties;
        this.objectClasses = List.of(objectClasses);
    }

    public Class<C> getClientClass() {
        return clientClass;
    }

    /** Returns the properties, such as "java-class", that a new object has until it is told otherwise. */
    public Map<String, String> getDefaultProperties() {
        return defaultProperties;
    }

    /** Returns the object classes of the entries of these objects, "top" aside. */
    public List<String> getObjectClasses() {
        return objectClasses;
    }
}
