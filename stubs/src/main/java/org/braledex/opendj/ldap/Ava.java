/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an attribute
 * value assertion of an RDN.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.schema.AttributeType;
import org.braledex.opendj.ldap.schema.Schema;

/** An attribute type and a value, as in "cn=name". */
public final class Ava {
    private final String attributeName;
    private final String value;

    Ava(String attributeName, String value) {
        this.attributeName = attributeName;
        this.value = value;
    }

    /** Returns the name of the attribute, as the RDN spells it. */
    public String getAttributeName() {
        return attributeName;
    }

    public AttributeType getAttributeType() {
        return Schema.getDefaultSchema().getAttributeType(attributeName);
    }

    public ByteString getAttributeValue() {
        return ByteString.valueOfUtf8(value);
    }
}
