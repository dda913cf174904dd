/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * opens key stores through the JDK's KeyStore.
 */
package org.braledex.opendj.security;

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
}
