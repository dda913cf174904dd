/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the scope of a
 * search.
 */
package org.braledex.opendj.ldap;

/** The scope of a search below its base entry. */
public enum SearchScope {
    BASE_OBJECT(com.unboundid.ldap.sdk.SearchScope.BASE),
    SINGLE_LEVEL(com.unboundid.ldap.sdk.SearchScope.ONE),
    WHOLE_SUBTREE(com.unboundid.ldap.sdk.SearchScope.SUB),
    SUBORDINATES(com.unboundid.ldap.sdk.SearchScope.SUBORDINATE_SUBTREE);

    private final com.unboundid.ldap.sdk.SearchScope scope;

    SearchScope(com.unboundid.ldap.sdk.SearchScope scope) {
        this.scope = scope;
    }

    /** Returns the scope in UnboundID's form. */
    public com.unboundid.ldap.sdk.SearchScope asUnboundIdScope() {
        return scope;
    }

    /** Returns the scope of UnboundID's form. */
    public static SearchScope fromUnboundIdScope(com.unboundid.ldap.sdk.SearchScope scope) {
        for (SearchScope s : values()) {
            if (s.scope.equals(scope)) {
                return s;
            }
        }
        return WHOLE_SUBTREE;
    }

    /** Returns this scope; the SDK's scopes are switched on through their enum. */
    public SearchScope asEnum() {
        return this;
    }

    /** Returns whether the entry's name lies in this scope of the base. */
    public boolean matches(Dn base, Dn name) {
        switch (this) {
        case BASE_OBJECT:
            return name.equals(base);
        case SINGLE_LEVEL:
            return !name.isEmpty() && base.equals(name.parent());
        case SUBORDINATES:
            return !name.equals(base) && name.isInScopeOf(base);
        default:
            return name.isInScopeOf(base);
        }
    }
}
