/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: a host
 * name or IP address.
 */
package com.braledex.opendj.util;

import java.util.Locale;

/** A host name or IP address, ordered and compared ignoring case. */
public final class Host implements Comparable<Host> {
    private final String name;

    private Host(String name) {
        this.name = name;
    }

    /** Returns the host of the given name or address. */
    public static Host valueOf(String name) {
        return new Host(name.trim());
    }

    @Override
    public int compareTo(Host other) {
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Host && name.equalsIgnoreCase(((Host) o).name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
