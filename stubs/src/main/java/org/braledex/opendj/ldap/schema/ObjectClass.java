/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.schema), which cannot be had: an object
 * class of the schema.
 */
package org.braledex.opendj.ldap.schema;

/** An object class, known by its name. */
public final class ObjectClass {
    private final String name;

    ObjectClass(String name) {
        this.name = name;
    }

    public String getNameOrOid() {
        return name;
    }
}
