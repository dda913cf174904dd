package org.braledex.opendj.setup.model;

import static org.braledex.opendj.config.Expressions.asSetOfValueOrExpression;
import static org.braledex.opendj.config.ValueOrExpression.newFileExpression;
import static org.braledex.opendj.config.ValueOrExpression.newValue;
import static org.braledex.opendj.config.ValueOrExpression.newValueOrNull;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_ACCESS_LDIF_PATCH;
import static org.braledex.opendj.setup.model.SetupConstants.PROXY_BACKEND_PASSWORD_FILE_RELATIVE_PATH;
import static org.braledex.opendj.setup.model.SetupConstants.REPLICATION_BIND_PASSWORD_FILE_RELATIVE_PATH;
import static org.braledex.opendj.setup.model.SetupConstants.SECURE_ACCESS_LDIF_PATCH;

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
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.server.config.client.ProxyBackendCfgClient;
import org.braledex.opendj.server.config.client.ReplicationServiceDiscoveryMechanismCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.client.StaticServiceDiscoveryMechanismCfgClient;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn;
import org.braledex.opendj.server.config.meta.ReplicationServiceDiscoveryMechanismCfgDefn;
import org.braledex.opendj.server.config.meta.StaticServiceDiscoveryMechanismCfgDefn;
import org.braledex.opendj.setup.model.Security.ClearTextPasswordProvider;
import org.braledex.opendj.setup.model.Security.PasswordFileConfig;
import org.braledex.opendj.setup.model.Security.PasswordProvider;
import org.braledex.opendj.setup.model.Security.TrustStore;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.evdevex.messages.SetupMessages;
import org.evdevex.server.types.HostPort;

/**
 * A proxy server instance setup.
 */
public final class ProxyServerSetup extends FrontEndServerSetup<ProxyServerSetup> {

    /** Configuration by a list of host:port strings. */
    public static Collection<Server> servers(final List<String> serverStrings) throws ArgumentException {
        // Keeps the input order. The first string that fails to parse aborts the whole call, so no
        // partial list is returned.
        final Collection<Server> servers = new ArrayList<>();
        for (final String serverString : serverStrings) {
            servers.add(server(serverString));
        }
        return servers;
    }

    /**
     * Configuration by a host:port string.
     */
    public static Server server(final String hostPortStr) throws ArgumentException {
        // The parsed host and port go through the host/port overload, so both input forms are
        // checked the same way.
        final HostPort hostPort = SetupUtils.hostPort(hostPortStr);
        return server(hostPort.getHost(), hostPort.getPort());
    }

    /**
     * Configuration by hostname and port.
     */
    public static Server server(final String host, final int port) throws ArgumentException {
        return new Server(SetupUtils.hostPort(host, port));
    }

    /**
     * Server type.
     */
    private enum ServerType {
        PRIMARY_SERVER, SECONDARY_SERVER, REPLICATION_SERVER
    }

    /**
     * A remote server used by a service discovery mechanism.
     */
    public static final class Server {

        private final HostPort hostPort;

        /**
         * Null until the server is added to a mechanism, which sets it from the group it was added
         * under.
         */
        private ServerType serverType;

        /**
         * Private, so instances come only from the server factory methods, which parse and check
         * the host and port first.
         */
        private Server(final HostPort hostPort) {
            this.hostPort = Reject.checkNotNull(hostPort);
        }

        private ServerType getServerGroup() {
            return serverType;
        }

