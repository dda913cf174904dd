/*
 * Builds one HTTP authorization filter out of four conditional filters, passed in this order to
 * Authorization.newAuthorizationFilter: HTTP Basic with the user name parsed as a DN, JWT
 * authentication, JWT authorization, and anonymous access. Each path ends by handing the next
 * handler an LdapClientContext that pairs a root-connection client with the client connection's
 * LDAP socket. That socket is bound as the user, proxied as the user entry read from the
 * directory, or left as is for anonymous access. Both JWT filters share one secrets provider,
 * backed either by a key store alias or by keys derived from the deployment pepper through
 * repeated hashing.
 */
package org.evdevex.server.protocols.http.authz;

import com.braledex.opendj.util.JsonUtils;

import io.reactivex.rxjava3.core.Single;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.X509ExtendedKeyManager;

import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.i18n.slf4j.Loggers;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.rest2ldap.LdapClientContext;
import org.braledex.opendj.rest2ldap.Rest2ldapMessages;
import org.braledex.opendj.rest2ldap.authz.AuthenticationStrategy;
import org.braledex.opendj.rest2ldap.authz.Authorization;
import org.braledex.opendj.rest2ldap.authz.ConditionalFilters;
import org.braledex.opendj.rest2ldap.authz.CredentialExtractors;
import org.braledex.opendj.rest2ldap.authz.JwtFactories;
import org.braledex.opendj.rest2ldap.authz.JwtFilters;
import org.braledex.opendj.rest2ldap.authz.JwtSigningContext;
import org.braledex.opendj.rest2ldap.authz.SecretStores;
import org.braledex.opendj.server.config.server.HdapAuthorizationMechanismCfg;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.evdevex.server.api.KeyManagerProvider;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.protocols.http.HttpClientConnectionContext;
import org.evdevex.server.protocols.http.HttpLogContext;

/** Authorization mechanism for HDAP configured mechanism. */
final class HdapAuthorizationMechanism extends HttpAuthorizationMechanism
{
  /**
   * Lower than the HTTP Basic (500) and anonymous (Integer.MAX_VALUE) priorities, so the ascending
   * compareTo sorts this mechanism ahead of both.
   */
  private static final int HDAP_PRIORITY = 50;

  /**
   * Built once in the constructor; the base class's getFilter and getCondition forward to it.
   */
  private final ConditionalFilters.ConditionalFilter delegate;
  /**
   * Kept for the per-request filters, which need the root connection to build each
   * LdapClientContext.
   */
  private final ServerContext serverContext;

  /**
   * Strategy which performs a simple bind to the directory using the user name as a DN.
   * A successful bind results in a security context holding the bound DN.
   */
  record DnAuthenticationStrategy(ServerContext serverContext) implements AuthenticationStrategy
  {
    /**
     * The user name is recorded in the log context before any parsing or bind, so even a failed
     * attempt is logged with the name that was supplied.
     */
    @Override
    public Single<SecurityContext> authenticate(String username, String password, Context parentContext)
    {
      ((HttpLogContext) parentContext.asContext(HttpLogContext.class)).setAuthUser(username);
      try
      {
        // A user name that cannot be parsed as a DN fails here with INVALID_DN_SYNTAX before any
        // bind is sent.
        Dn dn = getDn(username);
        LdapClientSocket ldapClientSocket = ((HttpClientConnectionContext)
            parentContext.asContext(HttpClientConnectionContext.class)).getLdapClientSocket();
        // The bind runs on the client connection's own socket, so later operations on that socket
        // run as this user; blockingAwait surfaces a failed bind as an exception caught below.
        ldapClientSocket.bind(Requests.newSimpleBindRequest(dn, password))
            .ignoreElement() // Ignore the bind result
            .blockingAwait(); // Wait synchronously for the bind to complete

        // The root-connection client is paired with the now-bound socket in the context that
        // downstream handlers receive.
        LdapClient ldapClientForSchema = serverContext.getRootConnection().asLdapClient();
        LdapClientContext ldapClientContext = new LdapClientContext(
            parentContext, ldapClientForSchema, ldapClientSocket);
        // The "dn" entry in the authorization map is what dnFromContext reads back when no JWT
        // signing context is present.
        return Single.just(new SecurityContext(ldapClientContext, username, Map.of("dn", dn.toString())));
      }
      catch (LdapException | RuntimeException e)
      {
        // Failures become an error Single rather than a thrown exception, and unwrapRxException
        // strips the RxJava wrapper first.
        return Single.error(unwrapRxException(e));
      }
    }

