package org.evdevex.server.util;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.security.KeyManagers;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.util.Options;
import org.evdevex.messages.ServerMessages;
import org.evdevex.server.api.KeyManagerProvider;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;

/**
 * Utility methods to handle SSL.
 */
public final class SslUtils {

  /** Prevent instantiation. */
  private SslUtils() {
  }

  /**
   * Returns the SSL options used to create LDAP connections to discover servers.
   *
   * @param trustManagerProviderDn
   *          Provides the trust managers to use with LDAP connections.
   * @param keyManagerProviderDn
   *          Provides the key managers to use with LDAP connections.
   * @param friendlyName
   *          A friendly name used when logging errors with SSL contexts.
   * @param sslCertNicknames
   *          A sorted set of certificate aliases to use when creating SSL context.
   * @param sslCipherSuites
   *          A list of cipher suites to enable with LDAP connections.
   * @param sslProtocols
   *          A list of SSL protocol versions to enable with LDAP connections.
   * @param serverContext
   *          The server context used to get trust or key managers.
   * @param connectionSecurity
   *          Indicates whether connections to servers should use SSL or StartTLS.
   * @return A set of options that can be used to create LDAP connections.
   */
  public static Options createOptionsForSslContext(Dn trustManagerProviderDn, Dn keyManagerProviderDn,
      String friendlyName, SortedSet<String> sslCertNicknames, SortedSet<String> sslCipherSuites,
      SortedSet<String> sslProtocols, ServerContext serverContext, ConnectionSecurity connectionSecurity) {
    Options options = Options.defaultOptions();
    // A connection that is not secure gets the default options with no SSL settings at all.
    if (!connectionSecurity.isSecure()) {
      return options;
    }

    try {
      return options
          .set(LdapClients.SSL_OPTIONS, createSslOptions(Collections.singletonList(trustManagerProviderDn),
              keyManagerProviderDn, friendlyName, sslCertNicknames, sslCipherSuites, sslProtocols, serverContext))
          .set(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS, connectionSecurity == ConnectionSecurity.STARTTLS);
    } catch (LdapException | GeneralSecurityException e) {
      ServerLoggers.PROTOCOL_SSL.error(ServerMessages.ERR_SERVICE_DISCOVERY_MECHANISM_CANNOT_CREATE_SSL_CONTEXT,
          friendlyName, e);
      // A failure to build the SSL options is logged and does not propagate, so the caller
      // receives the same default options as for a non-secure connection.
      return options;
    }
  }

  /**
   * Returns the SSL options built from the given key and trust manager providers.
   *
   * @param trustManagerProviderDns
   *          Provide the trust managers to use with LDAP connections.
   * @param keyManagerProviderDn
   *          Provide the key managers to use with LDAP connections.
   * @param friendlyName
   *          A friendly name used when logging errors with SSL contexts.
   * @param sslCertNicknames
   *          A sorted set of certificate aliases to use when creating SSL context.
   * @param sslCipherSuites
   *          A list of cipher suites to enable with LDAP connections.
   * @param sslProtocols
   *          A list of SSL protocol versions to enable with LDAP connections.
   * @param serverContext
   *          The server context used to get trust or key managers.
   * @return A set of options that can be used to create LDAP connections.
   */
  public static SslOptions createSslOptions(Collection<Dn> trustManagerProviderDns, Dn keyManagerProviderDn,
      String friendlyName, SortedSet<String> sslCertNicknames, SortedSet<String> sslCipherSuites,
      SortedSet<String> sslProtocols, ServerContext serverContext) throws KeyManagementException, LdapException {
    // An empty cipher suite or protocol set is passed as null rather than as an empty collection.
    return SslOptions.newSslOptions(getKeyManagers(keyManagerProviderDn, friendlyName, sslCertNicknames, serverContext),
        getTrustManagers(trustManagerProviderDns, serverContext))
        .enabledCipherSuites(!sslCipherSuites.isEmpty() ? sslCipherSuites : null)
        .enabledProtocols(!sslProtocols.isEmpty() ? sslProtocols : null);
  }