        private Server serverGroup(final ServerType serverType) {
            this.serverType = serverType;
            return this;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: both use only host and port. The host is compared
            // case-sensitively, so two spellings of one host that differ only in case count as
            // different servers.
            return hostPort.getHost().hashCode() + hostPort.getPort();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof Server)) {
                return false;
            } else {
                final HostPort serverHostPort = ((Server) obj).hostPort;
                return serverHostPort.getHost().equals(hostPort.getHost())
                        && serverHostPort.getPort() == hostPort.getPort();
            }
        }

        @Override
        public String toString() {
            return hostPort.toString();
        }

        /**
         * Returns the host port of the server.
         *
         * @return The host port of the server.
         */
        public HostPort getHostPort() {
            return hostPort;
        }

        /**
         * Returns the host name of the server.
         *
         * @return The host name of the server.
         */
        public String getHostName() {
            return hostPort.getHost();
        }

        /**
         * Returns the port of the server.
         *
         * @return The port of the server.
         */
        public int getPort() {
            return hostPort.getPort();
        }
    }

    /**
     * A service discovery mechanism is a way for the proxy server to discover the existence of back end services in
     * order to maintain global load balancing.
     *
     * @param <T>
     *            The service discovery mechanism type
     */
    public abstract static class ServiceDiscoveryMechanism<T extends ServiceDiscoveryMechanism<T>> {

        /**
         * Holds the servers of all groups of a mechanism. Each server's group field tells them
         * apart.
         */
        private final Set<Server> servers = new LinkedHashSet<>();
        /**
         * Starts from a default security setting; connectionSecurity can only replace it with a
         * non-null value.
         */
        ConnectionSecurity connectionSecurity = SetupConstants.DEFAULT_DISCOVERY_MECHANISM_SECURITY;
        TrustStore trustStore;

        /**
         * Sets the trust store to be used by the service discovery mechanism.
         * <p>
         * This is mandatory if the mechanism needs to open ssl/tls connection to {@link Server}s.
         *
         * @param trustStore
         *            The truststore to use.
         * @return This {@link ServiceDiscoveryMechanism}.
         */
        public ServiceDiscoveryMechanism<T> trustStore(final TrustStore trustStore) {
            // Only checked for null here; whether it is required is decided by each mechanism's
            // validate.
            this.trustStore = Reject.checkNotNull(trustStore, "truststore for discovery mechanism cannot be null");
            return getThis();
        }

        /**
         * Sets the security to be used by the service discovery mechanism.
         *
         * @param connectionSecurity
         *            The connection security to use.
         * @return This {@link ServiceDiscoveryMechanism}.
         */
        public ServiceDiscoveryMechanism<T> connectionSecurity(final ConnectionSecurity connectionSecurity) {
            this.connectionSecurity = Reject.checkNotNull(connectionSecurity);
            return getThis();
        }

        /**
         * The message is built by the caller, so each mechanism reports its own missing group.
         */
        void throwIfGroupIsEmpty(final LocalizableMessage message, final ServerType type) throws ArgumentException {
            // Compares only the servers in the given group; servers in other groups do not count.
            if (getRemoteServers(type).isEmpty()) {
                throw new ArgumentException(message);
            }
        }

        final void addRemoteServers(final ServerType serverType, final Collection<Server> servers) {
            for (final Server server : Reject.checkNotNull(servers)) {
                // Server equality ignores the group, and the set keeps the first of two equal
                // entries, so a host:port added to two groups through different Server instances
                // stays in the group it was added to first. Passing the same instance again moves
                // it, because serverGroup changes that instance before the add.
                this.servers.add(Reject.checkNotNull(server).serverGroup(serverType));
            }
        }

        /**
         * Yields the host:port form of each server in the group, in insertion order, as the
         * configuration expects.
         */
        final Collection<String> remoteServersToString(final ServerType type) {
            final List<String> serverToString = new ArrayList<>();
            for (final Server server : getRemoteServers(type)) {
                serverToString.add(server.toString());
            }
            return serverToString;
        }

        /**
         * Returns a new list each call, in insertion order. Servers not yet assigned to a group
         * are never in the set, so they never match.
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

        abstract void validate() throws ArgumentException;

        abstract void configure(Setup<ProxyServerSetup> proxySetup, RootCfgClient config) throws SetupException;

        /**
         * Lets the shared setters return the concrete mechanism type so that calls can be chained.
         */
        abstract T getThis();

        abstract String getName();
    }

    /**
     * Replication service discovery mechanism.
     */
    public static ReplicationMechanism replicationServiceDiscoveryMechanism() {
        return new ReplicationMechanism();
    }

    /**
     * Replication service discovery mechanism.
     *
     * This mechanism queries a Replication Server in order to fetch the list of available back end servers.
     */
    public static final class ReplicationMechanism extends ServiceDiscoveryMechanism<ReplicationMechanism> {

        private Dn bindDn;
        private PasswordProvider bindPasswordProvider;
        private String primaryGroupId;

        private ReplicationMechanism() {
            // nothing to do
        }

        /**
         * The Dn to use in order to bind.
         *
         * If not set the Dn will be the global directory manager configured for this instance.
         *
         * @param replicationBindDn
         *            The DN to bind.
         * @return This replication service discovery mechanism.
         */
        public final ReplicationMechanism bindDn(final String replicationBindDn) throws ArgumentException {
            // The String form checks for an empty DN and for a malformed one. The Dn overload
            // below only checks for empty, since the value is already parsed.
            this.bindDn = SetupUtils.validateDn(Reject.checkNotNull(replicationBindDn),
                    SetupMessages.ERR_SETUP_REPLICATION_DISCOVERY_EMPTY_BIND_DN,
                    SetupMessages.ERR_SETUP_REPLICATION_DISCOVERY_INVALID_BIND_DN);
            return this;
        }

        /**
         * The Dn to use in order to bind.
         *
         * If not set the Dn will be the global directory manager configured for this instance.
         *
         * @param replicationBindDn
         *            The DN to bind.
         * @return This replication service discovery mechanism.
         */
        public final ReplicationMechanism bindDn(final Dn replicationBindDn) throws ArgumentException {
            this.bindDn = SetupUtils.validateDn(Reject.checkNotNull(replicationBindDn),
                    SetupMessages.ERR_SETUP_REPLICATION_DISCOVERY_EMPTY_BIND_DN);
            return this;
        }

        /**
         * Sets the password to be used by the service discovery mechanism.
         * <p>
         * If not set the password will be the root user password configured for this instance.
         *
         * @param bindPasswordProvider
         *            The password provider for the service discovery bind user.
         * @return This replication service discovery mechanism.
         */
        public final ReplicationMechanism bindPassword(final PasswordProvider bindPasswordProvider) {
            Reject.checkNotNull(bindPasswordProvider);
            // A provider whose getPassword returns null is rejected, so configure can always hand
            // the password to a file.
            Reject.ifTrue(bindPasswordProvider.getPassword() == null,
                    "Replication bind password provider cannot be unprotected");
            this.bindPasswordProvider = bindPasswordProvider;
            return this;
        }

        /**
         * Adds the provided replication servers to the list of servers used to retrieve the list of available back end
         * servers.
         *
         * @param replicationServers
         *            The replication servers to add.
         * @return This replication service discovery mechanism.
         */
        public final ReplicationMechanism replicationServers(final Server... replicationServers) {
            // Servers given as varargs are added to the same set as those given as a collection.
            return replicationServers(Arrays.asList(Reject.checkNotNull(replicationServers)));
        }

        /**
         * Adds the provided replication servers to the list of servers used to retrieve the list of available back end
         * servers.
         *
         * @param replicationServers
         *            The replication servers to add.
         * @return This replication service discovery mechanism.
         */
        public final ReplicationMechanism replicationServers(final Collection<Server> replicationServers) {
            addRemoteServers(ServerType.REPLICATION_SERVER, replicationServers);
            return getThis();
        }

        /**
         * The name of the group of primary servers in the topology to which the host is
         * associated.
         *
         * @param groupId
         *            The identifier of a group of primary servers
         * @return This replication service discovery mechanism.
         */
        public ReplicationMechanism primaryGroupId(final String groupId) {
            this.primaryGroupId = groupId;
            return this;
        }

        /**
         * Do not enable primary groups fail over.
         *
         * @return This replication service discovery mechanism.
         */
        public ReplicationMechanism noFailOver() {
            // Same effect as primaryGroupId(null).
            this.primaryGroupId = null;
            return this;
        }

        @Override
        final void validate() throws ArgumentException {
            // Unlike the static mechanism, this one needs a trust store whatever the connection
            // security, including NONE.
            if (this.trustStore == null) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_REPLICATION_DISCOVERY_MECHANISM_NEEDS_TRUSTSTORE
                        .get());
            }
            // At least one replication server is required to fetch the list of back end servers.
            throwIfGroupIsEmpty(SetupMessages.ERR_PROXY_SETUP_NO_REPLICATION_SERVER.get(),
                    ServerType.REPLICATION_SERVER);
        }

        @Override
        void configure(final Setup<ProxyServerSetup> proxySetup, final RootCfgClient config) throws SetupException {
            // Defaults are resolved at configure time, not at build time, so the root user DN and
            // password in force when setup runs are used. The fields keep these values afterwards.
            if (this.bindDn == null) {
                this.bindDn = proxySetup.getRootUserDn();
            }
            if (bindPasswordProvider == null) {
                bindPasswordProvider = new ClearTextPasswordProvider(proxySetup.getRootUserPassword());
            }
            try {
                final ReplicationServiceDiscoveryMechanismCfgClient replicationDiscovery
                        = config.createServiceDiscoveryMechanism(ReplicationServiceDiscoveryMechanismCfgDefn
                        .getInstance(), getName(), null);
                // The two flags are derived from one enum value and are never both true. SSL gives
                // useSsl=true and useStartTls=false, STARTTLS gives the reverse, and NONE gives
                // false for both.
                replicationDiscovery.setUseSsl(newValue(ConnectionSecurity.SSL == connectionSecurity));
                replicationDiscovery.setUseStartTls(newValue(ConnectionSecurity.STARTTLS == connectionSecurity));
                // trustStore is non-null here because validate rejects this mechanism without one.
                replicationDiscovery.setTrustManagerProvider(newValue(trustStore.configure(config, proxySetup)));
                replicationDiscovery.setBindDn(newValue(bindDn));
                // If the provider calls back with a file path, the bind password property is set
                // to an expression that reads that file rather than to the password itself.
                bindPasswordProvider.configure(proxySetup.getInstancePath(),
                        new PasswordFileConfig(REPLICATION_BIND_PASSWORD_FILE_RELATIVE_PATH) {
                            @Override
                            void setPasswordFile(final String filePath) {
                                replicationDiscovery.setBindPassword(newFileExpression(filePath));
                            }
                        });
                // A null group id, from noFailOver or primaryGroupId(null), is passed through as
                // an unset value rather than an empty string.
                replicationDiscovery.setPrimaryGroupId(newValueOrNull(primaryGroupId));
                replicationDiscovery.setReplicationServer(asSetOfValueOrExpression(
                        remoteServersToString(ServerType.REPLICATION_SERVER)));
                replicationDiscovery.commit();
            } catch (LdapException | AdminException e) {
                throw new SetupException(SetupMessages.ERR_SETUP_CONFIG_CREATE_REPLICATION_DISCOVERY.get(
                        e.getLocalizedMessage()), e);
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
     * A static version of the service discovery mechanism. Since a list of servers has been provided the proxy server
     * will know all back end servers.
     */
    public static StaticMechanism staticServiceDiscoveryMechanism() {
        return new StaticMechanism();
    }

    /**
     * A static version of the service discovery mechanism. Since a list of servers has been provided the proxy server
     * will know all back end servers.
     */
    public static final class StaticMechanism extends ServiceDiscoveryMechanism<StaticMechanism> {

        private StaticMechanism() {
            // nothing to do
        }

        /**
         * Adds the provided primary servers to the list of available back end servers.
         *
         * @param primaryServers
         *            The primary servers to add.
         * @return This static service discovery mechanism.
         */
        public StaticMechanism primaryServers(final Server... primaryServers) {
            return primaryServers(Arrays.asList(Reject.checkNotNull(primaryServers)));
        }

        /**
         * Adds the provided primary servers to the list of available back end servers.
         *
         * @param primaryServers
         *            The primary servers to add.
         * @return This static service discovery mechanism.
         */
        public StaticMechanism primaryServers(final Collection<Server> primaryServers) {
            addRemoteServers(ServerType.PRIMARY_SERVER, primaryServers);
            return this;
        }

        /**
         * Adds the provided secondary servers to the list of available back end servers.
         *
         * @param secondaryServers
         *            The secondary servers to add.
         * @return This static service discovery mechanism.
         */
        public StaticMechanism secondaryServers(final Server... secondaryServers) {
            // Same as the collection form; servers already present keep their first group.
            return secondaryServers(Arrays.asList(secondaryServers));
        }

        /**
         * Adds the provided secondary servers to the list of available back end servers.
         *
         * @param secondaryServers
         *            The secondary servers to add.
         * @return This static service discovery mechanism.
         */
        public StaticMechanism secondaryServers(final Collection<Server> secondaryServers) {
            addRemoteServers(ServerType.SECONDARY_SERVER, secondaryServers);
            return this;
        }

        @Override
        void validate() throws ArgumentException {
            // A trust store is only needed when connections are secured. With NONE it may be left
            // unset, and configure then skips the trust manager provider.
            if (ConnectionSecurity.NONE != connectionSecurity && trustStore == null) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_STATIC_DISCOVERY_MECHANISM_NEEDS_TRUSTSTORE.get());
            }
            // Only the primary group must be non-empty; secondary servers are optional.
            throwIfGroupIsEmpty(SetupMessages.ERR_PROXY_SETUP_NO_STATIC_PRIMARY_SERVER.get(),
                    ServerType.PRIMARY_SERVER);
        }

        @Override
        void configure(final Setup<ProxyServerSetup> proxySetup, final RootCfgClient config) throws SetupException {
            try {
                final StaticServiceDiscoveryMechanismCfgClient staticDiscovery
                        = config.createServiceDiscoveryMechanism(StaticServiceDiscoveryMechanismCfgDefn.getInstance(),
                        getName(), null);

                staticDiscovery.setUseSsl(newValue(ConnectionSecurity.SSL == connectionSecurity));
                staticDiscovery.setUseStartTls(newValue(ConnectionSecurity.STARTTLS == connectionSecurity));
                // Only set when a trust store was given; without one, validate has already
                // required that security is NONE.
                if (trustStore != null) {
                    staticDiscovery.setTrustManagerProvider(newValue(trustStore.configure(config, proxySetup)));
                }
                staticDiscovery.setPrimaryServer(asSetOfValueOrExpression(
                        remoteServersToString(ServerType.PRIMARY_SERVER)));
                // The secondary group is optional; when it is empty an empty set is written.
                staticDiscovery.setSecondaryServer(asSetOfValueOrExpression(
                        remoteServersToString(ServerType.SECONDARY_SERVER)));
                staticDiscovery.commit();
            } catch (LdapException | AdminException e) {
                throw new SetupException(SetupMessages.ERR_SETUP_CONFIG_CREATE_STATIC_DISCOVERY.get(
                        e.getLocalizedMessage()), e);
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

    /** Base class for implementing the routing strategy. */
    public abstract static class RoutingStrategy {

        abstract void configure(ProxyBackendCfgClient proxyBackendConfig) throws SetupException;
    }

    /** Route all requests to the proxied directory servers. */
    public static RoutingStrategy routeAll() {
        return new RouteAll();
    }

    private static final class RouteAll extends RoutingStrategy {

        @Override
        void configure(final ProxyBackendCfgClient proxyBackendConfig) throws SetupException {
            // Routing all requests needs no base DN list.
            proxyBackendConfig.setRouteAll(newValue(true));
        }
    }

    /** Defines the base Dns that the proxy server will route. */
    public static RoutingStrategy routeBaseDns(final String... baseDnsToRoute) throws ArgumentException {
        return new RouteBaseDns(SetupUtils.validateDns(baseDnsToRoute,
                SetupMessages.ERR_SETUP_BASE_DN_TO_ROUTE_EMPTY, SetupMessages.ERR_SETUP_BASE_DN_TO_ROUTE_INVALID));
    }

    /** Defines the base Dns that the proxy server will route. */
    public static RoutingStrategy routeBaseDns(final Dn... baseDnsToRoute) throws ArgumentException {
        return routeBaseDns(Arrays.asList(baseDnsToRoute));
    }

    /** Defines the base Dns that the proxy server will route. */
    public static RoutingStrategy routeBaseDns(final List<Dn> baseDnsToRoute) throws ArgumentException {
        // Each DN is only checked for being empty. An empty list is rejected by the constructor.
        for (final Dn baseDn : Reject.checkNotNull(baseDnsToRoute)) {
            SetupUtils.validateDn(baseDn, SetupMessages.ERR_SETUP_BASE_DN_TO_ROUTE_EMPTY);
        }
        return new RouteBaseDns(baseDnsToRoute);
    }

    private static final class RouteBaseDns extends RoutingStrategy {

        /**
         * A linked set drops duplicate base DNs and keeps the order in which they were given.
         */
        private final Set<Dn> baseDnsToRoute = new LinkedHashSet<>();

        private RouteBaseDns(final List<Dn> routeBaseDns) {
            // An empty list is rejected here, for both the String and the Dn factory methods.
            Reject.ifTrue(routeBaseDns.isEmpty(), "No base Dns to route have been specified");
            baseDnsToRoute.addAll(routeBaseDns);
        }

        @Override
        void configure(final ProxyBackendCfgClient proxyBackendConfig) throws SetupException {
            // routeAll is set to false explicitly, so routing is limited to the listed base DNs.
            proxyBackendConfig.setRouteAll(newValue(false));
            proxyBackendConfig.setBaseDn(asSetOfValueOrExpression(baseDnsToRoute));
        }
    }

    /**
     * Creates a proxy server instance setup configuration object.
     *
     * @return A proxy server instance setup builder.
     */
    public static ProxyServerSetup newProxyServerSetup() {
        return new ProxyServerSetup();
    }

    /**
     * Default bind DN. validateSubCommand does not require it because it is always set.
     */
    private Dn proxyBindDn = Dn.valueOf("cn=proxy");
    private PasswordProvider proxyBindPasswordProvider;
    private ServiceDiscoveryMechanism<?> serviceDiscoveryMechanism;
    /**
     * Has a default, so validateSubCommand does not check it.
     */
    private ProxyBackendCfgDefn.LoadBalancingAlgorithm loadBalancingAlgorithm =
            SetupConstants.DEFAULT_LOAD_BALANCING_ALGORITHM;
    private String backendName;
    private RoutingStrategy routingStrategy;

    private ProxyServerSetup() {
        // nothing to do
    }

    /**
     * Sets the service discovery mechanism used to determine the list of available back end servers.
     *
     * @param serviceDiscoveryMechanism
     *            The service discovery mechanism used to determine the list of available back end servers.
     * @return This proxy server instance setup.
     */
    public ProxyServerSetup serviceDiscoveryMechanism(final ServiceDiscoveryMechanism<?>
                                                              serviceDiscoveryMechanism) throws ArgumentException {
        // A null mechanism is rejected before validate is called on it.
        Reject.ifNull(serviceDiscoveryMechanism, "Service discovery mechanism cannot be null");
        // The mechanism is validated here, when it is handed over, so its servers and trust store
        // must be set before this call. Changes made to the mechanism afterwards are not validated
        // again.
        serviceDiscoveryMechanism.validate();
        this.serviceDiscoveryMechanism = serviceDiscoveryMechanism;
        return this;
    }

    /**
     * The routing strategy for the requests sent to the proxied directory servers using one or more proxy backends.
     *
     * @param routingStrategy
     *            The routing strategy.
     * @return This proxy server instance setup.
     */
    public ProxyServerSetup routingStrategy(final RoutingStrategy routingStrategy) {
        this.routingStrategy = Reject.checkNotNull(routingStrategy, "Routing strategy cannot be null");
        return this;
    }
    /**
     * Sets the proxy's backend name.
     *
     * @param backendName
     *            The proxy's backend name.
     * @return This proxy server instance setup.
     */
    public ProxyServerSetup proxyBackendName(final String backendName) {
        this.backendName = Reject.checkNotBlank(backendName, "Proxy backend name must be a non blank string");
        return this;
    }

    /**
     * Sets the Dn used in order to bind to back end servers, default is {@code cn=proxy}.
     *
     * @param proxyDn
     *            The DN to bind.
     * @return This proxy server instance setup.
     */
    public ProxyServerSetup proxyBindDn(final String proxyDn) throws ArgumentException {
        // Parsed and checked for empty and malformed, then stored through the Dn overload.
        return proxyBindDn(SetupUtils.validateDn(proxyDn,
                SetupMessages.ERR_SETUP_EMPTY_PROXY_BIND_DN, SetupMessages.ERR_SETUP_INVALID_PROXY_BIND_DN));
    }

    /**
     * Sets the Dn used in order to bind to back end servers, default is {@code cn=proxy}.
     *
     * @param proxyBindDn
     *            The DN to bind.
     * @return This proxy server instance setup.
     */
    public ProxyServerSetup proxyBindDn(final Dn proxyBindDn) throws ArgumentException {
        this.proxyBindDn = SetupUtils.validateDn(proxyBindDn,
                SetupMessages.ERR_SETUP_EMPTY_PROXY_BIND_DN);
        return this;
    }

    /**
     * Sets the password to be used in order to bind to back end servers.
     *
     * @param proxyBindPasswordProvider
     *            The password provider for the proxy bind user.
     * @return This proxy server instance setup.
     */
    public ProxyServerSetup proxyBindPassword(final PasswordProvider proxyBindPasswordProvider) {
        Reject.checkNotNull(proxyBindPasswordProvider);
        // A provider whose getPassword returns null is rejected, as for the replication bind
        // password.
        Reject.ifTrue(proxyBindPasswordProvider.getPassword() == null,
                "Proxy bind password provider cannot be unprotected");
        this.proxyBindPasswordProvider = proxyBindPasswordProvider;
        return this;
    }

    /**
     * The load balancing algorithm used by the proxied backend directory servers. The provided algorithm value must
     * match the name of one of the known load balancing algorithms (case insensitive).
     *
     * @param algorithm
     *            The name of the load balancing algorithm.
     * @return This proxy server instance setup.
     */
    public ProxyServerSetup loadBalancingAlgorithm(final String algorithm) throws ArgumentException {
        loadBalancingAlgorithm = resolveAlgorithm(Reject.checkNotNull(algorithm, "Algorithm cannot be null"));
        return this;
    }

    private ProxyBackendCfgDefn.LoadBalancingAlgorithm resolveAlgorithm(
            final String algorithmToParse) throws ArgumentException {
        final List<String> allAlgorithms = new ArrayList<>();
        for (final ProxyBackendCfgDefn.LoadBalancingAlgorithm algorithm
                : ProxyBackendCfgDefn.LoadBalancingAlgorithm.values()) {
            final String algorithmStr = algorithm.toString();
            // Matching ignores case. On failure the message lists every known name, because the
            // loop only throws after collecting all of them.
            if (algorithmStr.equalsIgnoreCase(algorithmToParse)) {
                return algorithm;
            } else {
                allAlgorithms.add(algorithmStr);
            }
        }
        throw new ArgumentException(SetupMessages.ERR_SETUP_UNKNOW_LOAD_BALANCING_ALGORITHM.get(
                algorithmToParse, Strings.joinAsString(", ", allAlgorithms)));
    }

    /**
     * The load balancing algorithm used by the proxied backend directory servers.
     *
     * @param algorithm
     *            The load balancing algorithm.
     * @return This proxy server instance setup.
     */
    public ProxyServerSetup loadBalancingAlgorithm(final ProxyBackendCfgDefn.LoadBalancingAlgorithm algorithm) {
        loadBalancingAlgorithm = Reject.checkNotNull(algorithm, "Load balancing algorithm cannot be null");
        return this;
    }

    @Override
    void validateSubCommand() throws SetupException {
        // These four have no default and must be set explicitly. The bind DN and the load
        // balancing algorithm have defaults.
        Reject.checkNotNull(backendName, "The mandatory proxy backend name is missing");
        Reject.checkNotNull(routingStrategy, "The mandatory routing strategy is missing");
        Reject.checkNotNull(proxyBindPasswordProvider, "The mandatory proxy bind password provider is missing");
        Reject.checkNotNull(serviceDiscoveryMechanism, "The mandatory service discovery mechanism is missing");
    }

    @Override
    void configureFrontEndServerSubCommand(final RootCfgClient config) throws SetupException {
        // A failure here propagates before the proxy backend is created, so no backend is left
        // pointing at a mechanism that was never committed.
        serviceDiscoveryMechanism.configure(this, config);

        try {
            final ProxyBackendCfgClient proxyBackend =
                    config.createBackend(ProxyBackendCfgDefn.getInstance(), backendName, null);

            // Enabled at creation, so the backend is active once the configuration is committed.
            proxyBackend.setEnabled(newValue(true));
            proxyBackend.setProxyUserDn(newValue(proxyBindDn));
            // As for the replication bind password: a file path passed back by the provider
            // becomes a file expression for the proxy user password.
            proxyBindPasswordProvider.configure(getInstancePath(),
                    new PasswordFileConfig(PROXY_BACKEND_PASSWORD_FILE_RELATIVE_PATH) {
                        @Override
                        void setPasswordFile(final String filePath) {
                            proxyBackend.setProxyUserPassword(newFileExpression(filePath));
                        }
                    });
            proxyBackend.setLoadBalancingAlgorithm(newValue(loadBalancingAlgorithm));
            // The shard refers to the discovery mechanism by the name it was created under in
            // configure, which is why the mechanism is configured before the backend. Both sides
            // rely on getName returning the same string.
            proxyBackend.setShard(Arrays.asList(newValue(serviceDiscoveryMechanism.getName())));
            // The routing strategy writes into the backend before commit, so its settings are
            // stored in the same commit.
            routingStrategy.configure(proxyBackend);
            proxyBackend.commit();
        } catch (final LdapException | AdminException e) {
            throw new SetupException(SetupMessages.ERR_SETUP_CONFIG_PROXY_BACKEND.get(e.getLocalizedMessage()));
        }
    }

    @Override
    void runSubCommandPostConfigurationActions(final SetupConsole console) throws SetupException {
        // Patch the configuration with the access control LDIF matching the production mode
        final Path configPatchFile = getInstancePath().resolve(productionModeEnabled() ? SECURE_ACCESS_LDIF_PATCH
                : DEFAULT_ACCESS_LDIF_PATCH);
        try {
            // An I/O failure while patching is turned into a SetupException, keeping the cause.
            patchConfiguration(configPatchFile);
        } catch (IOException e) {
            throw new SetupException(SetupMessages.ERR_SETUP_PATCH_CONFIG_LDIF.get(e.getLocalizedMessage()), e);
        }
    }

    @Override
    void runSubCommandPostStartActions(final SetupConsole console) throws SetupException {
        // Nothing for now..
    }

    @Override
    LocalizableMessageDescriptor.Arg0 getStartServerLocalizableMessage() {
        // Progress message shown when the proxy server is started.
        return SetupMessages.INFO_PROGRESS_STARTING_PROXY_SERVER;
    }

    @Override
    ProxyServerSetup getThis() {
        return this;
    }
}
