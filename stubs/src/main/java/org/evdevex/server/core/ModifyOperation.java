/*
 * Stand-in for the directory server (org.evdevex.server.core), the host program that is not in this
 * project: a modify operation, which the server hands to the backend that applies it.
 */
package org.evdevex.server.core;

import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.server.core.RequestContext;
import org.evdevex.server.api.LocalBackend;

/** A modify operation: its request, the context it runs in and the backend that holds the entry. */
public final class ModifyOperation {
    private final RequestContext requestContext;
    private final LocalBackend<?> backend;
    private final ModifyRequest request;

    /** The last argument, the operation's response controls, is null when there are none. */
    public ModifyOperation(RequestContext requestContext, LocalBackend<?> backend, ModifyRequest request,
            Object responseControls) {
        this.requestContext = requestContext;
        this.backend = backend;
        this.request = request;
    }

    @Override
    public String toString() {
        return "MODIFY " + request.getName() + " in " + backend.getBackendID() + " for " + requestContext;
    }
}
