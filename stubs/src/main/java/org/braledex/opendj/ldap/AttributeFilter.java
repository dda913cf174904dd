/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: chooses the
 * attributes of entries: all user attributes ("*"), all operational attributes ("+"), named
 * attributes, and those a predicate accepts.
 */
package org.braledex.opendj.ldap;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.braledex.opendj.ldap.schema.Schema;

/** A filter of attributes. */
public final class AttributeFilter {
    private boolean allUserAttributes;
    private boolean allOperationalAttributes;
    private final Set<String> names = new HashSet<>();
    private Predicate<Attribute> predicate = a -> true;

    /** Returns this filter, which includes every user attribute or not. */
    public AttributeFilter includeAllUserAttributes(boolean include) {
        allUserAttributes = include;
        return this;
    }

    public AttributeFilter includeAllOperationalAttributes(boolean include) {
        allOperationalAttributes = include;
        return this;
    }

    /** Includes the attribute; "*" stands for every user attribute and "+" for every operational one. */
    public AttributeFilter includeAttribute(String attribute, Schema schema) {
        return includeAttribute(attribute, schema, true);
    }

    /**
     * Includes the attribute.
     *
     * @param wildcards whether "*" and "+" stand for all user and all operational attributes, or are names
     */
    public AttributeFilter includeAttribute(String attribute, Schema schema, boolean wildcards) {
        if (wildcards && attribute.equals("*")) {
            allUserAttributes = true;
        } else if (wildcards && attribute.equals("+")) {
            allOperationalAttributes = true;
        } else {
            names.add(AttributeDescription.valueOf(attribute, schema).getAttributeType().getNameOrOid()
                    .toLowerCase(Locale.ROOT));
        }
        return this;
    }

    /** Keeps, of the attributes this filter includes, those the predicate accepts. */
    public AttributeFilter filterAttributes(Predicate<Attribute> predicate) {
        this.predicate = predicate;
        return this;
    }

    public boolean matchesAllAttributes() {
        return allUserAttributes && allOperationalAttributes;
    }

    public boolean matchesAnyAttributes() {
        return allUserAttributes || allOperationalAttributes || !names.isEmpty();
    }

    public boolean matchesAttribute(AttributeDescription attribute) {
        if (names.contains(attribute.getAttributeType().getNameOrOid().toLowerCase(Locale.ROOT))) {
            return true;
        }
        return attribute.getAttributeType().isOperational() ? allOperationalAttributes : allUserAttributes;
    }

    /** Returns a copy of the entry with the attributes this filter keeps. */
    public Entry filteredViewOf(Entry entry) {
        Entry view = new LinkedHashMapEntry(entry.getName());
        entry.getAllAttributes().stream().filter(a -> matchesAttribute(a.getAttributeDescription()) && predicate.test(a))
                .forEach(view::addAttribute);
        return view;
    }
}
