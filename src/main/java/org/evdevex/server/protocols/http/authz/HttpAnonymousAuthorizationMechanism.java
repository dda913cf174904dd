/*
 * Gives every request an LdapClientContext built from the client connection's own LDAP socket and
 * a root-connection client, without authenticating anything. Its priority of Integer.MAX_VALUE
 * sorts it after every other mechanism under the ascending compareTo.
 */
package org.evdevex.server.protocols.http.authz;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.rest2ldap.LdapClientContext;
import org.braledex.opendj.rest2ldap.authz.ConditionalFilters;
import org.braledex.opendj.server.config.server.HttpAnonymousAuthorizationMechanismCfg;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.protocols.http.HttpClientConnectionContext;

/** Filter assigned to anonymous enabled HTTP endpoint. Sets anonymous {@code LdapClientContext}. */
final class HttpAnonymousAuthorizationMechanism extends HttpAuthorizationMechanism
{
  /**
   * The largest int value, so no other priority can sort after it.
   */
  private static final int STATIC_FILTER_PRIORITY = Integer.MAX_VALUE;
  private final ServerContext serverContext;
  private final ConditionalFilters.ConditionalFilter delegate;

  HttpAnonymousAuthorizationMechanism(HttpAnonymousAuthorizationMechanismCfg config, ServerContext serverContext)
  {
    super(config.dn(), STATIC_FILTER_PRIORITY);
    this.serverContext = serverContext;
    // The delegate wraps addContext, so the filter can be built once and reused for every request.
    this.delegate = ConditionalFilters.asConditionalFilter(this::addContext);
  }

  /**
   * The socket is used exactly as the connection holds it; no bind is performed here, so requests
   * run with whatever identity the connection already has.
   */
  private Promise<Response, NeverThrowsException> addContext(
      final Context parentContext, final Request request, final Handler next)
  {
    final LdapClientSocket ldapClientSocket = ((HttpClientConnectionContext)
        parentContext.asContext(HttpClientConnectionContext.class)).getLdapClientSocket();
    final LdapClient ldapClientForSchema = serverContext.getRootConnection().asLdapClient();
    final LdapClientContext ldapClientContext = new LdapClientContext(
        parentContext, ldapClientForSchema, ldapClientSocket);
    return next.handle(ldapClientContext, request);
  }

  @Override
  ConditionalFilters.ConditionalFilter getDelegate()
  {
    return delegate;
  }
}
