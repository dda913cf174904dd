/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: a host
 * and a port.
 */
package com.braledex.opendj.util;

import java.util.Locale;

/** A host and a port, written "host:port" ("[address]:port" for an IPv6 address). */
public final class HostPort implements Comparable<HostPort> {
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
        int byHost = host.compareToIgnoreCase(other.host);
        return byHost != 0 ? byHost : Integer.compare(port, other.port);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostPort && compareTo((HostPort) o) == 0;
    }

    @Override
    public int hashCode() {
        return host.toLowerCase(Locale.ROOT).hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
}
