/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * the TLS settings of a connection, as a JDK SSLContext.
 */
package org.braledex.opendj.security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/** The TLS settings of a connection: the key manager presenting our certificate and the trust manager. */
public final class SslOptions {
    private final SSLContext sslContext;

    private SslOptions(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Returns TLS settings using the given managers; a null key manager presents no certificate.
     *
     * @throws KeyManagementException if TLS cannot be set up with them
     */
    public static SslOptions newSslOptions(KeyManager keyManager, TrustManager trustManager)
            throws KeyManagementException {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManager != null ? new KeyManager[] { keyManager } : null,
                    trustManager != null ? new TrustManager[] { trustManager } : null, null);
            return new SslOptions(context);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyManagementException(e);
        }
    }

    /** Returns the cipher suites the Java runtime supports. */
    public static List<String> supportedCipherSuites() {
        try {
            return List.of(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
        } catch (NoSuchAlgorithmException e) {
            return List.of();
        }
    }

    /** Returns the SSL context these settings make. */
    public SSLContext getSslContext() {
        return sslContext;
    }
}
