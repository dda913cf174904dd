/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the scope of a
 * search.
 */
package org.braledex.opendj.ldap;

/** The entries a search looks at, relative to its base entry. */
public enum SearchScope {
    BASE_OBJECT(com.unboundid.ldap.sdk.SearchScope.BASE),
    SINGLE_LEVEL(com.unboundid.ldap.sdk.SearchScope.ONE),
    WHOLE_SUBTREE(com.unboundid.ldap.sdk.SearchScope.SUB),
    SUBORDINATES(com.unboundid.ldap.sdk.SearchScope.SUBORDINATE_SUBTREE);

    private final com.unboundid.ldap.sdk.SearchScope scope;

    SearchScope(com.unboundid.ldap.sdk.SearchScope scope) {
        this.scope = scope;
    }

    com.unboundid.ldap.sdk.SearchScope asUnboundIdScope() {
        return scope;
    }
}
