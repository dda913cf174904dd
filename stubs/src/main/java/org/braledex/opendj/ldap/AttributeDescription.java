/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an attribute
 * description, an attribute type with options such as "binary".
 */
package org.braledex.opendj.ldap;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.braledex.opendj.ldap.schema.AttributeType;
import org.braledex.opendj.ldap.schema.Schema;

/** An attribute type and options, written "type;option1;option2"; descriptions compare regardless of case. */
public final class AttributeDescription implements Comparable<AttributeDescription> {
    private final AttributeType type;
    private final Set<String> options = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    private AttributeDescription(AttributeType type) {
        this.type = type;
    }

    /** Returns the description of the type, without options. */
    public static AttributeDescription create(AttributeType type) {
        return new AttributeDescription(type);
    }

    /** Parses a description such as "userCertificate;binary" against the schema. */
    public static AttributeDescription valueOf(String description, Schema schema) {
        String[] parts = description.split(";");
        AttributeDescription result = new AttributeDescription(schema.getAttributeType(parts[0]));
        result.options.addAll(Arrays.asList(parts).subList(1, parts.length));
        return result;
    }

    public static AttributeDescription valueOf(String description) {
        return valueOf(description, Schema.getDefaultSchema());
    }

    public AttributeType getAttributeType() {
        return type;
    }

    public boolean hasOption(String option) {
        return options.contains(option);
    }

    public AttributeDescription withOption(String option) {
        AttributeDescription result = new AttributeDescription(type);
        result.options.addAll(options);
        result.options.add(option);
        return result;
    }

    @Override
    public int compareTo(AttributeDescription other) {
        return toString().toLowerCase(Locale.ROOT).compareTo(other.toString().toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeDescription && compareTo((AttributeDescription) o) == 0;
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return type.getNameOrOid() + (options.isEmpty() ? "" : ";" + String.join(";", options));
    }
}
