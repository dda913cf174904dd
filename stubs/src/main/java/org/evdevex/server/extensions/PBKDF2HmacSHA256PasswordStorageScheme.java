/*
 * Stand-in for the directory server host's password storage scheme PBKDF2-HMAC-SHA256, which
 * cannot be had. A stored value reads "{PBKDF2-HMAC-SHA256}<iterations>:<base64 of hash then salt>".
 */
package org.evdevex.server.extensions;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;

/** Hashes passwords with PBKDF2-HMAC-SHA256 and checks them. */
public final class PBKDF2HmacSHA256PasswordStorageScheme {
    /** The prefix of the stored values of this scheme. */
    public static final String STORAGE_SCHEME_PREFIX = "{PBKDF2-HMAC-SHA256}";
    private static final int ITERATIONS = 10_000;
    private static final int SALT_LENGTH = 16;
    private static final int HASH_LENGTH = 32;

    private PBKDF2HmacSHA256PasswordStorageScheme() {
    }

    /**
     * Encodes a password with a new random salt, without a running server.
     *
     * @param clearPassword the password
     * @return the stored value, with the scheme prefix
     * @throws LdapException if the JVM cannot compute the hash
     */
    public static String encodeOffline(final byte[] clearPassword) throws LdapException {
        final byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        final byte[] hashAndSalt = Arrays.copyOf(hash(clearPassword, salt, ITERATIONS), HASH_LENGTH + SALT_LENGTH);
        System.arraycopy(salt, 0, hashAndSalt, HASH_LENGTH, SALT_LENGTH);
        return STORAGE_SCHEME_PREFIX + ITERATIONS + ":" + Base64.getEncoder().encodeToString(hashAndSalt);
    }

    /**
     * Returns whether a password matches a stored value of this scheme.
     *
     * @param clearPassword the password to check
     * @param storedValue the stored value, with the scheme prefix
     * @return true if the password is the one that was stored
     */
    public static boolean passwordMatches(final byte[] clearPassword, final String storedValue) {
        if (storedValue == null || !storedValue.startsWith(STORAGE_SCHEME_PREFIX)) {
            return false;
        }
        try {
            final String value = storedValue.substring(STORAGE_SCHEME_PREFIX.length());
            final int colon = value.indexOf(':');
            final byte[] hashAndSalt = Base64.getDecoder().decode(value.substring(colon + 1));
            final byte[] salt = Arrays.copyOfRange(hashAndSalt, HASH_LENGTH, hashAndSalt.length);
            final byte[] expected = Arrays.copyOf(hashAndSalt, HASH_LENGTH);
            return MessageDigest.isEqual(expected,
                    hash(clearPassword, salt, Integer.parseInt(value.substring(0, colon))));
        } catch (final IllegalArgumentException | IndexOutOfBoundsException | LdapException e) {
            return false;
        }
    }

    private static byte[] hash(final byte[] clearPassword, final byte[] salt, final int iterations)
            throws LdapException {
        final char[] chars = new String(clearPassword, StandardCharsets.UTF_8).toCharArray();
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(chars, salt, iterations, HASH_LENGTH * 8)).getEncoded();
        } catch (final GeneralSecurityException e) {
            throw LdapException.newLdapException(ResultCode.OTHER, e.toString(), e);
        }
    }
}
