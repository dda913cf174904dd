/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a client of one
 * server, which opens connections with its options over the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS;
import static org.braledex.opendj.ldap.LdapClients.SSL_OPTIONS;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;

import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Options;

/** The host, port and options of the connections to one server. */
public final class LdapClient {
    private final String host;
    private final int port;
    private final Options options;

    LdapClient(String host, int port, Options options) {
        this.host = host;
        this.port = port;
        this.options = options;
    }

    /** Connects: over TLS when SSL options are set (StartTLS if asked), then binds when pre-authentication is on. */
    Connection connect() throws LdapException {
        SslOptions ssl = options.get(SSL_OPTIONS);
        boolean startTls = options.get(LDAP_CLIENT_SSL_USE_STARTTLS);
        LDAPConnection connection = null;
        try {
            connection = ssl != null && !startTls
                    ? new LDAPConnection(ssl.getSslContext().getSocketFactory(), host, port)
                    : new LDAPConnection(host, port);
            if (ssl != null && startTls) {
                connection.processExtendedOperation(new StartTLSExtendedRequest(ssl.getSslContext()));
            }
            Connection result = new Connection(connection);
            BindRequest bind = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST);
            if (options.get(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION) && bind != null) {
                try {
                    result.bind(bind);
                } catch (LdapException e) {
                    result.close();
                    throw e;
                }
            }
            return result;
        } catch (LDAPException e) {
            if (connection != null) {
                connection.close();
            }
            throw newLdapException(e);
        }
    }

    static LdapException newLdapException(LDAPException e) {
        if (e.getResultCode() == com.unboundid.ldap.sdk.ResultCode.NO_SUCH_OBJECT) {
            return new EntryNotFoundException(e.getMessage(), e);
        }
        return LdapException.newLdapException(ResultCode.OTHER, e.getMessage(), e);
    }
}
