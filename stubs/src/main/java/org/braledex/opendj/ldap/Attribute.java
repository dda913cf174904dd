/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an attribute of
 * an entry, its description and its values.
 */
package org.braledex.opendj.ldap;

import java.util.Collection;

/** An attribute: a description such as "cn" and a set of values. */
public interface Attribute extends Collection<ByteString> {
    /** Returns the attribute description; descriptions compare in the order of their text. */
    AttributeDescription getAttributeDescription();

    /** Returns the attribute description as text. */
    String getAttributeDescriptionAsString();

    /** Adds the values, each as a ByteString of its text or bytes; returns whether any was new. */
    default boolean add(Object... values) {
        boolean added = false;
        for (Object value : values) {
            added |= add(ByteString.valueOfObject(value));
        }
        return added;
    }

    /** Returns the first value, or null when there is none. */
    ByteString firstValue();

    /** Returns the first value as text, or null when there is none. */
    default String firstValueAsString() {
        ByteString value = firstValue();
        return value == null ? null : value.toString();
    }
}