  /**
   * Returns an SSL context built from the given key and trust manager providers.
   *
   * @param trustManagerProviderDns
   *          Provide the trust managers to use with LDAP connections.
   * @param keyManagerProviderDn
   *          Provide the key managers to use with LDAP connections.
   * @param friendlyName
   *          A friendly name used when logging errors with SSL contexts.
   * @param sslCertNicknames
   *          A sorted set of certificate aliases to use when creating SSL context.
   * @param serverContext
   *          The server context used to get trust or key managers.
   * @return The SSL context.
   */
  public static SSLContext createSslContext(Collection<Dn> trustManagerProviderDns, Dn keyManagerProviderDn,
      String friendlyName, SortedSet<String> sslCertNicknames, ServerContext serverContext)
      throws LdapException, KeyManagementException {
    // The empty sets are turned into null by createSslOptions, so the context is built with no
    // explicit cipher suite or protocol restriction.
    return createSslOptions(trustManagerProviderDns, keyManagerProviderDn, friendlyName, sslCertNicknames,
        Collections.emptySortedSet(), Collections.emptySortedSet(), serverContext).sslContext();
  }

  /**
   * Returns the list of {@link KeyManager} to use for accessing SSL certificates and private keys.
   *
   * @param keyManagerProviderDn
   *          The provider used to get the key managers.
   * @param friendlyName
   *          A friendly name used when logging errors with SSL contexts.
   * @param sslCertNicknames
   *          A sorted set of certificate aliases to use when creating SSL context.
   * @param serverContext
   *          The server context used to get key managers.
   * @return A list of {@link KeyManager} to use for accessing SSL certificates and private keys.
   */
  public static KeyManager[] getKeyManagers(Dn keyManagerProviderDn, String friendlyName,
      Set<String> sslCertNicknames, ServerContext serverContext) throws LdapException {
    // A null provider DN is not an error: no client certificate can be offered.
    if (keyManagerProviderDn == null) {
      return SslOptions.USE_EMPTY_KEY_MANAGER;
    }

    final KeyManagerProvider<?> keyManagerProvider = serverContext.getKeyManagerProvider(keyManagerProviderDn);

    final KeyManager[] keyManagers = keyManagerProvider.getKeyManagers();
    // A provider that returns null key managers is treated like a missing provider.
    if (keyManagers == null) {
      return SslOptions.USE_EMPTY_KEY_MANAGER;
    }

    // An empty keystore is logged and replaced by the empty key manager, and any requested
    // nicknames are ignored.
    if (!keyManagerProvider.containsAtLeastOneKey()) {
      // the keystore does not contain any valid user certificate.
      ServerLoggers.PROTOCOL_SSL.error(ServerMessages.ERR_INVALID_KEYSTORE, friendlyName);
      return SslOptions.USE_EMPTY_KEY_MANAGER;
    } else if (!sslCertNicknames.isEmpty()) {

      // The nicknames are copied so that removeIf does not modify the caller's set.
      final SortedSet<String> aliases = new TreeSet<>(sslCertNicknames);
      // Remove any entries that do not include both a certificate and a private key.
      aliases.removeIf(alias -> !checkPrivateKeyEntry(keyManagers, friendlyName, alias));
      // This check only logs. The key managers are still wrapped below with the empty alias set.
      if (aliases.isEmpty()) {
        // there is no valid certificate available
        ServerLoggers.PROTOCOL_SSL.error(ServerMessages.ERR_INVALID_KEYSTORE, friendlyName);
      }

      // Wrap each key manager so that it only uses the remaining aliases.
      KeyManager[] newKeyManagers = new KeyManager[keyManagers.length];
      for (int i = 0; i < keyManagers.length; i++) {
        // Every key manager from the provider must be an X509KeyManager, otherwise this cast
        // throws ClassCastException.
        newKeyManagers[i] = KeyManagers.useAnyCertificate((X509KeyManager) keyManagers[i], friendlyName, aliases);
      }
      return newKeyManagers;
    }

    // With no nicknames requested, the provider's key managers are returned unwrapped and may pick
    // any alias.
    return keyManagers;
  }

