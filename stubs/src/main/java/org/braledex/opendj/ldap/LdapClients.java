/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the options of
 * LDAP clients, and their factory.
 */
package org.braledex.opendj.ldap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import com.braledex.opendj.util.HostPort;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.util.time.Duration;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;

import io.reactivex.rxjava3.core.Single;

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
    /** Makes the bind request of each connection, in place of LDAP_CLIENT_AUTHN_BIND_REQUEST. */
    public static final Option<Supplier<BindRequest>> LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY = Option.withDefault(null);
    /** How long opening a connection may take; none for the JVM's default. */
    public static final Option<Duration> CONNECT_TIMEOUT = Option.withDefault(null);
    /*
     * The keep-alive and availability checks that follow are accepted and not run: a failed
     * connection shows when it is next used, and load balancers then move to the next server.
     */
    public static final Option<Boolean> LDAP_CLIENT_KEEP_ALIVE_ENABLED = Option.withDefault(false);
    public static final Option<Duration> LDAP_CLIENT_KEEP_ALIVE_INTERVAL = Option.withDefault(null);
    public static final Option<Duration> LDAP_CLIENT_KEEP_ALIVE_TIMEOUT = Option.withDefault(null);
    public static final Option<SearchRequest> LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST = Option.withDefault(null);
    public static final Option<Duration> LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL = Option.withDefault(null);
    public static final Option<Duration> LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT = Option.withDefault(null);
    public static final Option<SearchRequest> LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST = Option.withDefault(null);
    /** Is told when a server of a load balancer goes offline or comes back. */
    public static final Option<LoadBalancerEventListener> LOAD_BALANCER_EVENT_LISTENER = Option.withDefault(null);
    /** The base DNs below which a distribution or affinity load balancer shares entries out. */
    public static final Option<SortedSet<Dn>> LOAD_BALANCER_PARTITION_BASE_DNS = Option.withDefault(null);

    private LdapClients() {
    }

    /**
     * Returns a client of the server at the host and port: its sockets use TLS when SSL options are
     * set (StartTLS if asked), then bind when pre-authentication is on.
     */
    public static LdapClient newLdapClient(String host, int port, Options options) {
        return new LdapClient() {
            @Override
            public Single<LdapClientSocket> connect() {
                return Single.fromCallable(() -> {
                    SslOptions ssl = options.get(SSL_OPTIONS);
                    LDAPConnection connection = null;
                    try {
                        connection = ssl != null && !options.get(LDAP_CLIENT_SSL_USE_STARTTLS)
                                ? new LDAPConnection(ssl.socketFactory(), host, port)
                                : new LDAPConnection(host, port);
                        if (ssl != null && options.get(LDAP_CLIENT_SSL_USE_STARTTLS)) {
                            connection.processExtendedOperation(new StartTLSExtendedRequest(ssl.socketFactory()));
                        }
                    } catch (LDAPException e) {
                        if (connection != null) {
                            connection.close();
                        }
                        throw LdapClientSocket.newLdapException(e);
                    }
                    LdapClientSocket socket = new LdapClientSocket(connection);
                    Supplier<BindRequest> bindFactory = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY);
                    BindRequest bind = bindFactory != null ? bindFactory.get() : options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST);
                    if (options.get(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION) && bind != null) {
                        try {
                            socket.bind(bind).blockingGet();
                        } catch (RuntimeException e) {
                            socket.close();
                            throw e.getCause() instanceof LdapException ? (LdapException) e.getCause() : e;
                        }
                    }
                    return socket;
                });
            }

            @Override
            public void close() {
                // Each socket is closed by its user.
            }
        };
    }

    /** Returns a pool of the client's connections: those closed are kept, up to maxSize, for the idle timeout. */
    public static ConnectionPool newCachedConnectionPool(LdapClient client, int minSize, int maxSize, long idleTimeout,
            TimeUnit unit) {
        return LoadBalancers.newCachedConnectionPool(client, maxSize, idleTimeout, unit);
    }

    /** Returns the pool, which logs and prints under the name. */
    public static LdapClient newNamedLdapClient(ConnectionPool pool, String name) {
        return LoadBalancers.named(pool, name);
    }

    /**
     * Returns the client of the servers, which sends each request to the server that the request's
     * DN maps to (below the partition base DNs, the RDN just below), or to the next that it can
     * reach, in order, when that one is unavailable.
     */
    public static LdapClient newAffinityRequestLoadBalancer(Map<HostPort, LdapClient> clients, Options options) {
        Map<String, LdapClient> named = new LinkedHashMap<>();
        new TreeMap<>(clients).forEach((server, client) -> named.put(server.toString(), client));
        SortedSet<Dn> partitionBaseDns = options.get(LOAD_BALANCER_PARTITION_BASE_DNS);
        return LoadBalancers.newAffinityLoadBalancer(named,
                partitionBaseDns != null ? partitionBaseDns : new TreeSet<>(), options);
    }

    /** Returns the client connecting through the first of the clients that it can reach, in order. */
    public static LdapClient newFailoverLoadBalancer(List<LdapClient> clients, Options options) {
        return LoadBalancers.newFailoverLoadBalancer(clients, options);
    }

    /** Returns the client sending each request to the client its DN hashes to, below the partition base DNs. */
    public static LdapClient newFixedSizeDistributionLoadBalancer(SortedSet<Dn> partitionBaseDns,
            ConsistentHashMap<LdapClient> clients, Options options) {
        return LoadBalancers.newDistributionLoadBalancer(partitionBaseDns, clients);
    }

    /** Returns the client of no server, whose connections fail. */
    public static LdapClient newNullLdapClient() {
        return LoadBalancers.newNullLdapClient();
    }
}
