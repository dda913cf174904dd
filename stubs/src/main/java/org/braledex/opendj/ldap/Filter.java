/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a search
 * filter. Parsing, matching and the wire form are handed on to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/** A search filter such as "(&(objectClass=person)(uid=user.0))". */
public final class Filter {
    /** The kinds of filter. */
    public enum FilterType {
        AND, OR, NOT, EQUALITY, SUBSTRINGS, GREATER_OR_EQUAL, LESS_OR_EQUAL, PRESENT, APPROXIMATE, EXTENSIBLE,
        UNRECOGNIZED
    }

    private final com.unboundid.ldap.sdk.Filter filter;

    private Filter(com.unboundid.ldap.sdk.Filter filter) {
        this.filter = filter;
    }

    /**
     * Parses a filter.
     *
     * @throws LocalizedIllegalArgumentException if the text is not a filter
     */
    public static Filter valueOf(String filter) {
        try {
            return new Filter(com.unboundid.ldap.sdk.Filter.create(filter));
        } catch (LDAPException e) {
            throw new LocalizedIllegalArgumentException(LocalizableMessage.raw("%s", e.getMessage()), e);
        }
    }

    /** Returns the filter that every entry matches, "(objectClass=*)". */
    public static Filter present(String attribute) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createPresenceFilter(attribute));
    }

    public static Filter objectClassPresent() {
        return new Filter(com.unboundid.ldap.sdk.Filter.createPresenceFilter("objectClass"));
    }

    public static Filter equality(String attribute, Object value) {
        return new Filter(com.unboundid.ldap.sdk.Filter.createEqualityFilter(attribute, value.toString()));
    }

    /** Returns the filter matching entries that one of the filters matches. */
    public static Filter or(Filter... filters) {
        com.unboundid.ldap.sdk.Filter[] components = new com.unboundid.ldap.sdk.Filter[filters.length];
        for (int i = 0; i < filters.length; i++) {
            components[i] = filters[i].asUnboundId();
        }
        return fromUnboundId(com.unboundid.ldap.sdk.Filter.createORFilter(components));
    }

    public static Filter fromUnboundId(com.unboundid.ldap.sdk.Filter filter) {
        return new Filter(filter);
    }

    public com.unboundid.ldap.sdk.Filter asUnboundId() {
        return filter;
    }

    /** Returns whether the entry matches this filter. */
    public boolean matches(Entry entry) {
        try {
            return filter.matchesEntry(Entries.toUnboundIdEntry(entry));
        } catch (LDAPException e) {
            return false;
        }
    }

    public FilterType getFilterType() {
        switch (filter.getFilterType()) {
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_AND:
            return FilterType.AND;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_OR:
            return FilterType.OR;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_NOT:
            return FilterType.NOT;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_EQUALITY:
            return FilterType.EQUALITY;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_SUBSTRING:
            return FilterType.SUBSTRINGS;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_GREATER_OR_EQUAL:
            return FilterType.GREATER_OR_EQUAL;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_LESS_OR_EQUAL:
            return FilterType.LESS_OR_EQUAL;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_PRESENCE:
            return FilterType.PRESENT;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_APPROXIMATE_MATCH:
            return FilterType.APPROXIMATE;
        case com.unboundid.ldap.sdk.Filter.FILTER_TYPE_EXTENSIBLE_MATCH:
            return FilterType.EXTENSIBLE;
        default:
            return FilterType.UNRECOGNIZED;
        }
    }

    public List<Filter> getSubFilters() {
        return Arrays.stream(filter.getComponents()).map(Filter::new).collect(Collectors.toList());
    }

    public Filter getNotSubFilter() {
        return new Filter(filter.getNOTComponent());
    }

    /** Returns the attribute the filter tests, or null for a filter of sub-filters. */
    public String getAttributeDescription() {
        return filter.getAttributeName();
    }

    /** Calls the visitor's method of this filter's kind with its parts. */
    public <R, P> R accept(FilterVisitor<R, P> visitor, P p) {
        String attribute = filter.getAttributeName();
        switch (getFilterType()) {
        case AND:
            return visitor.visitAndFilter(p, getSubFilters());
        case OR:
            return visitor.visitOrFilter(p, getSubFilters());
        case NOT:
            return visitor.visitNotFilter(p, getNotSubFilter());
        case EQUALITY:
            return visitor.visitEqualityMatchFilter(p, attribute, value(filter.getAssertionValueBytes()));
        case APPROXIMATE:
            return visitor.visitApproxMatchFilter(p, attribute, value(filter.getAssertionValueBytes()));
        case GREATER_OR_EQUAL:
            return visitor.visitGreaterOrEqualFilter(p, attribute, value(filter.getAssertionValueBytes()));
        case LESS_OR_EQUAL:
            return visitor.visitLessOrEqualFilter(p, attribute, value(filter.getAssertionValueBytes()));
        case PRESENT:
            return visitor.visitPresentFilter(p, attribute);
        case SUBSTRINGS:
            return visitor.visitSubstringsFilter(p, attribute, value(filter.getSubInitialBytes()),
                    Arrays.stream(filter.getSubAnyBytes()).map(ByteString::wrap).collect(Collectors.toList()),
                    value(filter.getSubFinalBytes()));
        case EXTENSIBLE:
            return visitor.visitExtensibleMatchFilter(p, filter.getMatchingRuleID(), attribute,
                    value(filter.getAssertionValueBytes()), filter.getDNAttributes());
        default:
            return visitor.visitUnrecognizedFilter(p, filter.getFilterType(), ByteString.wrap(filter.encode().encode()));
        }
    }

    private static ByteString value(byte[] bytes) {
        return bytes == null ? null : ByteString.wrap(bytes);
    }

    @Override
    public String toString() {
        return filter.toString();
    }
}