  /**
   * Returns true as soon as one X509KeyManager has both a private key and a non-empty certificate
   * chain for the alias. Other key manager types are skipped.
   */
  private static boolean checkPrivateKeyEntry(KeyManager[] keyManagers, final String componentName,
      final String alias) {
    for (final KeyManager keyManager : keyManagers) {
      if (keyManager instanceof X509KeyManager) {
        final X509KeyManager x509KeyManager = (X509KeyManager) keyManager;
        // Find the certificate entry
        if (x509KeyManager.getPrivateKey(alias) != null) {
          final X509Certificate[] certificateChain = x509KeyManager.getCertificateChain(alias);
          if (certificateChain != null && certificateChain.length > 0) {
            try {
              // Only the first certificate in the chain is checked for validity.
              certificateChain[0].checkValidity();
            } catch (CertificateExpiredException e) {
              // The certificate has expired.
              ServerLoggers.PROTOCOL_SSL.error(ServerMessages.ERR_KEYSTORE_INVALID_KEY_EXPIRED, alias,
                  componentName);
            } catch (CertificateNotYetValidException e) {
              // The certificate is not yet valid.
              ServerLoggers.PROTOCOL_SSL.error(ServerMessages.ERR_KEYSTORE_INVALID_KEY_NOT_YET_VALID, alias,
                  componentName);
            }
            // An expired or not yet valid certificate is only logged. The alias still counts as
            // usable and stays in the alias set.
            return true;
          }
        }
      }
    }

    // Either the named certificate does not exist in the key manager or it
    // does not include a private key.
    ServerLoggers.PROTOCOL_SSL.error(ServerMessages.ERR_KEYSTORE_DOES_NOT_CONTAIN_ALIAS, alias, componentName);
    // An alias that no key manager can serve is logged and removed from the set by the caller.
    return false;
  }

  /**
   * Returns the list of {@link TrustManager} to use for accessing trusted SSL certificates.
   *
   * @param trustManagerProviderDns
   *          The list of providers used to get the trust managers.
   * @param serverContext
   *          The server context used to get trust managers.
   * @return An array of {@link TrustManager} to use for accessing trusted SSL certificates.
   */
  public static TrustManager[] getTrustManagers(Collection<Dn> trustManagerProviderDns, ServerContext serverContext) throws LdapException {
    // The list is presized for one entry per provider, though a provider may add several managers
    // or none.
    final List<TrustManager> trustManagers = new ArrayList<>(trustManagerProviderDns.size());
    for (Dn dn : trustManagerProviderDns) {
      TrustManager[] managers = getTrustManagers(serverContext, dn);
      // Providers that return null contribute no trust managers.
      if (managers != null) {
        trustManagers.addAll(Arrays.asList(managers));
      }
    }
    // With no trust managers from any provider, the JVM's own trust manager is used. Otherwise
    // every collected manager is combined into a single manager through TrustManagers.trustAny.
    return trustManagers.isEmpty()
        ? SslOptions.USE_JVM_TRUST_MANAGER
        : new TrustManager[] { TrustManagers.trustAny(trustManagers) };
  }

  private static TrustManager[] getTrustManagers(ServerContext serverContext, Dn dn) throws LdapException {
    return serverContext.getTrustManagerProvider(dn).getTrustManagers();
  }

  /**
   * Checks if the SSL protocols and ciphers are supported by the JVM.
   *
   * @param cipherSuites
   *          The requested cipher suites.
   * @param protocols
   *          The requested SSL protocols.
   * @param cipherError
   *          The cipher error message creator.
   * @param protocolError
   *          The protocol error message creator.
   * @return The list of errors detected.
   */
  public static Collection<LocalizableMessage> verifySslCiphersAndProtocols(Collection<String> cipherSuites,
      Collection<String> protocols,
      LocalizableMessageDescriptor.Arg1<Object> cipherError, LocalizableMessageDescriptor.Arg1<Object> protocolError) {
    Collection<LocalizableMessage> errors = new ArrayList<>();
    // The requested names are copied so that the caller's collections are left unchanged.
    // removeAll drops every occurrence of a supported name and keeps the order of the rest. For
    // example, requested [A, B, B] with only A supported leaves [B, B].
    Collection<String> unknownCiphers = new ArrayList<>(cipherSuites);
    unknownCiphers.removeAll(SslOptions.supportedCipherSuites());
    if (!unknownCiphers.isEmpty()) {
      errors.add(cipherError.get(unknownCiphers));
    }
    Collection<String> unknownProtocols = new ArrayList<>(protocols);
    unknownProtocols.removeAll(SslOptions.supportedProtocols());
    if (!unknownProtocols.isEmpty()) {
      errors.add(protocolError.get(unknownProtocols));
    }
    // The list is empty when every cipher suite and protocol is supported. It holds at most two
    // messages, one for all unknown ciphers and one for all unknown protocols.
    return errors;
  }
}
