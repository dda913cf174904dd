/*
 * Stand-in for the maker's HTTP library (org.braledex.http), which cannot be had: what answers an
 * HTTP request.
 */
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Answers requests. */
@FunctionalInterface
public interface Handler {
    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
