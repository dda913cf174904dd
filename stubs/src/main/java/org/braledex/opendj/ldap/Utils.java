/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: helpers of
 * reactive connections.
 */
package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

import org.braledex.opendj.ldap.messages.Response;
import org.reactivestreams.Publisher;

/** Helpers. */
public final class Utils {
    private Utils() {
    }

    /** Opens a connection, sends what the function sends over it, and closes it when that ends. */
    public static Flowable<Response> tryWith(Single<LdapClientSocket> connection,
            Function<LdapClientSocket, Publisher<Response>> function) {
        return connection.toFlowable().concatMap(socket -> Flowable.fromPublisher(function.apply(socket))
                .doFinally(socket::close));
    }
}
