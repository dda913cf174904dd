/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: a
 * search request.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;

/** A search: its base entry, scope and filter. */
public final class SearchRequest {
    private final Dn name;
    private final SearchScope scope;
    private final Filter filter;

    SearchRequest(Dn name, SearchScope scope, Filter filter) {
        this.name = name;
        this.scope = scope;
        this.filter = filter;
    }

    public Dn getName() {
        return name;
    }

    public SearchScope getScope() {
        return scope;
    }

    public Filter getFilter() {
        return filter;
    }
}
