/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a growing
 * buffer of bytes.
 */
package org.braledex.opendj.ldap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Collects bytes; a tool's output is kept by writing it to one. */
public final class ByteStringBuilder extends OutputStream {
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

    @Override
    public void write(int b) {
        buffer.write(b);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        buffer.write(bytes, offset, length);
    }

    public boolean isEmpty() {
        return buffer.size() == 0;
    }

    /** Returns the bytes collected, read as UTF-8. */
    @Override
    public String toString() {
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
