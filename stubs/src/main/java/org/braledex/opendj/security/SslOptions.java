/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * the TLS settings of a connection, as a JDK SSLContext.
 */
package org.braledex.opendj.security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/** The TLS settings of a connection: the key manager presenting our certificate and the trust manager. */
public final class SslOptions {
    /** No key manager: no certificate is presented. */
    public static final KeyManager[] USE_EMPTY_KEY_MANAGER = new KeyManager[0];
    /** The trust manager of the JVM, which trusts the certificates of its cacerts. */
    public static final TrustManager[] USE_JVM_TRUST_MANAGER = null;
    private final SSLContext sslContext;
    private final TrustManager[] trustManagers;
    private Collection<String> enabledCipherSuites;
    private Collection<String> enabledProtocols;

    private SslOptions(SSLContext sslContext, TrustManager[] trustManagers) {
        this.sslContext = sslContext;
        this.trustManagers = trustManagers;
    }

    /**
     * Returns TLS settings using the given managers: USE_EMPTY_KEY_MANAGER presents no
     * certificate, USE_JVM_TRUST_MANAGER trusts what the JVM trusts.
     *
     * @throws KeyManagementException if TLS cannot be set up with them
     */
    public static SslOptions newSslOptions(KeyManager[] keyManagers, TrustManager[] trustManagers)
            throws KeyManagementException {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, trustManagers, null);
            return new SslOptions(context, trustManagers);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyManagementException(e);
        }
    }

    /**
     * Returns TLS settings using the given managers; a null key manager presents no certificate.
     *
     * @throws KeyManagementException if TLS cannot be set up with them
     */
    public static SslOptions newSslOptions(KeyManager keyManager, TrustManager trustManager)
            throws KeyManagementException {
        return newSslOptions(keyManager != null ? new KeyManager[] { keyManager } : null,
                trustManager != null ? new TrustManager[] { trustManager } : null);
    }

    /** Returns the cipher suites the Java runtime supports. */
    public static List<String> supportedCipherSuites() {
        try {
            return List.of(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
        } catch (NoSuchAlgorithmException e) {
            return List.of();
        }
    }

    /** Returns the TLS protocols the Java runtime supports. */
    public static List<String> supportedProtocols() {
        try {
            return List.of(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
        } catch (NoSuchAlgorithmException e) {
            return List.of();
        }
    }

    /** Restricts the cipher suites to these; null or none lets the JVM's defaults be. */
    public SslOptions enabledCipherSuites(Collection<String> cipherSuites) {
        this.enabledCipherSuites = cipherSuites;
        return this;
    }

    /** Restricts the protocols to these; null or none lets the JVM's defaults be. */
    public SslOptions enabledProtocols(Collection<String> protocols) {
        this.enabledProtocols = protocols;
        return this;
    }

    /** Returns the cipher suites to enable, null or none for the JVM's defaults. */
    public Collection<String> getEnabledCipherSuites() {
        return enabledCipherSuites;
    }

    /** Returns the protocols to enable, null or none for the JVM's defaults. */
    public Collection<String> getEnabledProtocols() {
        return enabledProtocols;
    }

    public SSLContext sslContext() {
        return sslContext;
    }

    /** Returns the trust managers, USE_JVM_TRUST_MANAGER for the JVM's. */
    public TrustManager[] trustManagers() {
        return trustManagers;
    }

    /** Returns the SSL context these settings make. */
    public SSLContext getSslContext() {
        return sslContext;
    }
}
