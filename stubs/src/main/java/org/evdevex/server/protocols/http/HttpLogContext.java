/*
 * Stand-in for the directory server's HTTP connection handler (org.evdevex.server.protocols.http),
 * a part of the host that is not in this project: what the access log records of an HTTP request.
 */
package org.evdevex.server.protocols.http;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** The user an HTTP request authenticated as, for the access log. */
public final class HttpLogContext extends AbstractContext {
    private volatile String authUser;

    public HttpLogContext(Context parent) {
        super(parent);
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }
}
