/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a visitor of the
 * kinds of search filter, called by Filter.accept with the parts of the filter.
 */
package org.braledex.opendj.ldap;

import java.util.List;

/**
 * Visits a search filter.
 *
 * @param <R> the result of a visit
 * @param <P> the parameter of a visit
 */
public interface FilterVisitor<R, P> {
    R visitAndFilter(P p, List<Filter> subFilters);

    R visitApproxMatchFilter(P p, String attributeDescription, ByteString assertionValue);

    R visitEqualityMatchFilter(P p, String attributeDescription, ByteString assertionValue);

    R visitExtensibleMatchFilter(P p, String matchingRule, String attributeDescription, ByteString assertionValue,
            boolean dnAttributes);

    R visitGreaterOrEqualFilter(P p, String attributeDescription, ByteString assertionValue);

    R visitLessOrEqualFilter(P p, String attributeDescription, ByteString assertionValue);

    R visitNotFilter(P p, Filter subFilter);

    R visitOrFilter(P p, List<Filter> subFilters);

    R visitPresentFilter(P p, String attributeDescription);

    R visitSubstringsFilter(P p, String attributeDescription, ByteString initialSubstring,
            List<ByteString> anySubstrings, ByteString finalSubstring);

    R visitUnrecognizedFilter(P p, byte filterTag, ByteString filterBytes);
}
