/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: helpers on
 * attributes.
 */
package org.braledex.opendj.ldap;

/** Helpers on attributes. */
public final class Attributes {
    private Attributes() {
    }

    /** Returns the attribute's values under another description. */
    public static Attribute renameAttribute(Attribute attribute, AttributeDescription description) {
        return new LinkedAttribute(description, attribute);
    }
}
