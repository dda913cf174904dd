/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the factory of
 * connections of an LDAP client.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Option;
import org.braledex.util.Options;

/** Opens the connections of an LDAP client. */
public final class LdapConnectionFactory implements ConnectionFactory {
    /** The TLS settings of the connections, as LdapClients names them. */
    public static final Option<SslOptions> SSL_OPTIONS = LdapClients.SSL_OPTIONS;
    /** Whether the connections start TLS after they open, as LdapClients names it. */
    public static final Option<Boolean> SSL_USE_STARTTLS = LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS;
    private final LdapClient client;

    public LdapConnectionFactory(LdapClient client) {
        this.client = client;
    }

    public LdapConnectionFactory(String host, int port, Options options) {
        this(LdapClients.newLdapClient(host, port, options));
    }

    @Override
    public Connection getConnection() throws LdapException {
        try {
            return new Connection(client.connect().blockingGet());
        } catch (RuntimeException e) {
            throw LdapException.newLdapException(e.getCause() instanceof LdapException ? e.getCause() : e);
        }
    }

    @Override
    public void close() {
        // Each connection is closed by its user.
    }
}
