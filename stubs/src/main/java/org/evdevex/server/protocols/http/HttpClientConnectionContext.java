/*
 * Stand-in for the directory server's HTTP connection handler (org.evdevex.server.protocols.http),
 * a part of the host that is not in this project: the LDAP connection that an HTTP request is served
 * over, and the same connection acting as another user through the proxied authorization control.
 */
package org.evdevex.server.protocols.http;

import io.reactivex.rxjava3.core.Flowable;

import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.controls.ProxiedAuthV2RequestControl;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** The LDAP connection of an HTTP request. */
public final class HttpClientConnectionContext extends AbstractContext {
    private final LdapClientSocket ldapClientSocket;

    public HttpClientConnectionContext(Context parent, LdapClientSocket ldapClientSocket) {
        super(parent);
        this.ldapClientSocket = ldapClientSocket;
    }

    public LdapClientSocket getLdapClientSocket() {
        return ldapClientSocket;
    }

    /** Returns the context whose connection sends each request, binds aside, as the user of the entry. */
    public HttpClientConnectionContext proxyAs(SearchResultEntry userEntry) {
        String authorizationId = "dn:" + userEntry.getName();
        return new HttpClientConnectionContext(this, new LdapClientSocket(null) {
            @Override
            public Flowable<Response> send(Request request) {
                return ldapClientSocket.send(request.getType() == Request.RequestType.BIND ? request
                        : request.addControl(ProxiedAuthV2RequestControl.newControl(authorizationId)));
            }

            @Override
            public void close() {
                ldapClientSocket.close();
            }
        });
    }
}
