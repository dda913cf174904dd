/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a consistent
 * hash ring of named values, hashed with MD5 or with Murmur3 (32 bits).
 */
package org.braledex.opendj.ldap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

/** Maps a key to the value whose points on the ring follow the key's hash. */
public final class ConsistentHashMap<T> {
    private static final int POINTS_PER_VALUE = 100;
    private final NavigableMap<Integer, T> ring = new TreeMap<>();
    private final ToIntFunction<String> hash;

    /** Returns a ring hashed with MD5. */
    public ConsistentHashMap() {
        this(ConsistentHashMap::md5);
    }

    private ConsistentHashMap(ToIntFunction<String> hash) {
        this.hash = hash;
    }

    public static <T> ConsistentHashMap<T> newMurmur3ConsistentHashMap() {
        return new ConsistentHashMap<>(ConsistentHashMap::murmur3);
    }

    /** Adds the values, each under its name. */
    public synchronized void putAll(Map<String, T> values) {
        values.forEach((name, value) -> {
            for (int i = 0; i < POINTS_PER_VALUE; i++) {
                ring.put(hash.applyAsInt(name + "-" + i), value);
            }
        });
    }

    /** Returns the value of the key, null when the ring is empty. */
    public synchronized T get(String key) {
        Map.Entry<Integer, T> entry = ring.ceilingEntry(hash.applyAsInt(key));
        return entry != null ? entry.getValue() : ring.isEmpty() ? null : ring.firstEntry().getValue();
    }

    private static int md5(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return (digest[0] & 0xff) << 24 | (digest[1] & 0xff) << 16 | (digest[2] & 0xff) << 8 | digest[3] & 0xff;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int murmur3(String key) {
        byte[] data = key.getBytes(StandardCharsets.UTF_8);
        int h = 0;
        int i = 0;
        for (; i + 4 <= data.length; i += 4) {
            int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
            h = Integer.rotateLeft(h ^ Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593, 13) * 5 + 0xe6546b64;
        }
        int k = 0;
        for (int shift = 0; i < data.length; i++, shift += 8) {
            k |= (data[i] & 0xff) << shift;
        }
        h ^= Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593 ^ data.length;
        h = (h ^ h >>> 16) * 0x85ebca6b;
        h = (h ^ h >>> 13) * 0xc2b2ae35;
        return h ^ h >>> 16;
    }
}
