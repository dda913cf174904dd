/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.client;

import java.util.Collection;
import java.util.SortedSet;

import org.evdevex.server.admin.DefaultBehaviorException;
import org.evdevex.server.admin.DefinitionDecodingException;
import org.evdevex.server.admin.InstantiableRelationDefinition;
import org.evdevex.server.admin.ManagedObjectAlreadyExistsException;
import org.evdevex.server.admin.ManagedObjectDefinition;
import org.evdevex.server.admin.ManagedObjectNotFoundException;
import org.evdevex.server.admin.PropertyDefinition;
import org.evdevex.server.admin.PropertyProvider;

/**
 * A managed object as an administration client sees it, handed in by the client framework: its
 * property values, set locally until committed, and its children.
 *
 * @param <T> the client view of the managed object
 */
public interface ManagedObject<T> extends PropertyProvider {
    /** Returns the client view of this managed object. */
    T getConfiguration();

    /** Returns the value of a property, or its default value when it has none of its own. */
    <P> P getPropertyValue(PropertyDefinition<P> definition);

    /** Returns the values of a property, or its default values when it has none of its own. */
    <P> SortedSet<P> getPropertyValues(PropertyDefinition<P> definition);

    <P> void setPropertyValue(PropertyDefinition<P> definition, P value);

    <P> void setPropertyValues(PropertyDefinition<P> definition, Collection<P> values);

    /** Returns the names of the children in this relation. */
    String[] listChildren(InstantiableRelationDefinition<?, ?> relation)
            throws ConcurrentModificationException, AuthorizationException, CommunicationException;

    <C, S> ManagedObject<? extends C> getChild(InstantiableRelationDefinition<C, S> relation, String name)
            throws DefinitionDecodingException, ManagedObjectDecodingException, ManagedObjectNotFoundException,
            ConcurrentModificationException, AuthorizationException, CommunicationException;

    /** Makes a new child of the given definition, to be committed; default values that fail are added to exceptions. */
    <C, S, M extends C> ManagedObject<M> createChild(InstantiableRelationDefinition<C, S> relation,
            ManagedObjectDefinition<M, ? extends S> definition, String name,
            Collection<DefaultBehaviorException> exceptions) throws IllegalManagedObjectNameException;

    void removeChild(InstantiableRelationDefinition<?, ?> relation, String name)
            throws ManagedObjectNotFoundException, ConcurrentModificationException, OperationRejectedException,
            AuthorizationException, CommunicationException;

    /** Writes the changes made to this managed object to the server. */
    void commit() throws ManagedObjectAlreadyExistsException, MissingMandatoryPropertiesException,
            ConcurrentModificationException, OperationRejectedException, AuthorizationException,
            CommunicationException;
}
