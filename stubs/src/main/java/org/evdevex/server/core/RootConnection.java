/*
 * Stand-in for the directory server (org.evdevex.server.core), the host program that is not in this
 * project: the connection of the server to itself, through which it runs operations of its own.
 */
package org.evdevex.server.core;

import org.braledex.opendj.server.core.RequestContext;
import org.evdevex.server.api.ClientConnection;
import org.evdevex.server.api.ConnectionHandler;

/** The internal connection, whose client has every right. */
public final class RootConnection {
    private final ClientConnection client = new ClientConnection() {
        @Override
        public ConnectionHandler getConnectionHandler() {
            return null;
        }
    };

    RootConnection() {
    }

    /** Returns the context of a new request of this connection. */
    public RequestContext newRequestContext() {
        return new RequestContext(null, client, 0, 0);
    }
}
