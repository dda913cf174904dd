/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a growing
 * buffer of bytes.
 */
package org.braledex.opendj.ldap;

import java.io.ByteArrayOutputStream;

/** Collects bytes. */
public final class ByteStringBuilder {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** Appends the bytes. */
    public ByteStringBuilder appendBytes(byte[] bytes) {
        buffer.writeBytes(bytes);
        return this;
    }

    /** Returns a copy of the bytes collected. */
    public byte[] toByteArray() {
        return buffer.toByteArray();
    }
}
