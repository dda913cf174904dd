/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.server;

import java.util.SortedSet;

import org.evdevex.server.admin.InstantiableRelationDefinition;
import org.evdevex.server.admin.PropertyDefinition;
import org.evdevex.server.admin.PropertyProvider;
import org.evdevex.server.config.ConfigException;
import org.evdevex.server.types.DN;

/**
 * A managed object as the server sees it, handed in by the server's configuration handler: its
 * property values, its children and the listeners told of their changes.
 *
 * @param <S> the server view of the managed object
 */
public interface ServerManagedObject<S> extends PropertyProvider {
    /** Returns the server view of this managed object. */
    S getConfiguration();

    /** Returns the DN of this managed object's configuration entry. */
    DN getDN();

    /** Returns the value of a property, or its default value when it has none of its own. */
    <P> P getPropertyValue(PropertyDefinition<P> definition);

    /** Returns the values of a property, or its default values when it has none of its own. */
    <P> SortedSet<P> getPropertyValues(PropertyDefinition<P> definition);

    void registerChangeListener(ConfigurationChangeListener<? super S> listener);

    void deregisterChangeListener(ConfigurationChangeListener<? super S> listener);

    /** Returns the names of the children in this relation. */
    String[] listChildren(InstantiableRelationDefinition<?, ?> relation);

    <M> ServerManagedObject<? extends M> getChild(InstantiableRelationDefinition<?, M> relation, String name)
            throws ConfigException;

    <M> void registerAddListener(InstantiableRelationDefinition<?, M> relation, ConfigurationAddListener<M> listener)
            throws ConfigException;

    <M> void deregisterAddListener(InstantiableRelationDefinition<?, M> relation,
            ConfigurationAddListener<M> listener);

    <M> void registerDeleteListener(InstantiableRelationDefinition<?, M> relation,
            ConfigurationDeleteListener<M> listener) throws ConfigException;

    <M> void deregisterDeleteListener(InstantiableRelationDefinition<?, M> relation,
            ConfigurationDeleteListener<M> listener);
}
