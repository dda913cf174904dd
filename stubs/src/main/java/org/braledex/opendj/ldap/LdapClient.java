/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an LDAP client,
 * which opens sockets to a server.
 */
package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;

/** Opens sockets to an LDAP server. */
public interface LdapClient extends Closeable {
    /** Opens a socket, authenticated when the client's options say so; a failure is an LdapException. */
    Single<LdapClientSocket> connect();

    /** Releases what the client holds; sockets already open stay open. */
    @Override
    void close();
}
