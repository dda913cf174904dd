/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named tag grouping managed object definitions; one instance per name. */
public final class Tag {
    private static final Map<String, Tag> TAGS = new ConcurrentHashMap<>();

    private final String name;

    private Tag(String name) {
        this.name = name;
    }

    /** Returns the tag of this name, made on first use. */
    public static Tag valueOf(String name) {
        return TAGS.computeIfAbsent(name, Tag::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
