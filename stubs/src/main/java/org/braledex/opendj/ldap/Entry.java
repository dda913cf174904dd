/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an LDAP entry,
 * its name and its attributes.
 */
package org.braledex.opendj.ldap;

import java.util.Collection;

/** An entry: a distinguished name and attributes, looked up by description regardless of case. */
public interface Entry {
    /** Returns the name of this entry. */
    Dn getName();

    /** Adds the attribute's values to this entry; returns whether any value was new. */
    boolean addAttribute(Attribute attribute);

    /** Adds the values to the named attribute of this entry, and returns this entry. */
    Entry addAttribute(String attributeDescription, Object... values);

    /** Returns the named attribute, or null when this entry does not hold it. */
    Attribute getAttribute(String attributeDescription);

    /** Returns a parser of the named attribute's values; a missing attribute parses as no value. */
    default AttributeParser parseAttribute(String attributeDescription) {
        return new AttributeParser(getAttribute(attributeDescription));
    }

    /** Returns whether the named attribute holds all the given values (any value when none is given). */
    default boolean containsAttribute(String attributeDescription, Object... values) {
        Attribute attribute = getAttribute(attributeDescription);
        if (attribute == null || attribute.isEmpty()) {
            return false;
        }
        for (Object value : values) {
            if (attribute.stream().noneMatch(v -> v.toString().equalsIgnoreCase(value.toString()))) {
                return false;
            }
        }
        return true;
    }

    /** Returns all the attributes of this entry. */
    Collection<Attribute> getAllAttributes();

    /** Removes the attribute of the description; returns whether this entry held it. */
    boolean removeAttribute(AttributeDescription attributeDescription);

    /** Removes the named attribute, and returns this entry. */
    default Entry removeAttribute(String attributeDescription) {
        removeAttribute(AttributeDescription.valueOf(attributeDescription));
        return this;
    }

    /** Replaces the values of the named attribute by the given ones, and returns this entry. */
    default Entry replaceAttribute(String attributeDescription, Object... values) {
        removeAttribute(attributeDescription);
        return values.length > 0 ? addAttribute(attributeDescription, values) : this;
    }

    default int getAttributeCount() {
        return getAllAttributes().size();
    }
}
