/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: reads the bytes
 * of a byte string in order.
 */
package org.braledex.opendj.ldap;

/** Reads bytes and big-endian numbers; reading past the end throws IndexOutOfBoundsException. */
public final class ByteStringReader {
    private final byte[] bytes;
    private int position;

    ByteStringReader(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte readByte() {
        if (position >= bytes.length) {
            throw new IndexOutOfBoundsException("No byte left to read");
        }
        return bytes[position++];
    }

    public int readInt() {
        return (int) read(Integer.BYTES);
    }

    public long readLong() {
        return read(Long.BYTES);
    }

    private long read(int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (readByte() & 0xff);
        }
        return value;
    }
}
