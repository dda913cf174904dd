/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap.authz), which cannot
 * be had: authorizing HTTP requests.
 */
package org.braledex.opendj.rest2ldap.authz;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.util.Pair;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** Filters that authenticate and authorize requests. */
public final class Authorization {
    private Authorization() {
    }

    /**
     * Returns a filter applying to requests that carry credentials: the strategy authenticates
     * them, and the next handler gets the security context it returns; a failure is answered 401.
     */
    public static ConditionalFilters.ConditionalFilter newConditionalHttpBasicAuthenticationFilter(
            AuthenticationStrategy strategy, Function<Request, Pair<String, String>> credentialExtractor) {
        return ConditionalFilters.newConditionalFilter((context, request, next) -> {
            Pair<String, String> credentials = credentialExtractor.apply(request);
            try {
                return next.handle(strategy.authenticate(credentials.getFirst(), credentials.getSecond(), context)
                        .blockingGet(), request);
            } catch (RuntimeException e) {
                return unauthorized(e.getCause() != null ? e.getCause() : e);
            }
        }, (context, request) -> credentialExtractor.apply(request) != null);
    }

    /** Returns a filter applying the first of the filters whose condition accepts the request, 401 if none. */
    public static Filter newAuthorizationFilter(List<ConditionalFilters.ConditionalFilter> filters) {
        return (context, request, next) -> {
            for (ConditionalFilters.ConditionalFilter filter : filters) {
                if (filter.getCondition().canApplyFilter(context, request)) {
                    return filter.getFilter().filter(context, request, next);
                }
            }
            return unauthorized(null);
        };
    }

    static Promise<Response, NeverThrowsException> unauthorized(Throwable cause) {
        return Promises.newResultPromise(new Response(401, Map.of("code", 401, "reason", "Unauthorized",
                "message", cause != null ? String.valueOf(cause.getMessage()) : "Authentication required")));
    }
}
