/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an entry whose
 * attributes are kept in the order of their names.
 */
package org.braledex.opendj.ldap;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/** An entry whose attributes are sorted by name, regardless of case. */
public final class TreeMapEntry implements Entry {
    private final Dn name;
    private final Map<String, Attribute> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public TreeMapEntry(Dn name) {
        this.name = name;
    }

    @Override
    public Dn getName() {
        return name;
    }

    @Override
    public boolean addAttribute(Attribute attribute) {
        Attribute current = attributes.computeIfAbsent(attribute.getAttributeDescriptionAsString(),
                description -> new LinkedAttribute(description));
        return current.addAll(attribute);
    }

    @Override
    public Entry addAttribute(String attributeDescription, Object... values) {
        addAttribute(new LinkedAttribute(attributeDescription, values));
        return this;
    }

    @Override
    public Attribute getAttribute(String attributeDescription) {
        return attributes.get(attributeDescription);
    }

    @Override
    public Collection<Attribute> getAllAttributes() {
        return attributes.values();
    }

    @Override
    public boolean removeAttribute(AttributeDescription attributeDescription) {
        return attributes.remove(attributeDescription.toString()) != null;
    }
}
