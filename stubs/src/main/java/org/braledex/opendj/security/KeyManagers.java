/*
 * Stand-in for the maker's security library (org.braledex.opendj.security), which cannot be had:
 * loading the key stores that key managers read.
 */
package org.braledex.opendj.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.braledex.i18n.LocalizableMessage;

/** Key managers and the key stores they read. */
public final class KeyManagers {
    private KeyManagers() {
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
