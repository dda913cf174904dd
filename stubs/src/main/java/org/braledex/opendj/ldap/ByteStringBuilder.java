/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a growing
 * buffer of bytes.
 */
package org.braledex.opendj.ldap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Collects bytes; a tool's output is kept by writing it to one; numbers are appended big-endian. */
public final class ByteStringBuilder extends OutputStream {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** Appends the bytes. */
    public ByteStringBuilder appendBytes(byte[] bytes) {
        buffer.writeBytes(bytes);
        return this;
    }

    public ByteStringBuilder appendByte(int b) {
        buffer.write(b);
        return this;
    }

    public ByteStringBuilder appendInt(int i) {
        return appendBytes(ByteBuffer.allocate(Integer.BYTES).putInt(i).array());
    }

    public ByteStringBuilder appendLong(long l) {
        return appendBytes(ByteBuffer.allocate(Long.BYTES).putLong(l).array());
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

    public ByteString toByteString() {
        return ByteString.wrap(toByteArray());
    }

    /** Releases nothing: the bytes are in memory. */
    @Override
    public void close() {
    }
}
