/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * the trust managers a connection may use.
 */
package org.braledex.opendj.security;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.TrustManager;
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

    /** Returns a trust manager trusting what any of the given X509 trust managers trusts. */
    public static X509TrustManager trustAny(List<TrustManager> trustManagers) {
        List<X509TrustManager> managers = new ArrayList<>();
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                managers.add((X509TrustManager) trustManager);
            }
        }
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain, authType, true);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain, authType, false);
            }

            private void check(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
                CertificateException failure = new CertificateException("No trust manager trusts the certificate");
                for (X509TrustManager manager : managers) {
                    try {
                        if (client) {
                            manager.checkClientTrusted(chain, authType);
                        } else {
                            manager.checkServerTrusted(chain, authType);
                        }
                        return;
                    } catch (CertificateException e) {
                        failure = e;
                    }
                }
                throw failure;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return managers.stream().flatMap(m -> Arrays.stream(m.getAcceptedIssuers()))
                        .toArray(X509Certificate[]::new);
            }
        };
    }
}
