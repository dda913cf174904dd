package org.braledex.opendj.setup.model;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_ACCESS_LDIF_PATCH;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_DISCOVERY_MECHANISM_SECURITY;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_LOAD_BALANCING_ALGORITHM;
import static org.braledex.opendj.setup.model.SetupConstants.PROXY_BACKEND_PASSWORD_FILE_RELATIVE_PATH;
import static org.braledex.opendj.setup.model.SetupConstants.REPLICATION_BIND_PASSWORD_FILE_RELATIVE_PATH;
import static org.braledex.opendj.setup.model.SetupConstants.SECURE_ACCESS_LDIF_PATCH;
import static org.braledex.opendj.setup.model.SetupUtils.validateDn;
import static org.braledex.opendj.setup.model.SetupUtils.validateDns;
import static org.braledex.util.Reject.checkNotNull;
import static org.braledex.util.Utils.joinAsString;
import static org.evdevex.messages.SetupMessages.*;

import com.braledex.opendj.cli.ArgumentException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg0;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.server.config.client.ProxyBackendCfgClient;
import org.braledex.opendj.server.config.client.ReplicationServiceDiscoveryMechanismCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.client.StaticServiceDiscoveryMechanismCfgClient;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn.LoadBalancingAlgorithm;
import org.braledex.opendj.server.config.meta.ReplicationServiceDiscoveryMechanismCfgDefn;
import org.braledex.opendj.server.config.meta.StaticServiceDiscoveryMechanismCfgDefn;
import org.braledex.opendj.setup.model.Security.ClearTextPasswordProvider;
import org.braledex.opendj.setup.model.Security.PasswordFileConfig;
import org.braledex.opendj.setup.model.Security.PasswordProvider;
import org.braledex.opendj.setup.model.Security.TrustStore;
import org.braledex.util.Reject;
import org.evdevex.server.types.HostPort;

/**
 * Fluent model for Proxy Server writeConfiguration operation.
 */
public final class ProxyServerSetup extends FrontEndServerSetup<ProxyServerSetup> {
    /**
     * Create a collection of {@link Server} from list of String.
     *
     * @param serverStrings
     *         the string representation of servers
     * @return the collection of {@link Server}
     * @throws ArgumentException
     *          if one of the string value does not represent a valid server
     */
    public static Collection<Server> servers(final List<String> serverStrings) throws ArgumentException {
        // Order follows the input list. The first string that is not a valid host:port aborts the
        // whole call, and no partial collection is returned.
        final Collection<Server> servers = new ArrayList<>();
        for (String serverString : serverStrings) {
            servers.add(server(serverString));
        }
        return servers;
    }

    /**
     * Create Server from String.
     *
     * @param hostPortStr
     *         the string representation of the server in the form of host:port
     * @return the new server instance
     * @throws ArgumentException
     *          if the string value does not represent a valid server
     */
    public static Server server(final String hostPortStr) throws ArgumentException {
        // The string is parsed once here, and its host and port are validated again by the
        // two-argument overload.
        final HostPort hostPort = SetupUtils.hostPort(hostPortStr);
        return server(hostPort.getHost(), hostPort.getPort());
    }

    /**
     * Create Server from String and Integer representing the host and the port.
     *
     * @param host
     *         the string representation of the server host name
     * @param port
     *         the port to access the server
     * @return the new server instance
     * @throws ArgumentException
     *          if the parameters does not represent a valid server
     */
    public static Server server(final String host, final int port) throws ArgumentException {
        return new Server(SetupUtils.hostPort(host, port));
    }

    private enum ServerType {
        PRIMARY_SERVER, SECONDARY_SERVER, REPLICATION_SERVER
    }

    /** Fluent model to help creating Server. */
    public static final class Server {

        private final HostPort hostPort;
        private ServerType serverType;

        /**
         * A HostPort is required. Host and port are validated by SetupUtils.hostPort before this
         * constructor is reached.
         */
        private Server(final HostPort hostPort) throws ArgumentException {
            this.hostPort = checkNotNull(hostPort);
        }

        private ServerType getServerGroup() {
            return serverType;
        }

