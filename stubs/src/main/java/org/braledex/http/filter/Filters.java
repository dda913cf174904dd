/*
 * Stand-in for the maker's HTTP library (org.braledex.http.filter), which cannot be had: combining
 * filters.
 */
package org.braledex.http.filter;

import org.braledex.http.Filter;

/** Combines filters. */
public final class Filters {
    private Filters() {
    }

    /** Returns a filter running first, then second, then the next handler. */
    public static Filter chainOf(Filter first, Filter second) {
        return (context, request, next) -> first.filter(context, request,
                (context2, request2) -> second.filter(context2, request2, next));
    }
}
