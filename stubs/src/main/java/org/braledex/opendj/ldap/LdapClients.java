/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the options of
 * LDAP clients, and their factory.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Option;
import org.braledex.util.Options;

/** Options of LDAP clients. */
public final class LdapClients {
    /** The TLS settings of the connections; none means plain LDAP. */
    public static final Option<SslOptions> SSL_OPTIONS = Option.withDefault(null);
    /** Whether TLS starts with StartTLS over a plain connection rather than on connect. */
    public static final Option<Boolean> LDAP_CLIENT_SSL_USE_STARTTLS = Option.withDefault(false);
    /** Whether each connection binds as soon as it is open. */
    public static final Option<Boolean> LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION = Option.withDefault(false);
    /** The bind a connection makes when it pre-authenticates. */
    public static final Option<BindRequest> LDAP_CLIENT_AUTHN_BIND_REQUEST = Option.withDefault(null);

    private LdapClients() {
    }

    /** Returns a client of the server at the host and port. */
    public static LdapClient newLdapClient(String host, int port, Options options) {
        return new LdapClient(host, port, options);
    }
}
