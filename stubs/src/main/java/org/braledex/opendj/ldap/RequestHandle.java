/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: what cancels a
 * request that was sent.
 */
package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Single;

import java.util.concurrent.atomic.AtomicBoolean;

import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;

/** Cancels a request: its connection sends it no further response. */
public final class RequestHandle {
    private final AtomicBoolean cancelled = new AtomicBoolean();

    private RequestHandle() {
    }

    public static RequestHandle newRequestHandle() {
        return new RequestHandle();
    }

    /** Cancels the request and returns the result of the cancellation. */
    public Single<Result> cancel() {
        cancelled.set(true);
        return Single.just(Responses.newResult(ResultCode.CANCELLED));
    }

    boolean isCancelled() {
        return cancelled.get();
    }
}
