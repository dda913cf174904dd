/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.schema), which cannot be had: the
 * elements of the core schema that the server names.
 */
package org.braledex.opendj.ldap.schema;

/** Elements of the core schema. */
public final class CoreSchema {
    private CoreSchema() {
    }

    public static Syntax getGeneralizedTimeSyntax() {
        return Syntax.GENERALIZED_TIME;
    }

    /** Returns the object class that allows any attribute. */
    public static ObjectClass getExtensibleObjectObjectClass() {
        return new ObjectClass("extensibleObject");
    }
}
