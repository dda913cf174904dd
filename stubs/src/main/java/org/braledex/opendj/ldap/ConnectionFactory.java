/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a source of
 * connections to a server.
 */
package org.braledex.opendj.ldap;

import java.io.Closeable;

/** Opens connections to a server. */
public interface ConnectionFactory extends Closeable {
    /**
     * Returns a new connection, authenticated if the factory's options say so.
     *
     * @throws LdapException if the server cannot be reached or refuses the bind
     */
    Connection getConnection() throws LdapException;

    /** Releases what the factory holds; connections already open stay open. */
    @Override
    void close();
}
