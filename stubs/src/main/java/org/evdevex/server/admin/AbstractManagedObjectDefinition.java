/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The definition of a kind of managed object: its name, its parent definition, and the property
 * definitions, relation definitions and tags registered with it.
 *
 * @param <C> the client view of the managed object
 * @param <S> the server view of the managed object
 */
public abstract class AbstractManagedObjectDefinition<C, S> {
    private final String name;
    private final AbstractManagedObjectDefinition<? super C, ? super S> parent;
    private final Map<String, PropertyDefinition<?>> propertyDefinitions = new LinkedHashMap<>();
    private final Map<String, InstantiableRelationDefinition<?, ?>> relationDefinitions = new LinkedHashMap<>();
    private final Set<Tag> tags = new LinkedHashSet<>();

    /** Creates a definition of this name; the parent is null for a definition at the top. */
    protected AbstractManagedObjectDefinition(String name, AbstractManagedObjectDefinition<? super C, ? super S> parent) {
        this.name = name;
        this.parent = parent;
    }

    protected final void registerPropertyDefinition(PropertyDefinition<?> definition) {
        propertyDefinitions.put(definition.getName(), definition);
    }

    protected final void registerRelationDefinition(InstantiableRelationDefinition<?, ?> definition) {
        relationDefinitions.put(definition.getName(), definition);
    }

    protected final void registerTag(Tag tag) {
        tags.add(tag);
    }
}
