/*
 * Stand-in for the maker's HTTP library (org.braledex.http), which cannot be had: a step before
 * the handler of an HTTP request.
 */
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Answers a request itself, or hands it on to the next handler, possibly in another context. */
@FunctionalInterface
public interface Filter {
    Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next);
}
