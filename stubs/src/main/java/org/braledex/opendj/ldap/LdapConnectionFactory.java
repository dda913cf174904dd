/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the factory of
 * connections of an LDAP client.
 */
package org.braledex.opendj.ldap;

import org.braledex.util.Options;

/** Opens the connections of an LDAP client. */
public final class LdapConnectionFactory implements ConnectionFactory {
    private final LdapClient client;

    public LdapConnectionFactory(LdapClient client) {
        this.client = client;
    }

    public LdapConnectionFactory(String host, int port, Options options) {
        this(LdapClients.newLdapClient(host, port, options));
    }

    @Override
    public Connection getConnection() throws LdapException {
        return client.connect();
    }

    @Override
    public void close() {
        // Each connection is closed by its user.
    }
}
