/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * the TLS settings of a connection, as a JDK SSLContext.
 */
package org.braledex.opendj.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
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

    public SSLContext sslContext() {
        return sslContext;
    }

    /** Returns the trust managers, USE_JVM_TRUST_MANAGER for the JVM's. */
    public TrustManager[] trustManagers() {
        return trustManagers;
    }

    /** Returns the factory of TLS sockets of these settings, restricted to their cipher suites and protocols. */
    public SSLSocketFactory socketFactory() {
        final SSLSocketFactory factory = sslContext.getSocketFactory();
        return new SSLSocketFactory() {
            private Socket restrict(Socket socket) {
                if (enabledCipherSuites != null && !enabledCipherSuites.isEmpty()) {
                    ((SSLSocket) socket).setEnabledCipherSuites(enabledCipherSuites.toArray(new String[0]));
                }
                if (enabledProtocols != null && !enabledProtocols.isEmpty()) {
                    ((SSLSocket) socket).setEnabledProtocols(enabledProtocols.toArray(new String[0]));
                }
                return socket;
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return factory.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return factory.getSupportedCipherSuites();
            }

            @Override
            public Socket createSocket() throws IOException {
                return restrict(factory.createSocket());
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                return restrict(factory.createSocket(socket, host, port, autoClose));
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return restrict(factory.createSocket(host, port));
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                return restrict(factory.createSocket(host, port, localHost, localPort));
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return restrict(factory.createSocket(host, port));
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                    throws IOException {
                return restrict(factory.createSocket(address, port, localAddress, localPort));
            }
        };
    }

    /** Returns the SSL context these settings make. */
    public SSLContext getSslContext() {
        return sslContext;
    }
}
