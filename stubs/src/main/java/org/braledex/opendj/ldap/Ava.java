/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an attribute
 * value assertion of an RDN.
 */
package org.braledex.opendj.ldap;

/** An attribute value assertion, such as cn=name in an RDN. */
public final class Ava {
    private final ByteString value;

    Ava(String value) {
        this.value = ByteString.valueOfUtf8(value);
    }

    /** Returns the value, unescaped. */
    public ByteString getAttributeValue() {
        return value;
    }
}
