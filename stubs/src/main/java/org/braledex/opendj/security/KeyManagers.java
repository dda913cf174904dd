/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * opens key stores through the JDK's KeyStore.
 */
package org.braledex.opendj.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.SortedSet;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.braledex.i18n.LocalizableMessage;

/** Opens key stores. */
public final class KeyManagers {
    private KeyManagers() {
    }

    /**
     * Returns a key store of the given type with no file behind it: a new empty one, or the token
     * itself for PKCS11.
     *
     * @param type the JCA key store type
     * @param password the store password, or {@code null}
     * @return the loaded key store
     * @throws KeyStoreException if the store cannot be created or opened
     */
    public static KeyStore loadKeyStore(final String type, final char[] password) throws KeyStoreException {
        final KeyStore keyStore = KeyStore.getInstance(type);
        try {
            keyStore.load(null, password);
        } catch (final IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
        return keyStore;
    }

    /**
     * Loads a key store from a file.
     *
     * @param path the key store file
     * @param password the store password
     * @param type the JCA key store type
     * @return the loaded key store
     * @throws IOException if the file cannot be read or the password is wrong
     * @throws GeneralSecurityException if the store cannot be decoded
     */
    public static KeyStore loadKeyStore(final Path path, final char[] password, final String type)
            throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * Loads the key store from the stream with the given PIN (null for none). A failure, a wrong PIN
     * included, is raised with the JDK's exception as its cause: for a wrong PIN that is an
     * IOException caused by an UnrecoverableKeyException.
     *
     * @throws IOException if the stream cannot be read
     * @throws LocalizedKeyStoreException if the key store cannot be loaded
     */
    public static void loadKeyStore(KeyStore keyStore, InputStream in, char[] pin)
            throws IOException, LocalizedKeyStoreException {
        try {
            keyStore.load(in, pin);
        } catch (IOException | GeneralSecurityException e) {
            throw new LocalizedKeyStoreException(
                    LocalizableMessage.raw("The key store could not be loaded: %s", e.getMessage()), e);
        }
    }

    /**
     * Returns a key manager presenting only the certificates of the aliases (any of them, whatever
     * the peer asks for), none when the set is empty.
     */
    public static X509ExtendedKeyManager useAnyCertificate(X509KeyManager keyManager, String friendlyName,
            SortedSet<String> aliases) {
        return new X509ExtendedKeyManager() {
            private String choose(String[] keyTypes) {
                for (String keyType : keyTypes) {
                    String[] candidates = keyManager.getServerAliases(keyType, null);
                    if (candidates != null) {
                        for (String alias : candidates) {
                            if (aliases.contains(alias)) {
                                return alias;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                return choose(keyTypes);
            }

            @Override
            public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
                return choose(keyTypes);
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return choose(new String[] { keyType });
            }

            @Override
            public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
                return choose(new String[] { keyType });
            }

            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return filter(keyManager.getClientAliases(keyType, issuers));
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return filter(keyManager.getServerAliases(keyType, issuers));
            }

            private String[] filter(String[] candidates) {
                return candidates == null ? null : Arrays.stream(candidates)
                        .filter(aliases::contains).toArray(String[]::new);
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                return keyManager.getCertificateChain(alias);
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return keyManager.getPrivateKey(alias);
            }
        };
    }
}
