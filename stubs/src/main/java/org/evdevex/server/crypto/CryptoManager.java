/*
 * Stand-in for the directory server's crypto manager (org.evdevex.server.crypto), a part of the host
 * that is not in this project. It encrypts with AES/CBC and signs with HmacSHA256 through javax.crypto.
 * Each key travels in the entry that describes it, in the clear: data written with it can be checked
 * and read back by anyone holding the entry, without a master key of the server. The TLS settings of
 * outgoing connections are those of cn=Crypto Manager,cn=config, and the deployment pepper is drawn at
 * random for the life of the server process: keys derived from it hold until the server restarts.
 */
package org.evdevex.server.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.SortedSet;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.server.config.server.CryptoManagerCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.evdevex.server.types.CryptoManagerException;

/** Creates cipher and MAC services whose keys are described by LDAP entries. */
public final class CryptoManager implements org.evdevex.server.types.CryptoManager {
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String MAC_ALGORITHM = "HmacSHA256";
    private static final String ALGORITHM = "ds-cfg-algorithm";
    private static final String KEY = "ds-cfg-symmetric-key";
    private static final String IV = "ds-cfg-initialization-vector";
    private final SecureRandom random = new SecureRandom();
    private final byte[] deploymentPepper = randomBytes(32);
    private final RootCfg rootConfig;

    /** Makes the crypto manager of the configuration. */
    public CryptoManager(RootCfg rootConfig) {
        this.rootConfig = rootConfig;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] read(Entry entry, String attribute) throws CorruptedEntryException {
        ByteString value = entry.parseAttribute(attribute).asByteString();
        if (value == null) {
            throw new CorruptedEntryException(
                    LocalizableMessage.raw("The key entry %s has no %s", entry.getName(), attribute), null);
        }
        return value.toByteArray();
    }

    @Override
    public SortedSet<String> getSslCipherSuites() {
        return setting(CryptoManagerCfg::getSslCipherSuite);
    }

    @Override
    public SortedSet<String> getSslProtocols() {
        return setting(CryptoManagerCfg::getSslProtocol);
    }

    /** Returns the values of the crypto manager's entry, none when the configuration has no such entry. */
    private SortedSet<String> setting(Function<CryptoManagerCfg, SortedSet<String>> values) {
        try {
            return values.apply(rootConfig.getCryptoManager());
        } catch (ConfigException e) {
            return Collections.emptySortedSet();
        }
    }

    @Override
    public byte[] getDeploymentPepper() {
        return deploymentPepper.clone();
    }

    /** Returns a cipher service with no key yet. */
    public CipherService newCipherService() {
        return new CipherService(null, null);
    }

    /** Returns a MAC service with a new random key. */
    public MacService newMacService() throws CryptoManagerException {
        return new MacService(MAC_ALGORITHM, randomBytes(32));
    }

    /**
     * Returns a MAC service with the key the entry describes.
     *
     * @throws CorruptedEntryException if the entry does not describe a key
     */
    public MacService newMacService(Entry macEntry) throws CryptoManagerException {
        return new MacService(new String(read(macEntry, ALGORITHM)), read(macEntry, KEY));
    }

    /** Computes MACs with one key. */
    public static final class MacService {
        private final Entry entry;
        private final Mac mac;

        private MacService(String algorithm, byte[] key) throws CryptoManagerException {
            try {
                mac = Mac.getInstance(algorithm);
                mac.init(new SecretKeySpec(key, algorithm));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new CorruptedEntryException(LocalizableMessage.raw("%s", e), e);
            }
            entry = new LinkedHashMapEntry("cn=mac").addAttribute(ALGORITHM, algorithm).addAttribute(KEY, key);
        }

        /** Returns the entry describing the key. */
        public Entry wrapMacAsLdapEntry() {
            return entry;
        }

        /** Returns the MAC, initialized with the key. */
        public Mac getMac() {
            return mac;
        }
    }

    /** Encrypts and decrypts with its current key. */
    public final class CipherService {
        private byte[] key;
        private byte[] iv;

        private CipherService(byte[] key, byte[] iv) {
            this.key = key;
            this.iv = iv;
        }

        /** Makes a new random key and initialization vector the current ones, and returns this service. */
        public CipherService useKeyForDefaultCipher() {
            key = randomBytes(16);
            iv = randomBytes(16);
            return this;
        }

        /** Returns the entry describing the current key. */
        public Entry currentKeyAsLdapEntry() {
            return new LinkedHashMapEntry("cn=cipher").addAttribute(ALGORITHM, CIPHER_TRANSFORMATION)
                    .addAttribute(KEY, key).addAttribute(IV, iv);
        }

        /**
         * Returns a service whose current key is the one the entry describes.
         *
         * @throws CorruptedEntryException if the entry does not describe a key
         */
        public CipherService useKeyFromEntry(Entry cipherEntry) throws CryptoManagerException {
            read(cipherEntry, ALGORITHM);
            return new CipherService(read(cipherEntry, KEY), read(cipherEntry, IV));
        }

        /** Returns a stream that encrypts what is written to it into the given stream. */
        public OutputStream encryptWithoutKeyId(OutputStream out) throws CryptoManagerException {
            return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE));
        }

        /** Returns a stream that decrypts what it reads from the given stream. */
        public InputStream decrypt(InputStream in) throws CryptoManagerException {
            return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE));
        }

        private Cipher cipher(int mode) throws CryptoManagerException {
            try {
                Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                return cipher;
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new CorruptedEntryException(LocalizableMessage.raw("%s", e), e);
            }
        }
    }
}
