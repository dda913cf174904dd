/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap.authz), which cannot
 * be had: filters that apply only to the requests their condition accepts.
 */
package org.braledex.opendj.rest2ldap.authz;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;

/** Filters with a condition. */
public final class ConditionalFilters {
    private ConditionalFilters() {
    }

    /** Tells whether a filter applies to a request. */
    @FunctionalInterface
    public interface Condition {
        boolean canApplyFilter(Context context, Request request);
    }

    /** A filter and the condition under which it applies. */
    public interface ConditionalFilter {
        Filter getFilter();

        Condition getCondition();
    }

    /** Returns the filter applying under the condition. */
    public static ConditionalFilter newConditionalFilter(Filter filter, Condition condition) {
        return new ConditionalFilter() {
            @Override
            public Filter getFilter() {
                return filter;
            }

            @Override
            public Condition getCondition() {
                return condition;
            }
        };
    }

    /** Returns the filter applying to every request. */
    public static ConditionalFilter asConditionalFilter(Filter filter) {
        return newConditionalFilter(filter, (context, request) -> true);
    }
}
