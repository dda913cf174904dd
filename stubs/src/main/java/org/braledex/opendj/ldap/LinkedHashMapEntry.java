/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an entry whose
 * attributes keep the order they were added in.
 */
package org.braledex.opendj.ldap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** An entry whose attributes keep their insertion order. */
public final class LinkedHashMapEntry implements Entry {
    private final Dn name;
    private final Map<String, Attribute> attributes = new LinkedHashMap<>();

    /** Returns an entry of the empty name. */
    public LinkedHashMapEntry() {
        this(Dn.emptyDn());
    }

    public LinkedHashMapEntry(Dn name) {
        this.name = name;
    }

    public LinkedHashMapEntry(String name) {
        this(Dn.valueOf(name));
    }

    @Override
    public Dn getName() {
        return name;
    }

    @Override
    public boolean addAttribute(Attribute attribute) {
        String key = attribute.getAttributeDescriptionAsString().toLowerCase(Locale.ROOT);
        Attribute existing = attributes.get(key);
        if (existing == null) {
            attributes.put(key, new LinkedAttribute(attribute.getAttributeDescription(), attribute));
            return !attribute.isEmpty();
        }
        return existing.addAll(attribute);
    }

    @Override
    public Entry addAttribute(String attributeDescription, Object... values) {
        addAttribute(new LinkedAttribute(attributeDescription, values));
        return this;
    }

    @Override
    public Attribute getAttribute(String attributeDescription) {
        return attributes.get(attributeDescription.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean removeAttribute(AttributeDescription attributeDescription) {
        return attributes.remove(attributeDescription.toString().toLowerCase(Locale.ROOT)) != null;
    }

    /** Returns a copy of the entry, whose attributes can be added or removed apart from the entry's. */
    public static LinkedHashMapEntry shallowCopyOfEntry(Entry entry) {
        return deepCopyOfEntry(entry);
    }

    /** Returns a copy of the entry, whose attributes are copies too. */
    public static LinkedHashMapEntry deepCopyOfEntry(Entry entry) {
        LinkedHashMapEntry copy = new LinkedHashMapEntry(entry.getName());
        entry.getAllAttributes().forEach(copy::addAttribute);
        return copy;
    }

    @Override
    public String toString() {
        return name + " " + attributes.values();
    }

    @Override
    public Collection<Attribute> getAllAttributes() {
        return Collections.unmodifiableCollection(attributes.values());
    }
}
