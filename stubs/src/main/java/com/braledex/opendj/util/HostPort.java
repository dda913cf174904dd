/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: a host
 * and a port.
 */
package com.braledex.opendj.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;

/** A host and a port, written "host:port" ("[address]:port" for an IPv6 address); hosts compare ignoring case. */
public final class HostPort implements Comparable<HostPort>, Serializable {
    private static final Comparator<HostPort> ORDER = Comparator.comparing(HostPort::host).thenComparingInt(HostPort::port);
    private final String host;
    private final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Parses "host:port" or "[address]:port".
     *
     * @throws IllegalArgumentException if the text has no port or the port is not a number
     */
    public static HostPort valueOf(String hostPort) {
        final int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("No port in '" + hostPort + "'");
        }
        String host = hostPort.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return new HostPort(host, Integer.parseInt(hostPort.substring(colon + 1).trim()));
    }

    /** Returns the port on each of the hosts. */
    public static Set<HostPort> toHostPorts(SortedSet<Host> hosts, int port) {
        final Set<HostPort> hostPorts = new LinkedHashSet<>();
        hosts.forEach(h -> hostPorts.add(new HostPort(h.toString(), port)));
        return hostPorts;
    }

    public Host host() {
        return Host.valueOf(host);
    }

    public String getHost() {
        return host;
    }

    /** Returns the host name or address. */
    public String getHostName() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** Returns the port. */
    public int port() {
        return port;
    }

    @Override
    public int compareTo(HostPort other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostPort && compareTo((HostPort) o) == 0;
    }

    @Override
    public int hashCode() {
        return host().hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
}
