/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * the trust managers a connection may use.
 */
package org.braledex.opendj.security;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Trust managers. */
public final class TrustManagers {
    private TrustManagers() {
    }

    /** Returns a trust manager which trusts every certificate (the tools' --trustAll). */
    public static X509TrustManager trustAll() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                // Every certificate is trusted.
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // Every certificate is trusted.
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }
}