    /**
     * Parses against the default schema and converts a parse failure into an LdapException with
     * INVALID_DN_SYNTAX, which authenticate reports as a failed Single.
     */
    private Dn getDn(final String username) throws LdapException
    {
      try
      {
        return JsonUtils.dnFromJson(username, Schema.getDefaultSchema());
      }
      catch (LocalizedIllegalArgumentException e)
      {
        throw LdapException.newLdapException(ResultCode.INVALID_DN_SYNTAX, e);
      }
    }
  }

  /**
   * Produces a chain of keys: each generateKey call hashes the stored secret seven more times and
   * keeps the result. The first key is therefore 7 rounds over the pepper, the second 14 rounds,
   * and so on.
   */
  private static final class DigestKeyGenerator implements SecretStores.SecretKeyGenerator<SecretKeySpec>
  {
    /** Secret to be used in a digest. */
    private byte[] secret;

    /** Digest algorithm. */
    private final String algorithm;

    /**
     * The initial secret is the seed of the chain and is replaced by every generated key.
     */
    private DigestKeyGenerator(final byte[] initialSecret, final String secretKeyAlgorithm)
    {
      this.secret = initialSecret;
      this.algorithm = secretKeyAlgorithm;
    }

    @Override
    public SecretKeySpec generateKey()
    {
      // Overwriting the field is what makes consecutive keys differ; without it, every call would
      // return the same key.
      secret = digest(secret);
      return new SecretKeySpec(secret, algorithm);
    }

    private byte[] digest(final byte[] input)
    {
      try
      {
        byte[] secret = input;
        // A fresh MessageDigest is obtained for each of the seven rounds, and each round's output
        // feeds the next.
        for (int i = 0; i < 7; i++)
        {
          secret = MessageDigest.getInstance(algorithm).digest(secret);
        }
        return secret;
      }
      catch (NoSuchAlgorithmException e)
      {
        // If the algorithm is unavailable, an error is logged and the input comes back unchanged,
        // so the next key equals the previous secret, or the raw pepper on the first call.
        Loggers.SECURITY.error(Rest2ldapMessages.ERR_HDAP_DIGEST_MECHANISM_NOT_SUPPORTED.get(algorithm));
        return input;
      }
    }
  }

  /**
   * Presents a single key store alias as a SecretStore. Every getValid call re-reads the key store
   * and key managers and builds a secret from the alias's private key and its certificate's public
   * key.
   */
  private record KeySecretStoreAdapter(Clock clock, KeyManagerProvider<?> keyManagerProvider, String alias)
      implements SecretStore<Secret>
  {
    @Override
    public Class<Secret> getStoredType()
    {
      return Secret.class;
    }

    @Override
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose)
    {
      try
      {
        // A missing certificate for the alias is turned into NoSuchSecretException, which is
        // logged below.
        Certificate certificate = certificate(alias, keyManagerProvider.getKeyStore());
        if (certificate == null)
        {
          throw new NoSuchSecretException(alias);
        }
        // Null when no X509ExtendedKeyManager holds a key for the alias; the value is passed to
        // the builder as it is.
        PrivateKey privateKey = privateKey(alias, keyManagerProvider.getKeyManagers());
        S secret = new SecretBuilder()
            .secretKey(privateKey)
            .publicKey(certificate.getPublicKey())
            .clock(clock)
            .build(purpose);
        // Success always yields a stream with exactly one secret.
        return Promises.newResultPromise(Stream.of(secret));
      }
      catch (NoSuchSecretException e)
      {
        // Secret corresponding to {@code alias} not available
        Loggers.SECURITY.warn(Rest2ldapMessages.ERR_HDAP_JWT_NO_KEY_FOUND, e.getSecretId(), e);
      }
      catch (KeyStoreException | LdapException e)
      {
        // Key store could not be accessed
        Loggers.SECURITY.warn(Rest2ldapMessages.ERR_HDAP_JWT_KEYSTORE_ACCESS_EXCEPTION, e);
      }
      // Every logged failure ends here: an empty stream in a successful promise, matching the
      // NeverThrowsException result type.
      return Promises.newResultPromise(Stream.empty());
    }

    private static Certificate certificate(final String alias, final KeyStore keyStore) throws KeyStoreException
    {
      return keyStore.getCertificate(alias);
    }

