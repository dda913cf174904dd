/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: the
 * version of the binaries, which is the build's (com/braledex/opendj/cli/version.properties).
 */
package com.braledex.opendj.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldif.ConnectionEntryReader;

/** A version, such as 1.0.0 or 1.0.0-SNAPSHOT. */
public final class Version implements Comparable<Version> {
    /** How a version is written. */
    public enum VersionFormat {
        /** "7.0.1". */
        THREE_DIGITS
    }

    private final String version;

    private Version(String version) {
        this.version = version;
    }

    /** Returns the version of these binaries. */
    public static Version binaryVersion() {
        Properties build = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("/com/braledex/opendj/cli/version.properties")) {
            build.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Version(build.getProperty("version"));
    }

    /**
     * Checks that the server the connection reaches runs the given version: the last word of the
     * fullVendorVersion of its root DSE, for example "Security 1.0.0". A server which does not tell its version is taken to match.
     *
     * @throws VersionMismatchException if the server runs another version
     * @throws LdapException if the root DSE cannot be read
     */
    public static void checkVersionMismatchWithServer(Version version, Connection connection)
            throws VersionMismatchException, LdapException {
        try (ConnectionEntryReader reader = connection.search(Requests.newSearchRequest("", SearchScope.BASE_OBJECT))) {
            String fullVendorVersion = reader.hasNext() ? reader.readEntry().parseAttribute("fullVendorVersion").asString() : null;
            String serverVersion = fullVendorVersion == null ? null : fullVendorVersion.substring(fullVendorVersion.lastIndexOf(' ') + 1);
            if (serverVersion != null && !serverVersion.equals(version.version)) {
                throw new VersionMismatchException(String.format(
                        "The server runs version %s, but this tool is of version %s", serverVersion, version));
            }
        }
    }

    /**
     * Parses a version: up to three numbers, then an optional qualifier that comparisons ignore, as
     * in "7.0.1-SNAPSHOT".
     *
     * @throws IllegalArgumentException if it is not a version
     */
    public static Version version(String version) {
        Version parsed = new Version(version);
        if (version.split("-", 2)[0].split("\\.").length > 3) {
            throw new IllegalArgumentException("'" + version + "' is not a version");
        }
        parsed.numbers();
        return parsed;
    }

    private int[] numbers() {
        String[] parts = version.split("-", 2)[0].split("\\.");
        int[] numbers = new int[3];
        for (int i = 0; i < Math.min(3, parts.length); i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }

    public boolean isNewerThanOrEqualTo(Version other) {
        return compareTo(other) >= 0;
    }

    public boolean isOlderThanOrEqualTo(Version other) {
        return compareTo(other) <= 0;
    }

    @Override
    public int compareTo(Version other) {
        return Arrays.compare(numbers(), other.numbers());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && Arrays.equals(numbers(), ((Version) o).numbers());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(numbers());
    }

    /** Returns the version in the given format: "7.0.1" for THREE_DIGITS. */
    public String toString(VersionFormat format) {
        int[] numbers = numbers();
        return numbers[0] + "." + numbers[1] + "." + numbers[2];
    }

    @Override
    public String toString() {
        return version;
    }
}
