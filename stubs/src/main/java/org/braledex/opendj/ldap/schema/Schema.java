/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.schema), which cannot be had: the
 * schema, handed on to the UnboundID LDAP SDK's standard schema. An attribute type that it does not
 * define is a place-holder, except those of the server (ds-*), which this stand-in takes as defined;
 * the attribute types of the certificate syntaxes need the binary transfer option.
 */
package org.braledex.opendj.ldap.schema;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassType;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/** A schema of object classes and attribute types. */
public final class Schema {
    private static final Set<String> BER_SYNTAXES = Set.of("1.3.6.1.4.1.1466.115.121.1.8",
            "1.3.6.1.4.1.1466.115.121.1.9", "1.3.6.1.4.1.1466.115.121.1.10");
    private static final Schema CORE = newCoreSchema();
    private static final Schema EMPTY = new Schema(null);
    private final com.unboundid.ldap.sdk.schema.Schema schema;

    private Schema(com.unboundid.ldap.sdk.schema.Schema schema) {
        this.schema = schema;
    }

    private static Schema newCoreSchema() {
        try {
            return new Schema(com.unboundid.ldap.sdk.schema.Schema.getDefaultStandardSchema());
        } catch (LDAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns the schema of the standard object classes and attribute types. */
    public static Schema getCoreSchema() {
        return CORE;
    }

    /** Returns the schema of the server, here the standard one. */
    public static Schema getDefaultSchema() {
        return CORE;
    }

    /** Returns the schema that defines nothing. */
    public static Schema getEmptySchema() {
        return EMPTY;
    }

    /** Returns the attribute type of the name, a place-holder when this schema does not define it. */
    public AttributeType getAttributeType(String name) {
        AttributeTypeDefinition definition = schema == null ? null : schema.getAttributeType(name);
        if (definition == null) {
            boolean server = schema != null && name.toLowerCase(Locale.ROOT).startsWith("ds-");
            return new AttributeType(name, !server, false, false);
        }
        return new AttributeType(name, false, BER_SYNTAXES.contains(definition.getBaseSyntaxOID(schema)),
                definition.isOperational());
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
