/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an attribute
 * value assertion of an RDN.
 */
package org.braledex.opendj.ldap;

/** An attribute value assertion, such as cn=name in an RDN. */
public final class Ava {
    private final String attributeName;
    private final ByteString value;

    Ava(String attributeName, String value) {
        this.attributeName = attributeName;
        this.value = ByteString.valueOfUtf8(value);
    }

    /** Returns the name of the attribute, as the RDN spells it. */
    public String getAttributeName() {
        return attributeName;
    }

    /** Returns the value, unescaped. */
    public ByteString getAttributeValue() {
        return value;
    }
}