    /**
     * Key managers that are not X509ExtendedKeyManager are skipped; the first non-null private key
     * found for the alias wins.
     */
    private static PrivateKey privateKey(final String alias, final KeyManager[] keyManagers)
    {
      return Arrays.stream(keyManagers)
          .filter(X509ExtendedKeyManager.class::isInstance)
          .map(keyManager -> ((X509ExtendedKeyManager) keyManager).getPrivateKey(alias))
          .filter(Objects::nonNull)
          .findFirst()
          .orElse(null);
    }

    /**
     * Reads the key store only for the side effect of loading it and discards the result; an
     * access failure is logged, not thrown.
     */
    @Override
    public void refresh()
    {
      try
      {
        keyManagerProvider.getKeyStore();
      }
      catch (LdapException e)
      {
        Loggers.SECURITY.warn(Rest2ldapMessages.ERR_HDAP_JWT_KEYSTORE_REFRESH_FAIL, e);
      }
    }
  }

  HdapAuthorizationMechanism(HdapAuthorizationMechanismCfg config, ServerContext serverContext)
  {
    // The configuration DN is kept by the base class for toString and the fixed priority for
    // ordering.
    super(config.dn(), HDAP_PRIORITY);
    this.serverContext = serverContext;

    // The HTTP Basic path uses the standard Basic header extractor together with the DN-bind
    // strategy.
    final ConditionalFilters.ConditionalFilter httpBasicFilter = Authorization.newConditionalHttpBasicAuthenticationFilter(
        new DnAuthenticationStrategy(serverContext), CredentialExtractors.httpBasicExtractor());
    final ConditionalFilters.ConditionalFilter anonymousFilter =
        ConditionalFilters.asConditionalFilter(this::newAnonymousFilter);
    // One provider is shared by both JWT filters, so tokens are signed and verified with secrets
    // from the same store.
    JwtFactories.JwtSecretsProvider secretsProvider =
        newSecretsProvider(JwtFactories.JWT_CLOCK, config, serverContext);
    // The anonymous filter is placed last in the list, after the HTTP Basic and both JWT filters.
    this.delegate = ConditionalFilters.asConditionalFilter(Authorization.newAuthorizationFilter(
        List.of(httpBasicFilter,
            jwtAuthenticationFilter(config, serverContext, secretsProvider),
            jwtAuthorizationFilter(serverContext, secretsProvider),
            anonymousFilter)));
  }

  /**
   * Performs no authentication: the connection's socket is passed on in whatever state it already
   * has.
   */
  private Promise<Response, NeverThrowsException> newAnonymousFilter(
      final Context context, final Request request, final Handler next)
  {
    LdapClient ldapClientForSchema = serverContext.getRootConnection().asLdapClient();
    LdapClientSocket ldapClientSocket = ((HttpClientConnectionContext)
        context.asContext(HttpClientConnectionContext.class)).getLdapClientSocket();
    LdapClientContext ldapClientContext = new LdapClientContext(context, ldapClientForSchema, ldapClientSocket);
    return next.handle(ldapClientContext, request);
  }

  @VisibleForTesting
  static JwtFactories.JwtSecretsProvider newSecretsProvider(
      final Clock clock, final HdapAuthorizationMechanismCfg config, final ServerContext serverContext)
  {
    // The same store serves both signing and verification purposes.
    Purpose<?>[] purposes = new Purpose<?>[]{Purpose.SIGN, Purpose.VERIFY};
    // A null key alias selects the pepper-derived store; otherwise the named alias is read from
    // the configured key manager provider.
    return JwtFactories.newSecretsProvider(clock,
        config.getJwtKeyAlias() == null
            ? defaultSecretStore(config, serverContext, clock, purposes)
            : keyStoreSecretStore(config, serverContext, clock, config.getJwtKeyAlias()), purposes);
  }

  private static SecretStores.SecretKeyStore defaultSecretStore(final HdapAuthorizationMechanismCfg config,
      final ServerContext serverContext, final Clock clock, final Purpose<?>... purposes)
  {
    // The digest algorithm is taken from the configured JWS algorithm, so key derivation follows
    // the token signing algorithm.
    final String algorithm = JwsAlgorithm.parseAlgorithm(config.getJwtAlgorithm()).getMdAlgorithm();
    SecretStores.SecretKeyGenerator<SecretKeySpec> secretKeyGenerator =
        new DigestKeyGenerator(serverContext.getCryptoManager().getDeploymentPepper(), algorithm);
    return new SecretStores.SecretKeyStore(clock, secretKeyGenerator, purposes);
  }

  private static KeySecretStoreAdapter keyStoreSecretStore(final HdapAuthorizationMechanismCfg config,
      final ServerContext serverContext, final Clock clock, final String alias)
  {
    // The key manager provider is looked up by the DN given in the configuration.
    final KeyManagerProvider<?> keyManagerProvider =
        serverContext.getKeyManagerProvider(config.getJwtKeyManagerProviderDn());
    return new KeySecretStoreAdapter(clock, keyManagerProvider, alias);
  }

  private ConditionalFilters.ConditionalFilter jwtAuthenticationFilter(
      final HdapAuthorizationMechanismCfg config,
      final ServerContext serverContext,
      final JwtFactories.JwtSecretsProvider secretsProvider)
  {
    // The configured validity period is read as a number of seconds.
    final JwsAlgorithm jwsAlgorithm = JwsAlgorithm.parseAlgorithm(config.getJwtAlgorithm());
    final ConditionalFilters.ConditionalFilter jwtAuthenticationFilter = JwtFilters.newJwtAuthenticationFilter(
        secretsProvider, jwsAlgorithm, Duration.ofSeconds(config.getJwtValidityPeriod()), serverContext.getSchema());

    // Restoring the proxied authorization identity from Jwt subject
    // (jwt authentication filter sets authz context to contain the subject)
    return ConditionalFilters.newConditionalFilter(
        Filters.chainOf(jwtAuthenticationFilter.getFilter(), this::addLdapClientContext),
        jwtAuthenticationFilter.getCondition());
  }

  /**
   * Runs after a JWT filter. It reads the user entry with all user and operational attributes
   * through the root connection, proxies the client connection as that entry, then passes the new
   * context on.
   */
  private Promise<Response, NeverThrowsException> addLdapClientContext(
      final Context context, final Request request, final Handler next)
  {
    try
    {
      String userDn = dnFromContext(context);
      // blockingGet makes the read synchronous; a missing entry or other failure surfaces as a
      // RuntimeException caught below.
      SearchResultEntry userEntry = serverContext.getRootConnection().asLdapClientSocket()
          .readEntry(Dn.valueOf(userDn), "*", "+")
          .blockingGet();
      LdapClient ldapClientForSchema = serverContext.getRootConnection().asLdapClient();
      LdapClientSocket ldapClientSocket = ((HttpClientConnectionContext)
          context.asContext(HttpClientConnectionContext.class)).proxyAs(userEntry).getLdapClientSocket();
      ((HttpLogContext) context.asContext(HttpLogContext.class)).setAuthUser(userDn);
      return next.handle(new LdapClientContext(context, ldapClientForSchema, ldapClientSocket), request);
    }
    catch (RuntimeException e)
    {
      // Errors become an HTTP error response built from the unwrapped LdapException instead of
      // propagating.
      return InternalProxyAuthzFilter.asErrorResponse(unwrapRxException(e));
    }
  }

  /**
   * Prefers the DN from a JwtSigningContext, then the "dn" entry of a SecurityContext's
   * authorization map (empty string if absent), and returns null when neither context exists.
   */
  private static String dnFromContext(final Context context)
  {
    if (context.containsContext(JwtSigningContext.class))
    {
      return context.asContext(JwtSigningContext.class).dn();
    }
    if (context.containsContext(SecurityContext.class))
    {
      return context.asContext(SecurityContext.class).getAuthorization().getOrDefault("dn", "").toString();
    }
    return null;
  }

  private ConditionalFilters.ConditionalFilter jwtAuthorizationFilter(
      final ServerContext serverContext, final JwtFactories.JwtSecretsProvider secretsProvider)
  {
    // Restoring the proxied authorization identity from Jwt subject
    // (jwt authorization filter sets authz context to contain the subject)
    final ConditionalFilters.ConditionalFilter jwtAuthorizationFilter =
        JwtFilters.newJwtAuthorizationFilter(secretsProvider, serverContext.getSchema());
    // Chained the same way as the authentication filter, but built without an algorithm or
    // validity period.
    return ConditionalFilters.newConditionalFilter(
        Filters.chainOf(jwtAuthorizationFilter.getFilter(), this::addLdapClientContext),
        jwtAuthorizationFilter.getCondition());
  }

  @Override
  ConditionalFilters.ConditionalFilter getDelegate()
  {
    return delegate;
  }
}
