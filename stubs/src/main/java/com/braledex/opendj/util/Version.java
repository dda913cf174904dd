/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: the
 * version of the binaries, which is the build's (com/braledex/opendj/cli/version.properties).
 */
package com.braledex.opendj.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldif.ConnectionEntryReader;

/** A version, such as 1.0.0 or 1.0.0-SNAPSHOT. */
public final class Version {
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
     * vendorVersion of its root DSE. A server which does not tell its version is taken to match.
     *
     * @throws VersionMismatchException if the server runs another version
     * @throws LdapException if the root DSE cannot be read
     */
    public static void checkVersionMismatchWithServer(Version version, Connection connection)
            throws VersionMismatchException, LdapException {
        try (ConnectionEntryReader reader = connection.search(Requests.newSearchRequest("", SearchScope.BASE_OBJECT))) {
            String vendorVersion = reader.hasNext() ? reader.readEntry().parseAttribute("vendorVersion").asString() : null;
            String serverVersion = vendorVersion == null ? null : vendorVersion.substring(vendorVersion.lastIndexOf(' ') + 1);
            if (serverVersion != null && !serverVersion.equals(version.version)) {
                throw new VersionMismatchException(String.format(
                        "The server runs version %s, but this tool is of version %s", serverVersion, version));
            }
        }
    }

    @Override
    public String toString() {
        return version;
    }
}
