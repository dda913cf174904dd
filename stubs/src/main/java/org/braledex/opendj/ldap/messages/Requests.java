/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the
 * factory of requests.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;

/** Creates requests. */
public final class Requests {
    private Requests() {
    }

    /** Returns a search of the entries in scope of the base entry, all of them. */
    public static SearchRequest newSearchRequest(String name, SearchScope scope) {
        return newSearchRequest(Dn.valueOf(name), scope);
    }

    public static SearchRequest newSearchRequest(Dn name, SearchScope scope) {
        return newSearchRequest(name, scope, Filter.objectClassPresent());
    }

    /** Returns a search of the entries in scope of the base entry which match the filter. */
    public static SearchRequest newSearchRequest(Dn name, SearchScope scope, Filter filter) {
        return new SearchRequest(name, scope, filter);
    }

    /** Returns a simple bind with the DN and password. */
    public static BindRequest newSimpleBindRequest(String name, String password) {
        return new BindRequest(name, password);
    }
}
