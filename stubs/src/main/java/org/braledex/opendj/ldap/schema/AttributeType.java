/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.schema), which cannot be had: an
 * attribute type of the schema.
 */
package org.braledex.opendj.ldap.schema;

import java.util.Locale;

import org.braledex.opendj.ldap.AttributeDescription;

/** An attribute type; types compare by their name regardless of case. */
public final class AttributeType {
    private final String name;
    private final boolean placeHolder;
    private final boolean binary;
    private final boolean operational;

    AttributeType(String name, boolean placeHolder, boolean binary, boolean operational) {
        this.name = name;
        this.placeHolder = placeHolder;
        this.binary = binary;
        this.operational = operational;
    }

    public String getNameOrOid() {
        return name;
    }

    public boolean isPlaceHolder() {
        return placeHolder;
    }

    public boolean isOperational() {
        return operational;
    }

    /** Returns the description of the type; this schema gives its name. */
    public String getDescription() {
        return name;
    }

    public Syntax getSyntax() {
        return binary ? Syntax.CERTIFICATE : Syntax.DIRECTORY_STRING;
    }

    public AttributeDescription toAttributeDescription() {
        return AttributeDescription.create(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeType && name.equalsIgnoreCase(((AttributeType) o).name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