        /**
         * Package-private mutator that returns this, so it can be used inline while adding to the
         * set.
         */
        private Server serverGroup(ServerType serverType) {
            this.serverType = serverType;
            return this;
        }

        @Override
        public int hashCode() {
            // Must stay consistent with equals: both use only the host string (case-sensitive) and
            // the port. The group is ignored, so regrouping a server already in a set does not
            // change its hash.
            return hostPort.getHost().hashCode() + hostPort.getPort();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof Server)) {
                return false;
            }
            final HostPort serverHostPort = ((Server) obj).hostPort;
            // Host names are compared exactly, so "Example" and "example" on the same port count
            // as two different servers.
            return serverHostPort.getHost().equals(hostPort.getHost()) && serverHostPort.getPort() == hostPort.getPort();
        }

        @Override
        public String toString() {
            return hostPort.toString();
        }

        /** Returns this server's hostPort. */
        public HostPort getHostPort() {
            return hostPort;
        }

        /** Returns this server's hostName. */
        public String getHostName() {
            return hostPort.getHost();
        }

        /** Returns this server's port. */
        public int getPort() {
            return hostPort.getPort();
        }
    }

    /** Fluent model to help create the Service Discovery Mechanism. */
    public abstract static class ServiceDiscoveryMechanism<T extends ServiceDiscoveryMechanism<T>> {

        /**
         * Holds servers of every group in one set, in insertion order. Uniqueness is by host and
         * port only (see equals), so one host:port can belong to a single group. If an equal but
         * distinct Server is added later under another group, the set keeps the instance stored
         * first with its original group.
         */
        private final Set<Server> servers = new LinkedHashSet<>();
        ConnectionSecurity connectionSecurity = DEFAULT_DISCOVERY_MECHANISM_SECURITY;
        TrustStore trustStore;

        /**
         * Set the truststore for connections done for this discovery mechanism, this parameter
         * is mandatory if SSL or StartTLS is used as connection security.
         *
         * @param trustStore
         *            the truststore
         * @return this object.
         */
        public ServiceDiscoveryMechanism<T> trustStore(final TrustStore trustStore) {
            // A truststore cannot be cleared once set, because null is rejected.
            this.trustStore = checkNotNull(trustStore, "truststore for discovery mechanism cannot be null");
            return getThis();
        }

        /**
         * Set the connection security protocol for connections done for this discovery mechanism.
         *
         * @param connectionSecurity
         *            the connection security protocol,
         * @return this object.
         */
        public ServiceDiscoveryMechanism<T> connectionSecurity(final ConnectionSecurity connectionSecurity) {
            // Defaults to DEFAULT_DISCOVERY_MECHANISM_SECURITY when never called.
            this.connectionSecurity = checkNotNull(connectionSecurity);
            return getThis();
        }

        /**
         * Checks membership of one group only. Servers in other groups do not satisfy it.
         */
        void throwIfGroupIsEmpty(final LocalizableMessage message, final ServerType type) throws ArgumentException {
            if (getRemoteServers(type).isEmpty()) {
                throw new ArgumentException(message);
            }
        }

        final void addRemoteServers(final ServerType serverType, final Collection<Server> servers) {
            for (final Server server : checkNotNull(servers)) {
                // serverGroup changes the Server object passed in before it is added. Passing the
                // same instance to two group setters leaves it in the set once, tagged with the
                // last group.
                this.servers.add(checkNotNull(server).serverGroup(serverType));
            }
        }

        /**
         * Each entry uses Server.toString(), which is the host:port form of its HostPort.
         */
        final Collection<String> remoteServersToString(final ServerType type) {
            final List<String> serverToString = new ArrayList<>();
            for (final Server server : getRemoteServers(type)) {
                serverToString.add(server.toString());
            }
            return serverToString;
        }

        /**
         * Returns a fresh list in insertion order, so callers may modify it without affecting the
         * stored set.
         */
        private List<Server> getRemoteServers(final ServerType type) {
            final List<Server> servers = new ArrayList<>();
            for (final Server server : this.servers) {
                if (server.getServerGroup() == type) {
                    servers.add(server);
                }
            }
            return servers;
        }

        /**
         * Validate this discovery mechanism's parameters. The goal of this method being not to
         * throw an exception later in the process.
         */
        abstract void validate() throws ArgumentException;

        /**
         * Configure this discovery mechanism using the passed in configuration entry.
         *
         * @param proxySetup
         *            parent. Used to go back to {@link ProxyServerSetup} root's setup object and get the correct
         *            parameters like the global root user dn and password, the instance path....
         * @param config
         *            configuration to configure this discovery mechanism
         * @throws SetupException
         *            if an error occurs modifying the config
         */
        abstract void configure(Setup<ProxyServerSetup> proxySetup, RootCfgClient config) throws SetupException;

        /**
         * Lets the shared setters return the concrete subtype for fluent chaining.
         */
        abstract T getThis();

        /**
         * Used as the configuration entry name of the mechanism and as the backend's reference to
         * it.
         */
        abstract String getName();
    }

    /**
     * Create a new Replication Service Discovery Mechanism.
     *
     * @return the replication service discovery mechanism creator
     */
    public static ReplicationMechanism replicationServiceDiscoveryMechanism() {
        return new ReplicationMechanism();
    }

    /** Model for a replication service discovery mechanism. */
    public static final class ReplicationMechanism extends ServiceDiscoveryMechanism<ReplicationMechanism> {
        private Dn bindDn;
        private PasswordProvider bindPasswordProvider;
        private Integer primaryGroupId;

        private ReplicationMechanism() {
        }

        /**
         * Set the bind dn attribute. If not set the discovery mechanism will use the root user DN
         * of the setup to discover remote servers.
         *
         * @param bindDn
         *            Replication bind dn
         * @return this model object.
         */
        public final ReplicationMechanism bindDn(final String bindDn) throws ArgumentException {
            this.bindDn = validateDn(checkNotNull(bindDn), ERR_SETUP_REPLICATION_DISCOVERY_EMPTY_BIND_DN,
                ERR_SETUP_REPLICATION_DISCOVERY_INVALID_BIND_DN);
            return this;
        }

        /**
         * Set the bind dn attribute. If not set the discovery mechanism will use the root user DN
         * of the setup to discover remote servers.
         *
         * @param bindDn
         *            Replication bind dn
         * @return this model object.
         */
        public final ReplicationMechanism bindDn(final Dn bindDn) throws ArgumentException {
            // Only emptiness is checked, since a Dn is already parsed.
            this.bindDn = validateDn(checkNotNull(bindDn), ERR_SETUP_REPLICATION_DISCOVERY_EMPTY_BIND_DN);
            return this;
        }

        /**
         * Set the bind password attribute. If not set the discovery mechanism will use the root user password
         * of the setup to discover remote servers.
         *
         * @param bindPasswordProvider
         *            the password provider to authentication to remote servers.
         * @return this model object.
         */
        public final ReplicationMechanism bindPassword(final PasswordProvider bindPasswordProvider) {
            checkNotNull(bindPasswordProvider);
            // Only providers whose getPassword() is non-null are accepted. The same rule is
            // applied to the proxy bind password.
            Reject.ifTrue(bindPasswordProvider.getPassword() == null, "Replication bind password provider cannot be unprotected");
            this.bindPasswordProvider = bindPasswordProvider;
            return this;
        }

        /**
         * The list of replication servers.
         * This attribute is mandatory.
         *
         * @param servers
         *            the replication servers
         * @return this model object.
         */
        public final ReplicationMechanism replicationServers(final Server... servers) {
            // The varargs array itself is null-checked here. Individual elements are checked in
            // addRemoteServers.
            return replicationServers(Arrays.asList(checkNotNull(servers)));
        }

        /**
         * The list of replication servers.
         * This attribute is mandatory.
         *
         * @param servers
         *            the replication servers
         * @return this model object.
         */
        public final ReplicationMechanism replicationServers(Collection<Server> servers) {
            addRemoteServers(ServerType.REPLICATION_SERVER, servers);
            return getThis();
        }

        /**
         * The group ID of the primary replication domain to target when no preference is indicated.
         *
         * @param groupId
         *            the primary group identifier.
         * @return this model object.
         */
        public ReplicationMechanism primaryGroupId(int groupId) {
            this.primaryGroupId = groupId;
            return this;
        }

        /**
         * Disable the failover feature for this replication service discovery mechanism
         * by clearing the primary group id.
         *
         * @return this model object.
         */
        public ReplicationMechanism noFailOver() {
            this.primaryGroupId = null;
            return this;
        }

        @Override
        final void validate() throws ArgumentException {
            // The replication mechanism always needs a truststore, whatever connectionSecurity is.
            // configure relies on this and dereferences trustStore without a null check.
            if (trustStore == null) {
                throw new ArgumentException(ERR_SETUP_REPLICATION_DISCOVERY_MECHANISM_NEEDS_TRUSTSTORE.get());
            }
            throwIfGroupIsEmpty(ERR_PROXY_SETUP_NO_REPLICATION_SERVER.get(), ServerType.REPLICATION_SERVER);
        }

        @Override
        void configure(final Setup<ProxyServerSetup> proxySetup, final RootCfgClient config) throws SetupException {
            // A missing bind DN or password falls back to the setup's root user credentials. The
            // fallback is written back into the fields, so a later configure call reuses it.
            if (bindDn == null) {
                bindDn = proxySetup.getRootUserDn();
            }
            if (bindPasswordProvider == null) {
                bindPasswordProvider = new ClearTextPasswordProvider(proxySetup.getRootUserPassword());
            }

            try {
                final ReplicationServiceDiscoveryMechanismCfgClient replicationDiscovery =
                        (ReplicationServiceDiscoveryMechanismCfgClient) config.createServiceDiscoveryMechanism(
                            ReplicationServiceDiscoveryMechanismCfgDefn.getInstance(), getName(), null);
                // NONE leaves both flags false. SSL and STARTTLS each set exactly one of them, so
                // the two are never both true.
                replicationDiscovery.setUseSsl(ConnectionSecurity.SSL == connectionSecurity);
                replicationDiscovery.setUseStartTls(ConnectionSecurity.STARTTLS == connectionSecurity);
                replicationDiscovery.setTrustManagerProvider(trustStore.configure(config, proxySetup));
                replicationDiscovery.setBindDn(bindDn);
                // As with the proxy backend, the password provider receives the relative path for
                // the replication bind password file and hands back the final path through
                // setPasswordFile.
                bindPasswordProvider.configure(proxySetup.getInstancePath(),
                        new PasswordFileConfig(REPLICATION_BIND_PASSWORD_FILE_RELATIVE_PATH) {
                            @Override
                            void setPasswordFile(final String filePath) {
                                replicationDiscovery.setBindPasswordFile(filePath);
                            }
                        });
                // Null when primaryGroupId was never set or after noFailOver(), and it is passed
                // through as null.
                replicationDiscovery.setPrimaryGroupId(primaryGroupId);
                replicationDiscovery.setReplicationServer(remoteServersToString(ServerType.REPLICATION_SERVER));
                replicationDiscovery.commit();
            } catch (LdapException | AdminException e) {
                throw new SetupException(ERR_SETUP_CONFIG_CREATE_REPLICATION_DISCOVERY.get(e.getLocalizedMessage()), e);
            }
        }

        @Override
        ReplicationMechanism getThis() {
            return this;
        }

        @Override
        String getName() {
            return "Replication Service Discovery Mechanism";
        }
    }

    /**
     * Create a new Static Service Discovery Mechanism.
     *
     * @return the static service discovery mechanism creator
     */
    public static StaticMechanism staticServiceDiscoveryMechanism() {
        return new StaticMechanism();
    }

    /** Model for a static service discovery mechanism. */
    public static final class StaticMechanism extends ServiceDiscoveryMechanism<StaticMechanism> {
        private StaticMechanism() {
        }

        /**
         * The list of the directory server instances that belong to the primary group.
         *
         * @param primaryServers
         *          the primary servers.
         * @return this model object.
         */
        public StaticMechanism primaryServers(final Server... primaryServers) {
            // Same as the collection overload. Calls accumulate into the set rather than replacing
            // earlier servers.
            return primaryServers(Arrays.asList(checkNotNull(primaryServers)));
        }

        /**
         * The list of the directory server instances that belong to the primary group.
         *
         * @param primaryServers
         *          the primary servers.
         * @return this model object.
         */
        public StaticMechanism primaryServers(final Collection<Server> primaryServers) {
            addRemoteServers(ServerType.PRIMARY_SERVER, primaryServers);
            return this;
        }

        /**
         * The list of the directory server instances that belong to the secondary group.
         *
         * @param secondaryServers
         *            the secondary servers.
         * @return this model object.
         */
        public StaticMechanism secondaryServers(final Server... secondaryServers) {
            return secondaryServers(Arrays.asList(secondaryServers));
        }

        /**
         * The list of the directory server instances that belong to the secondary group.
         *
         * @param secondaryServers
         *            the secondary servers.
         * @return this model object.
         */
        public StaticMechanism secondaryServers(final Collection<Server> secondaryServers) {
            addRemoteServers(ServerType.SECONDARY_SERVER, secondaryServers);
            return this;
        }

        @Override
        void validate() throws ArgumentException {
            // Unlike replication, a static mechanism needs a truststore only when security is SSL
            // or StartTLS. configure therefore checks trustStore for null.
            if (ConnectionSecurity.NONE != connectionSecurity && trustStore == null) {
                throw new ArgumentException(ERR_SETUP_STATIC_DISCOVERY_MECHANISM_NEEDS_TRUSTSTORE.get());
            }
            // Only the primary group must be non-empty. Secondary servers are optional and may be
            // an empty list in the configuration.
            throwIfGroupIsEmpty(ERR_PROXY_SETUP_NO_STATIC_PRIMARY_SERVER.get(), ServerType.PRIMARY_SERVER);
        }

        @Override
        void configure(final Setup<ProxyServerSetup> proxySetup, final RootCfgClient config) throws SetupException {
            try {
                final StaticServiceDiscoveryMechanismCfgClient staticDiscovery =
                        config.createServiceDiscoveryMechanism(StaticServiceDiscoveryMechanismCfgDefn.getInstance(),
                                getName(), null);
                staticDiscovery.setUseSsl(ConnectionSecurity.SSL == connectionSecurity);
                staticDiscovery.setUseStartTls(ConnectionSecurity.STARTTLS == connectionSecurity);
                if (trustStore != null) {
                    staticDiscovery.setTrustManagerProvider(trustStore.configure(config, proxySetup));
                }
                staticDiscovery.setPrimaryServer(remoteServersToString(ServerType.PRIMARY_SERVER));
                staticDiscovery.setSecondaryServer(remoteServersToString(ServerType.SECONDARY_SERVER));
                staticDiscovery.commit();
            } catch (LdapException | AdminException e) {
                throw new SetupException(ERR_SETUP_CONFIG_CREATE_STATIC_DISCOVERY.get(e.getLocalizedMessage()), e);
            }
        }

        @Override
        StaticMechanism getThis() {
            return this;
        }

        @Override
        String getName() {
            return "Static Servers Service Discovery Mechanism";
        }
    }

    /** Fluent model to configure the routing strategy on proxy backend. */
    public abstract static class RoutingStrategy {
        abstract void configure(final ProxyBackendCfgClient proxyBackendConfig) throws SetupException;
    }

    /**
     * Create a routing strategy which enables the "route-all" setting of the proxy backend.
     *
     * @return the routing strategy.
     */
    public static RoutingStrategy routeAll() {
        return new RouteAll();
    }

    private static final class RouteAll extends RoutingStrategy {
        @Override
        void configure(final ProxyBackendCfgClient proxyBackendConfig) throws SetupException {
            proxyBackendConfig.setRouteAll(TRUE);
        }
    }

    /**
     * Create a routing strategy which only routes the provided base Dns.
     *
     * @param baseDnToRoute
     *            an array of String representing the base Dns to route to.
     * @throws ArgumentException
     *             if an error occurred when parsing a String base DN
     *
     * @return the routing strategy.
     */
    public static RoutingStrategy routeBaseDns(final String... baseDnToRoute) throws ArgumentException {
        // String DNs are both checked for emptiness and parsed. The Dn overloads check only for
        // emptiness.
        return new RouteBaseDns(validateDns(baseDnToRoute, ERR_SETUP_BASE_DN_TO_ROUTE_EMPTY, ERR_SETUP_BASE_DN_TO_ROUTE_INVALID));
    }

    /**
     * Create a routing strategy which only routes the provided base Dns.
     *
     * @param baseDnToRoute
     *            an array of DN representing the base Dns to route to.
     *
     * @return the routing strategy.
     * @throws ArgumentException
     *             if one of the base DNs is empty
     */
    public static RoutingStrategy routeBaseDns(final Dn... baseDnToRoute) throws ArgumentException {
        return routeBaseDns(Arrays.asList(baseDnToRoute));
    }

    /**
     * Create a routing strategy which only routes the provided base Dns.
     *
     * @param baseDnToRoute
     *            a list of DN representing the base Dns to route to.
     *
     * @return the routing strategy.
     * @throws ArgumentException
     *             if one of the base DNs is empty
     */
    public static RoutingStrategy routeBaseDns(final List<Dn> baseDnToRoute) throws ArgumentException {
        // Each DN is validated before the strategy is built. The first empty one aborts it.
        for (final Dn baseDn : checkNotNull(baseDnToRoute)) {
            validateDn(baseDn, ERR_SETUP_BASE_DN_TO_ROUTE_EMPTY);
        }
        return new RouteBaseDns(baseDnToRoute);
    }

    private static final class RouteBaseDns extends RoutingStrategy {
        private final Set<Dn> baseDnsToRoute = new LinkedHashSet<>();

        private RouteBaseDns(final List<Dn> routeBaseDns) throws ArgumentException {
            // An empty list is rejected. Duplicate DNs are collapsed by the set, keeping the order
            // of their first occurrence.
            Reject.ifTrue(routeBaseDns.isEmpty(), "No base Dns to route have been specified");
            this.baseDnsToRoute.addAll(routeBaseDns);
        }

        @Override
        void configure(final ProxyBackendCfgClient proxyBackendConfig) throws SetupException {
            // route-all is set to false explicitly, so only the listed base DNs are routed.
            proxyBackendConfig.setRouteAll(FALSE);
            proxyBackendConfig.setBaseDn(baseDnsToRoute);
        }
    }

    /**
     * Create a new proxy server Setup.
     *
     * @return a new proxy server setup instance
     */
    public static ProxyServerSetup newProxyServerSetup() {
        return new ProxyServerSetup();
    }

    /**
     * Default proxy bind DN, used when proxyBindDn is never called.
     */
    private Dn proxyBindDn = Dn.valueOf("cn=proxy");
    private PasswordProvider proxyBindPasswordProvider;
    private ServiceDiscoveryMechanism<?> serviceDiscoveryMechanism;
    private LoadBalancingAlgorithm loadBalancingAlgorithm = DEFAULT_LOAD_BALANCING_ALGORITHM;
    private String backendName;
    private RoutingStrategy routingStrategy;

    private ProxyServerSetup() {
    }

    /**
     * Set the method used to discover directory servers to route client operations to them.
     * <p>
     * Create service discovery mechanism can be from {@link ProxyServerSetup#replicationServiceDiscoveryMechanism()}.
     *
     * @param serviceDiscoveryMechanism
     *            the service discovery mechanism to use when reaching directory servers.
     * @return this object for method chaining.
     * @throws ArgumentException
     *             if this setup and the service discovery mechanism parameters doesn't match.
     * @see ProxyServerSetup#replicationServiceDiscoveryMechanism()
     */
    public ProxyServerSetup serviceDiscoveryMechanism(final ServiceDiscoveryMechanism<?> serviceDiscoveryMechanism)
            throws ArgumentException {
        Reject.ifNull(serviceDiscoveryMechanism, "Service discovery mechanism cannot be null");
        // Validation runs only here, when the mechanism is attached. Servers, truststore and
        // security must already be set on it, because changes made afterwards are not checked
        // again before configure.
        serviceDiscoveryMechanism.validate();
        this.serviceDiscoveryMechanism = serviceDiscoveryMechanism;
        return this;
    }

    /**
     * Set the routing strategy used to configure the proxy backend.
     *
     * @param routingStrategy
     *            The routing strategy for the operation.
     * @return This object for method chaining.
     */
    public ProxyServerSetup routingStrategy(final RoutingStrategy routingStrategy) {
        this.routingStrategy = checkNotNull(routingStrategy, "Routing strategy cannot be null");
        return this;
    }

    /**
     * Set the proxy backend name.
     *
     * @param backendName
     *            The proxy backend name.
     * @return This object for method chaining.
     */
    public ProxyServerSetup proxyBackendName(final String backendName) {
        this.backendName = Reject.checkNotBlank(backendName, "Proxy backend name must be a non blank string");
        return this;
    }

    /**
     * Set the distinguished name to be used to authenticate the proxy against the directory servers.
     *
     * @param proxyDn
     *            the distinguished name to be used to authenticate the proxy against the directory servers.
     * @return This object for method chaining.
     */
    public ProxyServerSetup proxyBindDn(final String proxyDn) throws ArgumentException {
        return proxyBindDn(validateDn(proxyDn, ERR_SETUP_EMPTY_PROXY_BIND_DN, ERR_SETUP_INVALID_PROXY_BIND_DN));
    }

    /**
     * Set the distinguished name to be used to authenticate the proxy against the directory servers.
     *
     * @param proxyBindDn
     *            the distinguished name to be used to authenticate the proxy against the directory servers.
     * @return This object for method chaining.
     */
    public ProxyServerSetup proxyBindDn(final Dn proxyBindDn) throws ArgumentException {
        this.proxyBindDn = validateDn(proxyBindDn, ERR_SETUP_EMPTY_PROXY_BIND_DN);
        return this;
    }

    /**
     * Set the password provider which reads the password used to authenticate the proxy against the directory
     * servers.
     *
     * @param proxyBindPasswordProvider
     *            The password provider which reads the password used to authenticate the proxy against the directory
     *            servers.
     * @return This object for method chaining.
     */
    public ProxyServerSetup proxyBindPassword(final PasswordProvider proxyBindPasswordProvider) {
        checkNotNull(proxyBindPasswordProvider);
        Reject.ifTrue(proxyBindPasswordProvider.getPassword() == null,
            "Proxy bind password provider cannot be unprotected");
        this.proxyBindPasswordProvider = proxyBindPasswordProvider;
        return this;
    }

    /**
     * Set the load balancing algorithm to distribute traffic to directory server instances.
     * <p>
     * If algorithm is not set, {@link SetupConstants#DEFAULT_LOAD_BALANCING_ALGORITHM} will be used.
     *
     * @param loadBalancingAlgorithm
     *            the load balancing algorithm's string representation from the various values of
     *            {@link LoadBalancingAlgorithm}
     * @return This object for method chaining.
     * @throws ArgumentException
     *            If the loadBalancingAlgorithm string does not match any of the {@link LoadBalancingAlgorithm} values
     */
    public ProxyServerSetup loadBalancingAlgorithm(final String loadBalancingAlgorithm) throws ArgumentException {
        // Replaces any earlier algorithm, or the default, only when the name resolves. An unknown
        // name leaves the previous value in place.
        this.loadBalancingAlgorithm = resolveAlgorithm(checkNotNull(loadBalancingAlgorithm, "Algorithm cannot be null"));
        return this;
    }

    /**
     * The match is case-insensitive against each constant's toString(). The list of valid names is
     * only complete when nothing matched, and it is used only in the error message.
     */
    private LoadBalancingAlgorithm resolveAlgorithm(final String algorithmToParse) throws ArgumentException {
        final List<String> allAlgorithms = new ArrayList<>();
        for (final LoadBalancingAlgorithm algorithm : LoadBalancingAlgorithm.values()) {
            final String algorithmStr = algorithm.toString();
            if (algorithmStr.equalsIgnoreCase(algorithmToParse)) {
                return algorithm;
            }
            allAlgorithms.add(algorithmStr);
        }
        throw new ArgumentException(ERR_SETUP_UNKNOW_LOAD_BALANCING_ALGORITHM.get(algorithmToParse,
                joinAsString(", ", allAlgorithms)));
    }

    /**
     * Set the load balancing algorithm to distribute to directory server instances.
     * If algorithm is not set, {@link SetupConstants#DEFAULT_LOAD_BALANCING_ALGORITHM} will be used.
     *
     * @param loadBalancingAlgorithm
     *            one the values from {@link LoadBalancingAlgorithm}
     * @return This object for method chaining.
     */
    public ProxyServerSetup loadBalancingAlgorithm(final LoadBalancingAlgorithm loadBalancingAlgorithm) {
        this.loadBalancingAlgorithm = checkNotNull(loadBalancingAlgorithm, "Load balancing algorithm cannot be null");
        return this;
    }

    @Override
    void validateSubCommand() throws SetupException {
        // Only these four have no default. proxyBindDn defaults to cn=proxy and
        // loadBalancingAlgorithm to the shared constant, so they are not checked.
        checkNotNull(backendName, "The mandatory proxy backend name is missing");
        checkNotNull(routingStrategy, "The mandatory routing strategy is missing");
        checkNotNull(proxyBindPasswordProvider, "The mandatory proxy bind password provider is missing");
        checkNotNull(serviceDiscoveryMechanism, "The mandatory service discovery mechanism is missing");
    }

    @Override
    void configureFrontEndServerSubCommand(final RootCfgClient config) throws SetupException {
        // The discovery mechanism entry must be created and committed before the backend, because
        // the backend refers to it by the name set at the backend's setServiceDiscoveryMechanism
        // call.
        serviceDiscoveryMechanism.configure(this, config);

        // Create the proxy backend.
        try {
            final ProxyBackendCfgClient proxyBackend = config.createBackend(ProxyBackendCfgDefn.getInstance(),
                    backendName, null);
            // The backend is created enabled.
            proxyBackend.setEnabled(true);
            proxyBackend.setProxyUserDn(proxyBindDn);
            // The provider decides how the password reaches the backend. The anonymous
            // PasswordFileConfig receives the final file path and stores it on the proxy user
            // password file property.
            proxyBindPasswordProvider.configure(getInstancePath(),
                    new PasswordFileConfig(PROXY_BACKEND_PASSWORD_FILE_RELATIVE_PATH) {
                        @Override
                        void setPasswordFile(final String filePath) {
                            proxyBackend.setProxyUserPasswordFile(filePath);
                        }
                    });
            proxyBackend.setLoadBalancingAlgorithm(loadBalancingAlgorithm);
            // Must be the same string used as the entry name when the mechanism created its
            // configuration entry. Both come from getName(), so renaming it changes both together.
            proxyBackend.setServiceDiscoveryMechanism(serviceDiscoveryMechanism.getName());

            // The routing strategy is applied last, just before the single commit that writes all
            // backend properties.
            routingStrategy.configure(proxyBackend);

            proxyBackend.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_CONFIG_PROXY_BACKEND.get(e.getLocalizedMessage()), e);
        }
    }

    @Override
    void runSubCommandPostConfigurationActions(final SetupConsole console) throws SetupException {
        // Production mode selects the secure access patch. Otherwise the default access patch is
        // applied. Both paths are resolved against the instance path.
        final Path configPatchFile = getInstancePath().resolve(productionModeEnabled() ? SECURE_ACCESS_LDIF_PATCH
          : DEFAULT_ACCESS_LDIF_PATCH);
        try {
            patchConfiguration(configPatchFile);
        } catch (final IOException e) {
            throw new SetupException(ERR_SETUP_PATCH_CONFIG_LDIF.get(e.getLocalizedMessage()), e);
        }
    }

    @Override
    void runSubCommandPostStartActions(final SetupConsole console) throws SetupException {
        // no actions.
    }

    @Override
    Arg0 getStartServerLocalizableMessage() {
        return INFO_PROGRESS_STARTING_PROXY_SERVER;
    }

    @Override
    ProxyServerSetup getThis() {
        return this;
    }
}
