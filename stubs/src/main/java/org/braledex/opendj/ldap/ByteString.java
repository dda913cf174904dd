/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an immutable
 * sequence of bytes, the value of an LDAP attribute.
 */
package org.braledex.opendj.ldap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;

/** An immutable sequence of bytes; objects other than bytes become the UTF-8 bytes of their text. */
public final class ByteString implements Comparable<ByteString> {
    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Returns a byte string holding the given bytes. */
    public static ByteString wrap(byte[] bytes) {
        return new ByteString(bytes);
    }

    /** Returns a byte string holding a copy of the given range of bytes. */
    public static ByteString valueOfBytes(byte[] bytes, int offset, int length) {
        return new ByteString(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    /** Returns a byte string holding a copy of the bytes. */
    public static ByteString valueOfBytes(byte[] bytes) {
        return wrap(bytes.clone());
    }

    /**
     * Decodes the Base64 text.
     *
     * @throws LocalizedIllegalArgumentException if it is not Base64
     */
    public static ByteString valueOfBase64(String base64) {
        try {
            return wrap(java.util.Base64.getDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            throw new LocalizedIllegalArgumentException(LocalizableMessage.raw("%s", e.getMessage()), e);
        }
    }

    /** Returns the first eight bytes as a big-endian long. */
    public long toLong() {
        return asReader().readLong();
    }

    /** Returns the bytes, read-only. */
    public ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
    }

    /** Returns a reader of the bytes from the first. */
    public ByteStringReader asReader() {
        return new ByteStringReader(bytes);
    }

    /** Returns the UTF-8 bytes of the given text. */
    public static ByteString valueOfUtf8(CharSequence text) {
        return new ByteString(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Returns the byte string of an attribute value: bytes stay bytes, anything else gives its text. */
    public static ByteString valueOfObject(Object value) {
        if (value instanceof ByteString) {
            return (ByteString) value;
        }
        if (value instanceof byte[]) {
            return wrap(((byte[]) value).clone());
        }
        return valueOfUtf8(value.toString());
    }

    /** Returns the bytes in lower-case hexadecimal. */
    public String toHexString() {
        return HexFormat.of().formatHex(bytes);
    }

    /** Returns a copy of the bytes. */
    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public int compareTo(ByteString other) {
        return Arrays.compareUnsigned(bytes, other.bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** Returns the bytes decoded as UTF-8. */
    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
