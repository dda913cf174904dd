/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a search
 * filter. Matching is handed on to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

/** A search filter. */
public final class Filter {
    private static final Filter OBJECT_CLASS_PRESENT =
            new Filter(com.unboundid.ldap.sdk.Filter.createPresenceFilter("objectClass"));

    private final com.unboundid.ldap.sdk.Filter filter;

    private Filter(com.unboundid.ldap.sdk.Filter filter) {
        this.filter = filter;
    }

    /** Returns the filter (objectClass=*), which every entry matches. */
    public static Filter objectClassPresent() {
        return OBJECT_CLASS_PRESENT;
    }

    /** Returns the filter (attribute=value). */
    public static Filter equality(String attributeDescription, Object assertionValue) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createEqualityFilter(attributeDescription,
                assertionValue.toString()));
    }

    /** Returns whether the entry matches this filter. */
    public boolean matches(Entry entry) {
        try {
            return filter.matchesEntry(Entries.toUnboundIdEntry(entry));
        } catch (com.unboundid.ldap.sdk.LDAPException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return filter.toString();
    }
}
