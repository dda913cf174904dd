/*
 * Stand-in for the directory server's file-based key and trust manager providers
 * (org.evdevex.server.extensions), a part of the host that is not in this project: a store file of
 * the instance, whose PIN the configuration holds.
 */
package org.evdevex.server.extensions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.server.config.server.FileBasedKeyManagerProviderCfg;
import org.braledex.opendj.server.config.server.FileBasedTrustManagerProviderCfg;
import org.evdevex.server.api.KeyManagerProvider;
import org.evdevex.server.api.TrustManagerProvider;

/** The keys of a key store file. */
public final class FileBasedKeyManagerProvider extends KeyManagerProvider<FileBasedKeyManagerProviderCfg> {
    private final Path file;
    private final String type;
    private final String pin;

    public FileBasedKeyManagerProvider(Path instanceRoot, FileBasedKeyManagerProviderCfg cfg) {
        this(instanceRoot, cfg.getKeyStoreFile(), cfg.getKeyStoreType(), cfg.getKeyStorePin());
    }

    private FileBasedKeyManagerProvider(Path instanceRoot, String file, String type, String pin) {
        this.file = instanceRoot.resolve(file);
        this.type = type != null ? type : "PKCS12";
        this.pin = pin;
    }

    /** Returns the provider of trust managers trusting the certificates of the trust store the configuration names. */
    public static TrustManagerProvider<FileBasedTrustManagerProviderCfg> newTrustManagerProvider(Path instanceRoot,
            FileBasedTrustManagerProviderCfg cfg) {
        FileBasedKeyManagerProvider store = new FileBasedKeyManagerProvider(instanceRoot, cfg.getTrustStoreFile(),
                cfg.getTrustStoreType(), cfg.getTrustStorePin());
        return new TrustManagerProvider<>() {
            @Override
            public TrustManager[] getTrustManagers() throws LdapException {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init(store.getKeyStore());
                    return factory.getTrustManagers();
                } catch (GeneralSecurityException e) {
                    throw LdapException.newLdapException(ResultCode.OTHER, e.getMessage(), e);
                }
            }
        };
    }

    @Override
    public KeyStore getKeyStore() throws LdapException {
        try (InputStream in = Files.newInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(in, getKeyPin());
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw LdapException.newLdapException(ResultCode.OTHER, "Cannot read the key store " + file, e);
        }
    }

    @Override
    protected char[] getKeyPin() {
        return pin != null ? pin.toCharArray() : null;
    }
}
