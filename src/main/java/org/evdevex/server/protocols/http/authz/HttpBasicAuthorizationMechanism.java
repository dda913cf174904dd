/*
 * Authenticates requests by extracting a user name and password, either from HTTP Basic or from
 * two configured headers. The name is mapped to a directory entry through the configured identity
 * mappers, and the client connection is bound as that entry's DN. The resulting security context
 * carries the bound DN and an LdapClientContext for downstream handlers.
 */
package org.evdevex.server.protocols.http.authz;

import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.Map;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.rest2ldap.LdapClientContext;
import org.braledex.opendj.rest2ldap.authz.AuthenticationStrategy;
import org.braledex.opendj.rest2ldap.authz.Authorization;
import org.braledex.opendj.rest2ldap.authz.ConditionalFilters;
import org.braledex.opendj.rest2ldap.authz.CredentialExtractors;
import org.braledex.opendj.server.config.server.HttpBasicAuthorizationMechanismCfg;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.evdevex.server.api.IdentityMapper;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.protocols.http.HttpClientConnectionContext;
import org.evdevex.server.protocols.http.HttpLogContext;

/** Handler which either assumes direct bind or alternative authentication credentials in the header. */
final class HttpBasicAuthorizationMechanism extends HttpAuthorizationMechanism
{
  /**
   * Sorts after the HDAP mechanism (50) and before the anonymous mechanism (Integer.MAX_VALUE).
   */
  private static final int HTTP_BASIC_PRIORITY = 500;
  private final ConditionalFilters.ConditionalFilter delegate;

  /**
   * Uses either HTTP Basic credentials or custom header credentials, depending on the configuration,
   * and maps the user name to an entry through the configured identity mappers.
   */
  HttpBasicAuthorizationMechanism(final HttpBasicAuthorizationMechanismCfg config, final ServerContext serverContext)
  {
    super(config.dn(), HTTP_BASIC_PRIORITY);
    // Identity mappers are resolved once, when the mechanism is constructed.
    final List<IdentityMapper<?>> identityMappers = serverContext.getIdentityMappers(
        config.getIdentityMapperDns());

    // Alternative authentication replaces the Basic header with the configured user name and
    // password headers.
    final ConditionalFilters.ConditionalFilter httpBasicFilter = Authorization.newConditionalHttpBasicAuthenticationFilter(
        new IdentityMapperAuthenticationStrategy(identityMappers, serverContext),
        config.isAltAuthenticationEnabled()
            ? CredentialExtractors.newCustomHeaderExtractor(config.getAltUsernameHeader(), config.getAltPasswordHeader())
            : CredentialExtractors.httpBasicExtractor());

    // Rebuilt from the Basic filter's own filter and condition, so requests are matched exactly as
    // that filter matches them.
    delegate = ConditionalFilters.newConditionalFilter(httpBasicFilter.getFilter(), httpBasicFilter.getCondition());
  }

  @Override
  ConditionalFilters.ConditionalFilter getDelegate()
  {
    return delegate;
  }

  private record IdentityMapperAuthenticationStrategy(List<IdentityMapper<?>> mappers, ServerContext serverContext)
      implements AuthenticationStrategy
  {
    @Override
    public Single<SecurityContext> authenticate(final String username, final String password, final Context context)
    {
      ((HttpLogContext) context.asContext(HttpLogContext.class)).setAuthUser(username);
      try
      {
        // The password is checked by binding as the mapped entry's DN, not as the raw user name.
        Dn dn = getMappedIdentity(username).getName();
        LdapClientSocket ldapClientSocket = ((HttpClientConnectionContext)
            context.asContext(HttpClientConnectionContext.class)).getLdapClientSocket();
        // A failed bind surfaces as an exception from blockingAwait and is returned as an error
        // Single below.
        ldapClientSocket.bind(Requests.newSimpleBindRequest(dn, password))
            .ignoreElement() // Ignore the bind result
            .blockingAwait(); // Wait synchronously for the bind to complete

        LdapClient ldapClientForSchema = serverContext.getRootConnection().asLdapClient();
        LdapClientContext ldapClientContext = new LdapClientContext(
            context, ldapClientForSchema, ldapClientSocket);
        // The "dn" entry lets later code recover the bound identity from the security context.
        return Single.just(new SecurityContext(ldapClientContext, username, Map.of("dn", dn.toString())));
      }
      catch (LdapException | RuntimeException e)
      {
        return Single.error(unwrapRxException(e));
      }
    }

    /**
     * An unknown user (null from the mappers) becomes INVALID_CREDENTIALS, while a mapper failure
     * becomes OPERATIONS_ERROR, so a lookup error is reported differently from a wrong name.
     */
    private Entry getMappedIdentity(final String authzId) throws LdapException
    {
      try
      {
        Entry userEntry = IdentityMapper.getEntryForID(authzId, mappers);
        if (userEntry != null)
        {
          return userEntry;
        }
      }
      catch (LdapException e)
      {
        throw LdapException.newLdapException(ResultCode.OPERATIONS_ERROR, e);
      }
      throw LdapException.newLdapException(ResultCode.INVALID_CREDENTIALS);
    }
  }
}
