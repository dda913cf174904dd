package org.evdevex.server.discovery;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Options;
import org.evdevex.messages.CoreMessages;
import org.evdevex.messages.ProtocolMessages;
import org.evdevex.server.api.KeyManagerProvider;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.CryptoManager;
import org.evdevex.server.util.SelectableCertificateKeyManager;
import org.evdevex.server.util.StaticUtils;

/** Helper methods for creating and configuring objects used for SSL and StartTLS. */
final class SslUtils {

  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  private SslUtils() {
    // Not used.
  }

  /**
   * Computes the connection options used for creating SSL or StartTLS connections.
   *
   * @param trustManagerProviderDn
   *            the DN of the trust manager
   * @param keyManagerProviderDn
   *            the DN of the key manager
   * @param configFriendlyName
   *             the friendly name of the object using this context
   * @param sslCertNickname
   *            the alias (nick name) of the certificate(s) to use or an empty collection to use
   *            them all.
   * @param serverContext
   *            The server context
   * @param connectionSecurity
   *            Indicates the connection security of the configuration
   * @return the created connection options, or the default options if no security is used or
   *         the SSL options could not be created
   */
  static Options createOptionsForSslContext(Dn trustManagerProviderDn, Dn keyManagerProviderDn,
      String configFriendlyName, SortedSet<String> sslCertNickname, ServerContext serverContext,
      ConnectionSecurity connectionSecurity) {
    // Both the no-security path and the failure path return these defaults, so a failure here
    // means plain connections without SSL options rather than an exception.
    Options options = Options.defaultOptions();
    if (ConnectionSecurity.NONE.equals(connectionSecurity)) {
      return options;
    }

    try {
      final CryptoManager cryptoMgr = serverContext.getCryptoManager();
      SslOptions sslOptions = SslOptions
            .newSslOptions(getKeyManagers(keyManagerProviderDn, configFriendlyName, sslCertNickname, serverContext),
                getTrustManagers(trustManagerProviderDn, serverContext))
            .enabledCipherSuites(cryptoMgr.getSslCipherSuites())
            .enabledProtocols(cryptoMgr.getSslProtocols());
      // STARTTLS is flagged only for the STARTTLS setting. For SSL the flag is false, so the SSL
      // options apply from the start of the connection.
      return options
            .set(LdapConnectionFactory.SSL_OPTIONS, sslOptions)
            .set(LdapConnectionFactory.SSL_USE_STARTTLS, ConnectionSecurity.STARTTLS.equals(connectionSecurity));
    } catch (LdapException | GeneralSecurityException e) {
      // The error is logged, not rethrown; the caller always receives usable options.
      logger.error(CoreMessages.ERR_SERVICE_DISCOVERY_MECHANISM_CANNOT_CREATE_SSL_CONTEXT,
          configFriendlyName, StaticUtils.stackTraceToSingleLineString(e));
      return options;
    }
  }

  /**
   * Returns an array of key managers using the provided DN that can be selected based on the aliases.
   *
   * @param keyManagerProviderDn
   *            the DN of the key manager provider
   * @param configFriendlyName
   *             the friendly name of the object using this context
   * @param sslCertAliases
   *            the aliases of the certificates we should consider
   * @param serverContext
   *            The server context
   * @return an array of key managers
   * @throws LdapException
   *             if an error occurs
   */
  private static KeyManager[] getKeyManagers(Dn keyManagerProviderDn, String configFriendlyName,
      SortedSet<String> sslCertAliases, ServerContext serverContext) throws LdapException {
    // Without a key manager provider, an empty key manager is used and no client certificate can
    // be presented.
    if (keyManagerProviderDn == null) {
      return SslOptions.USE_EMPTY_KEY_MANAGER;
    }
    KeyManagerProvider<?> keyManagerProvider = serverContext.getKeyManagerProvider(keyManagerProviderDn);
    KeyManager[] keyManagers = keyManagerProvider.getKeyManagers();
    // A provider that yields no key managers is treated the same way as having no provider.
    if (keyManagers == null) {
      return SslOptions.USE_EMPTY_KEY_MANAGER;
    }

    // Check that we have some certificate keys in our configured key store.
    if (!keyManagerProvider.containsAtLeastOneKey()) {
      logger.error(ProtocolMessages.ERR_INVALID_KEYSTORE, configFriendlyName);
      logger.warn(ProtocolMessages.INFO_DISABLE_CONNECTION, configFriendlyName);
      // A keystore with no keys is reported as invalid, and the connection falls back to an empty
      // key manager.
      return SslOptions.USE_EMPTY_KEY_MANAGER;
    }

    if (sslCertAliases.isEmpty()) {
      // If no alias is specified, consider them all.
      return keyManagers;
    }

    // Check that all referenced certificate aliases are actually in our store.
    SortedSet<String> sslCertAliasesToUse = new TreeSet<>(sslCertAliases);
    // This works on a copy, so removing missing aliases never changes the caller's set.
    Iterator<String> it = sslCertAliasesToUse.iterator();
    while (it.hasNext()) {
      if (!keyManagerProvider.containsKeyWithAlias(it.next())) {
        logger.error(ProtocolMessages.ERR_KEYSTORE_DOES_NOT_CONTAIN_ALIAS, sslCertAliasesToUse,
            configFriendlyName);
        it.remove();
      }
    }

    // If no configured alias exists, the wrap below still happens, with an empty alias set.
    if (sslCertAliasesToUse.isEmpty()) {
      logger.warn(ProtocolMessages.INFO_DISABLE_CONNECTION, configFriendlyName);
    }
    return SelectableCertificateKeyManager.wrap(keyManagers, sslCertAliasesToUse, configFriendlyName);
  }

  /**
   * Returns an array of trust managers using the provided DN.
   *
   * @param trustManagerProviderDn
   *            the DN of the trust manager provider
   * @param serverContext
   *            The server context
   * @return an array of trust managers
   * @throws LdapException
   *             if an error occurs
   */
  private static TrustManager[] getTrustManagers(Dn trustManagerProviderDn, ServerContext serverContext)
      throws LdapException {
    // Any LdapException from the lookup propagates to the caller, which then falls back to default
    // options.
    return serverContext.getTrustManagerProvider(trustManagerProviderDn).getTrustManagers();
  }

}
