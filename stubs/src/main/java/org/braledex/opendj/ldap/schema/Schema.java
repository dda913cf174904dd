/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.schema), which cannot be had: an LDAP
 * schema, over the UnboundID LDAP SDK's standard schema.
 */
package org.braledex.opendj.ldap.schema;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

/** An LDAP schema: its object classes. */
public final class Schema {
    private final com.unboundid.ldap.sdk.schema.Schema schema;

    private Schema(com.unboundid.ldap.sdk.schema.Schema schema) {
        this.schema = schema;
    }

    /** Returns the schema of the standard object classes and attribute types. */
    public static Schema getCoreSchema() {
        try {
            return new Schema(com.unboundid.ldap.sdk.schema.Schema.getDefaultStandardSchema());
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the name of the structural object class whose only required attribute is the given
     * one, for example "domain" for "dc", or none.
     */
    public Optional<String> getStructuralObjectClassNamedBy(String attributeType) {
        return schema.getObjectClasses().stream()
                .filter(c -> c.getObjectClassType(schema) == ObjectClassType.STRUCTURAL)
                .filter(c -> c.getRequiredAttributes().length == 1
                        && c.getRequiredAttributes()[0].equalsIgnoreCase(attributeType))
                .map(ObjectClassDefinition::getNameOrOID)
                .min(Comparator.naturalOrder());
    }
}
