/*
 * Stand-in for the maker's service discovery library (com.braledex.opendj.discovery), which cannot
 * be had: the group id that servers of one location share.
 */
package com.braledex.opendj.discovery;

import java.io.Serializable;

/** A group id: servers that share it form a group; the text is kept as given. */
public final class GroupId implements Serializable {
    private final String value;

    private GroupId(String value) {
        this.value = value;
    }

    /** Returns the group id of the given text. */
    public static GroupId newGroupId(String value) {
        return new GroupId(value.trim());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupId && value.equals(((GroupId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
