/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: Base64 encoding,
 * handed on to java.util.Base64.
 */
package org.braledex.opendj.ldap;

/** Encodes bytes in Base64. */
public final class Base64 {
    private Base64() {
    }

    public static String encode(ByteString bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
