/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the scope of a
 * search.
 */
package org.braledex.opendj.ldap;

/** The scope of a search below its base entry. */
public enum SearchScope {
    BASE_OBJECT,
    SINGLE_LEVEL,
    WHOLE_SUBTREE,
    SUBORDINATES;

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
