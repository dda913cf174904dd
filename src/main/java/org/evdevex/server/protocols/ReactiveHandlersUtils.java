package org.evdevex.server.protocols;

import io.reactivex.rxjava3.core.FlowableEmitter;

import org.braledex.i18n.slf4j.Loggers;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;

/**
 * Utils methods to be used by the reactive implementation of the protocol handlers.
 */
public final class ReactiveHandlersUtils {

    /** The LDAP protocol version 3. */
    public static final int LDAP_PROTOCOL_VERSION_3 = 3;

    private ReactiveHandlersUtils() {
        // nothing to do
    }

    /**
     * Publishes a result message.
     *
     * @param result
     *            The result to publish.
     * @param out
     *         The FlowableEmitter where the result has to be published.
     */
    public static void emitResult(final Result result, final FlowableEmitter<Response> out) {
        // Success sends the result followed by completion; failure sends only the error.
        if (result.isSuccess()) {
            out.onNext(result);
            out.onComplete();
        } else {
            final LdapException error = LdapException.newLdapException(result);
            // tryOnError returns false once downstream has cancelled or terminated, so the error
            // is only logged at debug level.
            if (!out.tryOnError(error)) {
                Loggers.PROTOCOL.debugException(error);
            }
        }
    }
}
