/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an attribute
 * whose values keep the order they were added in.
 */
package org.braledex.opendj.ldap;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** An attribute whose values keep their insertion order; each value is a ByteString of an object. */
public final class LinkedAttribute extends AbstractCollection<ByteString> implements Attribute {
    private final AttributeDescription description;
    private final Set<ByteString> values = new LinkedHashSet<>();

    /** An attribute with the given values; each becomes a ByteString (bytes stay bytes, else its text). */
    public LinkedAttribute(String attributeDescription, Collection<?> values) {
        this(AttributeDescription.valueOf(attributeDescription), values);
    }

    /** An attribute of the description with the given values. */
    public LinkedAttribute(AttributeDescription attributeDescription, Collection<?> values) {
        this.description = attributeDescription;
        values.forEach(v -> this.values.add(ByteString.valueOfObject(v)));
    }

    /** An attribute with the given values. */
    public LinkedAttribute(String attributeDescription, Object... values) {
        this(attributeDescription, Arrays.asList(values));
    }

    @Override
    public AttributeDescription getAttributeDescription() {
        return description;
    }

    @Override
    public String getAttributeDescriptionAsString() {
        return description.toString();
    }

    @Override
    public ByteString firstValue() {
        return values.isEmpty() ? null : values.iterator().next();
    }

    @Override
    public boolean add(ByteString value) {
        return values.add(value);
    }

    @Override
    public Iterator<ByteString> iterator() {
        return values.iterator();
    }

    @Override
    public int size() {
        return values.size();
    }
}
