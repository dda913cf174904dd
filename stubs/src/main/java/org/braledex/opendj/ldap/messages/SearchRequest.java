/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the search request.
 */
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.SearchScope;

/** Searches the entries in a scope of a base entry that match a filter. */
public final class SearchRequest extends AbstractRequest<SearchRequest> {
    private SearchScope scope;
    private final Filter filter;
    private final List<String> attributes = new ArrayList<>();
    private int sizeLimit;

    SearchRequest(Dn name, SearchScope scope, Filter filter, String... attributes) {
        super(name);
        this.scope = scope;
        this.filter = filter;
        this.attributes.addAll(List.of(attributes));
    }

    @Override
    public RequestType getType() {
        return RequestType.SEARCH;
    }

    public SearchScope getScope() {
        return scope;
    }

    public SearchRequest setScope(SearchScope scope) {
        this.scope = scope;
        return this;
    }

    public Filter getFilter() {
        return filter;
    }

    /** Returns the attributes asked for, a list this request owns; none means all user attributes. */
    public List<String> getAttributes() {
        return attributes;
    }

    /** Adds attributes to those asked for. */
    public SearchRequest addAttribute(String... attributeDescriptions) {
        attributes.addAll(List.of(attributeDescriptions));
        return this;
    }

    /** Returns the most entries to return, 0 for no limit. */
    public int getSizeLimit() {
        return sizeLimit;
    }

    public SearchRequest setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        return this;
    }

    @Override
    SearchRequest copy() {
        SearchRequest copy = new SearchRequest(getName(), scope, filter, attributes.toArray(new String[0]));
        copy.sizeLimit = sizeLimit;
        copy.getControls().addAll(getControls());
        return copy;
    }
}
