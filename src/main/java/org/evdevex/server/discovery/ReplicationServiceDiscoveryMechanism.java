/*
 * Periodically discovers LDAP replicas for the partitions this mechanism serves, starting from the
 * bootstrap replication servers' admin endpoints. Each refresh binds to every replication server
 * over SSL and lists its known servers from cn=topology. It falls back to cn=admin data when that
 * entry is missing. Each listed server that is not a standalone replication server becomes a
 * Partition.Server built for the configured connection security. Each candidate is then contacted
 * on its own endpoints and its configuration is read; it is kept only when a connection handler
 * matches the endpoint. Its base DNs and group ids are recorded along the way. The finished map
 * replaces the volatile replicas field in one assignment, and getPartition reads one snapshot of
 * it to sort servers into primary, secondary and non-compliant sets.
 */
package org.evdevex.server.discovery;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigChangeResult;
import org.braledex.opendj.config.server.ConfigurationChangeListener;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.EntryNotFoundException;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.RootDse;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.server.config.server.ReplicationServiceDiscoveryMechanismCfg;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.ServerMessages;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.util.SslUtils;

/**
 * A service discovery mechanism retrieving servers and their topology directly
 * from replication servers, then reading the replication domains from each
 * discovered replica.
 */
public final class ReplicationServiceDiscoveryMechanism
        extends PeriodicServiceDiscoveryMechanism<ReplicationServiceDiscoveryMechanismCfg>
        implements
        ConfigurationChangeListener<ReplicationServiceDiscoveryMechanismCfg> {

    /**
     * Utility class to record the base DNs belonging to a specific domain on a
     * replica.
     */
    @VisibleForTesting
    static final class ReplicationDomains {

        /**
         * Keyed by replication domain base DN; a second addBaseDn for the same DN replaces the
         * earlier group id, so each DN maps to at most one group id.
         */
        private final Map<Dn, GroupId> baseDnToGroupId = new HashMap<>();

        void addBaseDn(Dn baseDN, GroupId groupId) {
            baseDnToGroupId.put(baseDN, groupId);
        }

        boolean hasBaseDN(Dn baseDN) {
            return baseDnToGroupId.containsKey(baseDN);
        }

        /**
         * Returns the HashMap's live key set view, so its iteration order is unspecified and
         * changes to the map show through it.
         */
        Collection<Dn> getBaseDNs() {
            return baseDnToGroupId.keySet();
        }

        GroupId getGroupId(Dn baseDN) {
            return baseDnToGroupId.get(baseDN);
        }

        @Override
        public boolean equals(Object o) {
            // The instanceof test also rejects null, so equals(null) is false.
            if (!(o instanceof ReplicationDomains)) {
                return false;
            }
            ReplicationDomains that = (ReplicationDomains) o;
            // Equality on the whole map is what lets refreshReplicas notice that a replica gained
            // or lost a base DN or changed a group id.
            return Objects.equals(baseDnToGroupId, that.baseDnToGroupId);
        }

        @Override
        public int hashCode() {
            // Hashes the same map that equals compares, keeping the two consistent for use as map
            // values.
            return Objects.hash(baseDnToGroupId);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()
                    + "(baseDnToGroupId=" + baseDnToGroupId
                    + ")";
        }
    }

    /**
     * Utility class to hold server information fetched from entries
     * in cn=Servers of cn=admin data or cn=servers of cn=topology.
     *
     * Those entries are not compatible, with different representations:
     * <ul>
     *     <li>cn=Servers of cn=admin data holds a host name, ports and enabled flags</li>
     *     <li>cn=servers of cn=topology holds host:port pairs per connection handler</li>
     * </ul>
     */
    interface ServerInfo {
        /**
         * True when the entry describes a server with no LDAP listener at all; such servers are
         * skipped before toReplica is called.
         */
        boolean isStandaloneRs();

        /**
         * Returns null when no usable endpoint can be built; the caller then logs a warning and
         * drops the server.
         */
        Partition.Server toReplica(ReplicationServiceDiscoveryMechanismCfg config,
                ServerContext serverContext);
    }

    /**
     * Utility class to hold server information fetched from entries
     * in cn=Servers of cn=admin data.
     */
    @VisibleForTesting
    static final class AdminDataServerInfo implements ServerInfo {

        /**
         * Single-level search, so each entry directly under cn=Servers describes one server.
         */
        private static SearchRequest getSearchRequest() {
            return Requests.newSearchRequest("cn=Servers,cn=admin data", SearchScope.SINGLE_LEVEL);
        }

        private final Entry serverEntry;
        private final String hostname;
        private final boolean ldapEnabled;
        private final Integer ldapPort;
        private final boolean startTlsEnabled;
        private final boolean ldapsEnabled;
        private final Integer ldapsPort;

        @VisibleForTesting
        AdminDataServerInfo(Entry adminDataServerEntry) {
            // Kept for toString and for the warning logged when the server cannot be contacted.
            this.serverEntry = adminDataServerEntry;

            // retrieve server attributes
            this.hostname = adminDataServerEntry.parseAttribute("hostname").asString();
            // The enabled flags default to false when their attributes are absent, while the ports
            // are left as nullable Integers that the later checks test for null.
            this.ldapEnabled = adminDataServerEntry.parseAttribute("ldapEnabled").asBoolean(false);
            this.ldapPort = adminDataServerEntry.parseAttribute("ldapport").asInteger();
            this.startTlsEnabled = adminDataServerEntry.parseAttribute("startTLSEnabled").asBoolean(false);
            this.ldapsEnabled = adminDataServerEntry.parseAttribute("ldapsEnabled").asBoolean(false);
            this.ldapsPort = adminDataServerEntry.parseAttribute("ldapsport").asInteger();
        }

        @Override
        public boolean isStandaloneRs() {
            // Standalone only if both the LDAP and LDAPS handlers are disabled and have no port.
            // For example ldapEnabled=false, ldapPort=-1, ldapsEnabled=false, ldapsPort=null gives
            // true, but the same entry with ldapsPort=1636 gives false. StartTLS is not checked
            // separately because it uses the LDAP port.
            return connectionHandlerNotConfigured(ldapEnabled, ldapPort)
                   && connectionHandlerNotConfigured(ldapsEnabled, ldapsPort);
        }

        private boolean connectionHandlerNotConfigured(boolean enabled, Integer port) {
            // A port of -1 counts the same as a missing port.
            return !enabled && (port == null || port == -1);
        }

        @Override
        @VisibleForTesting
        public Partition.Server toReplica(ReplicationServiceDiscoveryMechanismCfg config,
                ServerContext serverContext) {
            // Without a host name no endpoint can be formed, so it warns and returns null whatever
            // the security setting.
            if (hostname == null) {
                ServerLoggers.SERVICE_DISCOVERY.warn(
                        ServerMessages.WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_MISSING_HOSTNAME, this);
                return null;
            } else if (config.isUseSsl()) {
                return toReplica(hostname, ldapsEnabled, ldapsPort, ConnectionSecurity.SSL, config, serverContext, serverEntry);
            } else if (config.isUseStartTls()) {
                // StartTLS needs the plain LDAP handler enabled as well as its StartTLS flag, and
                // it connects on the LDAP port.
                return toReplica(hostname, ldapEnabled && startTlsEnabled, ldapPort, ConnectionSecurity.STARTTLS, config, serverContext, serverEntry);
            }
            return toReplica(hostname, ldapEnabled, ldapPort, ConnectionSecurity.NONE, config, serverContext, serverEntry);
        }

        private static Partition.Server toReplica(String hostname, boolean portEnabled, Integer port, ConnectionSecurity security,
                ReplicationServiceDiscoveryMechanismCfg config, ServerContext context, Entry entry) {
            // Both the enabled flag and a non-null port are required; otherwise the failure is
            // logged and null is returned.
            if (portEnabled && port != null) {
                // Yields exactly one endpoint, unlike the topology form, which may carry several.
                return buildReplica(Collections.singleton(new HostPort(hostname, port)), security, config, context, entry);
            }
            return impossibleToContactServer(config, entry);
        }

        @Override
        public String toString() {
            return serverEntry.toString();
        }
    }

    /**
     * Utility class to hold server information fetched from entries
     * in cn=servers of cn=topology.
     */
    @VisibleForTesting
    static final class TopologyServerInfo implements ServerInfo {
        /**
         * Single-level search under the monitor's topology entry, one entry per server seen by the
         * replication server.
         */
        public static SearchRequest getSearchRequest() {
            return Requests.newSearchRequest("cn=servers,cn=topology,cn=monitor", SearchScope.SINGLE_LEVEL);
        }

        private final Entry serverEntry;
        private final boolean isReplicationServerConfigured;
        private final Set<HostPort> ldapHostPorts;
        private final Set<HostPort> ldapsHostPorts;
        private final Set<HostPort> ldapStartTlsHostPorts;

        @VisibleForTesting
        TopologyServerInfo(Entry topologyServerEntry) {
            // Kept for toString and for the warning logged when the server cannot be contacted.
            this.serverEntry = topologyServerEntry;

            // retrieve server attributes
            this.isReplicationServerConfigured = serverEntry.parseAttribute("ds-mon-changelog-hostport").asString() != null;
            // Each value is parsed by HostPort.valueOf; isStandaloneRs calls isEmpty on these sets
            // without a null check.
            this.ldapHostPorts = serverEntry.parseAttribute("ds-mon-ldap-hostport").asSetOfString(HostPort::valueOf);
            this.ldapsHostPorts = serverEntry.parseAttribute("ds-mon-ldaps-hostport").asSetOfString(HostPort::valueOf);
            this.ldapStartTlsHostPorts = serverEntry.parseAttribute("ds-mon-ldap-starttls-hostport").asSetOfString(HostPort::valueOf);
        }

        @Override
        public boolean isStandaloneRs() {
            // Standalone means a changelog endpoint and no LDAP, LDAPS or StartTLS endpoint. A
            // server with neither a changelog nor any LDAP endpoint is not standalone, so it
            // reaches toReplica and is then reported as uncontactable because its endpoint set is
            // empty.
            return isReplicationServerConfigured
                    && ldapHostPorts.isEmpty()
                    && ldapsHostPorts.isEmpty()
                    && ldapStartTlsHostPorts.isEmpty();
        }

        @Override
        @VisibleForTesting
        public Partition.Server toReplica(ReplicationServiceDiscoveryMechanismCfg config,
                ServerContext serverContext) {
            // Passes the whole endpoint set for the chosen security, with SSL taking precedence
            // over StartTLS and plain LDAP as the default.
            if (config.isUseSsl()) {
                return buildReplica(ldapsHostPorts, ConnectionSecurity.SSL, config, serverContext, serverEntry);
            } else if (config.isUseStartTls()) {
                return buildReplica(ldapStartTlsHostPorts, ConnectionSecurity.STARTTLS, config, serverContext, serverEntry);
            }
            return buildReplica(ldapHostPorts, ConnectionSecurity.NONE, config, serverContext, serverEntry);
        }

        @Override
        public String toString() {
            return serverEntry.toString();
        }
    }

    /** A static function that will handle building the Server instance. */
    private static Partition.Server buildReplica(Collection<HostPort> ldapEndPoints,
            ConnectionSecurity security,
            ReplicationServiceDiscoveryMechanismCfg config, ServerContext context, Entry entry) {
        // Returns a server only when there is at least one endpoint and, for SSL or StartTLS, SSL
        // options could be built; every other path logs and returns null.
        if (!ldapEndPoints.isEmpty()) {
            if (!security.isSecure()) {
                // Insecure connections need no SSL context, so default options are enough.
                return new Partition.Server(ldapEndPoints, Options.defaultOptions());
            }
            Options options = createOptionsForSslContext(security, config, context);
            // A missing SSL_OPTIONS value means no SSL context could be built from the key and
            // trust managers, so the server is treated as uncontactable.
            if (options.get(LdapClients.SSL_OPTIONS) != null) {
                return new Partition.Server(ldapEndPoints, options);
            }
        }
        return impossibleToContactServer(config, entry);
    }

    private static Partition.Server impossibleToContactServer(ReplicationServiceDiscoveryMechanismCfg config, Entry entry) {
        // The entry's text is stripped and its line separators are replaced with ", " so the whole
        // entry fits on one log line.
        ServerLoggers.SERVICE_DISCOVERY.warn(
                ServerMessages.WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_CONNECT_TO_REPLICA,
                entry.getName(), config.name(), entry.toString().strip().replace(System.lineSeparator(), ", "));
        // Always returns null so callers can return its result directly.
        return null;
    }

    /** The endpoints of the admin port of the replication servers this mechanism relies on. */
    private Set<HostPort> rsAdminEndpoints;
    /**
     * The replicas known by this mechanism, together with all base
     * DNs and corresponding groupIds they host.
     * <p>
     * Must be updated atomically !
     */
    private volatile Map<Partition.Server, ReplicationDomains> replicas = new HashMap<>();

    /**
     * Built from the configured password on initialization and on every configuration change; it
     * stays null when no password is set.
     */
    private char[] bindPassword;

    @Override
    public void initializeMechanism(ReplicationServiceDiscoveryMechanismCfg config, ServerContext serverContext) {
        // A non-null rsAdminEndpoints marks the mechanism as initialized, so a second call is
        // ignored even with a different configuration; later changes arrive only through
        // applyConfigurationChange.
        if (this.rsAdminEndpoints != null) {
            // already initialized
            return;
        }
        this.rsAdminEndpoints = config.getBootstrapReplicationServer();
        this.config = config;
        this.serverContext = serverContext;
        this.bindPassword = resolveBindPassword(config);
        // Registers this object as a listener so applyConfigurationChange runs on edits;
        // postFinalizeMechanism unregisters it.
        config.addReplicationChangeListener(this);
    }

    @Override
    void postFinalizeMechanism() {
        config.removeReplicationChangeListener(this);
    }

    @Override
    Callable<Boolean> getScheduledTask() {
        // The task's Boolean result is refreshReplicas' changed flag.
        return this::refreshReplicas;
    }

    /**
     * Refreshes the list of replicas from known replication servers and the replicas they are connected to.
     *
     * @return <code>true</code> if the replicas have been updated, <code>false</code> otherwise
     */
    private boolean refreshReplicas() {
        // Works in two phases: it first gathers candidates from the replication servers, then
        // keeps only those that answer on their own endpoints. The new map is fully built before
        // it is published, so readers of the volatile field never see a half-built map.
        final Map<Partition.Server, ReplicationDomains> newReplicas = retainMatchingReplicas(
                retrieveAllReplicasFromReplicationServers(config, serverContext, rsAdminEndpoints));
        // Map equality compares both the servers and their ReplicationDomains, so the field is
        // replaced and true returned only on a real change.
        if (!this.replicas.equals(newReplicas)) {
            this.replicas = newReplicas;
            return true;
        }
        return false;
    }

    @Override
    long getDiscoveryIntervalSeconds() {
        return config.getDiscoveryInterval();
    }

    @Override
    public Partition getPartition(Collection<Dn> baseDNs) {
        // LinkedHashSet keeps insertion order and adds a server only once under Partition.Server
        // equality, even when it hosts several matching base DNs.
        Collection<Partition.Server> primaryServers = new LinkedHashSet<>();
        Collection<Partition.Server> secondaryServers = new LinkedHashSet<>();
        Set<Partition.Server> nonCompliantServers;
        // The volatile field is read once, so the whole method works on one map even if a refresh
        // publishes a new one meanwhile.
        Map<Partition.Server, ReplicationDomains> immutableReplicasRef = this.replicas;
        // With no requested base DNs, every base DN of every replica counts and no server is
        // non-compliant; a replica with no base DNs contributes nothing.
        if (baseDNs.isEmpty()) {
            nonCompliantServers = Collections.emptySet();
            for (Map.Entry<Partition.Server, ReplicationDomains> replica : immutableReplicasRef.entrySet()) {
                for (Dn baseDN : replica.getValue().getBaseDNs()) {
                    addReplicaToPrimaryOrSecondaryServers(replica, baseDN, primaryServers, secondaryServers);
                }
            }
        } else {
            nonCompliantServers = new LinkedHashSet<>();
            // Checked per requested DN, so a replica can land both in a primary or secondary set
            // and in the non-compliant set. For example, with baseDNs {dc=a, dc=b} and a replica
            // hosting only dc=a, the replica is sorted by its dc=a group id and also marked
            // non-compliant for dc=b.
            for (Dn baseDN : baseDNs) {
                for (Map.Entry<Partition.Server, ReplicationDomains> replica : immutableReplicasRef.entrySet()) {
                    if (replica.getValue().hasBaseDN(baseDN)) {
                        addReplicaToPrimaryOrSecondaryServers(replica, baseDN, primaryServers, secondaryServers);
                    } else {
                        nonCompliantServers.add(replica.getKey());
                    }
                }
            }
        }
        return new Partition(getName(), primaryServers, secondaryServers, nonCompliantServers);
    }

    private void addReplicaToPrimaryOrSecondaryServers(
            Map.Entry<Partition.Server, ReplicationDomains> replica,
            Dn baseDN,
            Collection<Partition.Server> primaryServers,
            Collection<Partition.Server> secondaryServers) {
        // Builds a new Partition.Server from the stored one rather than handing the stored key to
        // the Partition.
        Partition.Server server = new Partition.Server(replica.getKey());
        String primaryGroupId = config.getPrimaryGroupId();
        // With no primary group id configured, every replica is primary. Otherwise only a matching
        // group id makes it primary: with primary "1", a replica in group "2" or with no group id
        // is secondary.
        if (primaryGroupId != null
                && !GroupId.newGroupId(primaryGroupId).equals(getGroupId(replica, baseDN))) {
            secondaryServers.add(server);
        } else {
            primaryServers.add(server);
        }
    }

    private GroupId getGroupId(Map.Entry<Partition.Server, ReplicationDomains> replica, Dn baseDN) {
        // The replica-wide group id read from the root configuration entry takes precedence over
        // the per-domain one.
        GroupId groupId = replica.getKey().getGroupId();
        if (groupId != null) {
            // a replica will always host 1 group id used for its base DNs
            return groupId;
        }
        // otherwise fall back to the group id recorded for the replication domain
        return replica.getValue().getGroupId(baseDN);
    }

    private Map<Partition.Server, ReplicationDomains> retrieveAllReplicasFromReplicationServers(
            ReplicationServiceDiscoveryMechanismCfg config,
            ServerContext serverContext,
            Set<HostPort> rsAdminEndpoints) {
        // Results from all replication servers are merged into one map; a server reported by
        // several of them is put again with a fresh empty ReplicationDomains.
        final Map<Partition.Server, ReplicationDomains> replicas = new HashMap<>();
        for (HostPort rsAdminEndpoint : rsAdminEndpoints) {
            // Admin endpoints are always contacted over SSL, whatever useSsl and useStartTls say
            // about replica connections.
            final Options options = createOptionsForSslContext(ConnectionSecurity.SSL, config, serverContext);
            // Try-with-resources closes the connection and factory after each replication server.
            // An LdapException is logged and the loop moves on, so one unreachable server yields a
            // partial, possibly empty, candidate map instead of failing the refresh.
            try (LdapConnectionFactory factory = new LdapConnectionFactory(
                    rsAdminEndpoint.getHostName(), rsAdminEndpoint.port(), options);
                    Connection connection = factory.getConnection()) {
                searchServersFromReplicationServers(config, serverContext, replicas, rsAdminEndpoint, connection, bindPassword);
            } catch (LdapException e) {
                ServerLoggers.SERVICE_DISCOVERY.error(
                        ServerMessages.ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_RETRIEVE_REPLICAS,
                        rsAdminEndpoint, config.name(), e);
            }
        }
        return replicas;
    }

    @VisibleForTesting
    static void searchServersFromReplicationServers(
            ReplicationServiceDiscoveryMechanismCfg config,
            ServerContext serverContext,
            Map<Partition.Server, ReplicationDomains> replicas,
            HostPort rsAdminEndpoint,
            Connection connection,
            char[] bindPassword) throws LdapException {
        // A bind failure propagates as an LdapException, and no search is attempted.
        connection.bind(bindRequest(config, bindPassword));
        try {
            // Only EntryNotFoundException triggers the cn=admin data fallback; any other
            // LdapException goes to the caller.
            searchReplicasInCnTopologyOnRSs(config, serverContext, replicas, rsAdminEndpoint, connection);
        } catch (EntryNotFoundException e) {
            // fall back to cn=admin data when cn=topology is not available
            searchReplicasInCnAdminDataOnRSs(config, serverContext, replicas, rsAdminEndpoint, connection);
        }
    }

    @VisibleForTesting
    static void searchReplicasInCnAdminDataOnRSs(
            ReplicationServiceDiscoveryMechanismCfg config,
            ServerContext serverContext,
            Map<Partition.Server, ReplicationDomains> replicas,
            HostPort rsAdminEndpoint,
            Connection connection) throws LdapException {
        // Shares the topology search logic, differing only in the search base and in how entries
        // are read.
        searchReplicasOnRSs(config, serverContext, replicas, rsAdminEndpoint, connection,
                                       AdminDataServerInfo.getSearchRequest(), AdminDataServerInfo::new);
    }

    @VisibleForTesting
    static void searchReplicasInCnTopologyOnRSs(
            ReplicationServiceDiscoveryMechanismCfg config,
            ServerContext serverContext,
            Map<Partition.Server, ReplicationDomains> replicas,
            HostPort rsAdminEndpoint,
            Connection connection) throws LdapException {
        searchReplicasOnRSs(config, serverContext, replicas, rsAdminEndpoint, connection,
                TopologyServerInfo.getSearchRequest(), TopologyServerInfo::new);
    }

    private static void searchReplicasOnRSs(
            ReplicationServiceDiscoveryMechanismCfg config,
            ServerContext serverContext,
            Map<Partition.Server, ReplicationDomains> replicas,
            HostPort rsAdminEndpoint,
            Connection connection,
            SearchRequest searchRequest,
            Function<Entry, ServerInfo> toServerInfo) throws LdapException {
        // All entries are collected before any is processed.
        List<Entry> entries = new ArrayList<>();
        connection.search(searchRequest, entries);
        for (Entry e : entries) {
            ServerInfo serverInfo = toServerInfo.apply(e);
            // Standalone replication servers have no data to serve, so they are skipped without a
            // warning.
            if (serverInfo.isStandaloneRs()) {
                continue;
            }
            // toReplica has already logged the detailed reason on null; the warning below adds
            // which replication server reported the entry.
            Partition.Server server = serverInfo.toReplica(config, serverContext);
            if (server != null) {
                // Domains start empty and are filled later by retainMatchingReplicas when the
                // replica itself is contacted.
                replicas.put(server, new ReplicationDomains());
            } else {
                // no usable LDAP endpoint could be built for this server
                ServerLoggers.SERVICE_DISCOVERY.warn(
                        ServerMessages.WARN_SERVICE_DISCOVERY_REPLICATION_MECHANISM_WRONG_REPLICA,
                        rsAdminEndpoint, e.getName());
            }
        }
    }

    private static BindRequest bindRequest(ReplicationServiceDiscoveryMechanismCfg config, char[] bindPassword) {
        // SASL EXTERNAL takes its identity from the TLS client certificate, so no DN or password
        // is sent; otherwise a simple bind uses the configured bind DN and the resolved password,
        // which may be null.
        return config.isUseSaslExternal()
                ? Requests.newExternalSaslBindRequest(null)
                : Requests.newSimpleBindRequest(config.getBindDn(), bindPassword);
    }

    /**
     * Keeps the replicas which can be contacted on one of their LDAP endpoints and
     * whose configuration matches that endpoint, recording their replication domains.
     */
    private Map<Partition.Server, ReplicationDomains> retainMatchingReplicas(
            final Map<Partition.Server, ReplicationDomains> replicas) {
        // A replica enters this map only when searchReplicaConfiguration finds a connection
        // handler matching one of its endpoints.
        final Map<Partition.Server, ReplicationDomains> results = new HashMap<>();
        for (Map.Entry<Partition.Server, ReplicationDomains> replica : replicas.entrySet()) {
            Partition.Server replicaServer = replica.getKey();
            // Every endpoint is tried, not just the first that works, so a later successful
            // endpoint becomes the endpoint to use and fills the same ReplicationDomains instance
            // again.
            for (HostPort endpoint : replicaServer.getLdapEndpoints()) {
                // Uses the server's own options, so SSL or StartTLS apply as chosen when the
                // candidate was built.
                try (LdapConnectionFactory factory = new LdapConnectionFactory(
                        endpoint.getHostName(), endpoint.port(), replicaServer.getOptions());
                        Connection connection = factory.getConnection()) {
                    connection.bind(bindRequest(config, bindPassword));
                    // Binds with the same credentials as for the replication servers, then reads
                    // this replica's configuration into the results and into the candidate's
                    // ReplicationDomains.
                    searchReplicaConfiguration(results, replica, endpoint, connection);
                    // only set the endpoint to use
                    // if it was possible to actually communicate with it
                    replicaServer.setEndpointToUse(endpoint);
                } catch (LdapException | UnknownHostException e) {
                    // A failure affects only this endpoint; the loop continues with the next one,
                    // and a replica with no successful endpoint is left out of the results.
                    ServerLoggers.SERVICE_DISCOVERY.error(
                            ServerMessages.ERR_SERVICE_DISCOVERY_REPLICATION_MECHANISM_CANNOT_AUTO_CONFIGURE_REPLICA,
                            endpoint, getName(), e);
                }
            }
        }
        return results;
    }

    /**
     * Fetches list of base dns for the replica located at LDAP endpoint from
     * {@value ConfigConstants#DN_CONFIG_ROOT}.
     */
    @VisibleForTesting
    static void searchReplicaConfiguration(
            Map<Partition.Server, ReplicationDomains> results,
            Map.Entry<Partition.Server,ReplicationDomains> replica,
            HostPort replicaServerLdapEndpoint,
            Connection connection)
            throws LdapException, UnknownHostException {
        // The root DSE naming contexts are used below to drop replication domains whose base DN
        // this replica does not serve.
        RootDse rootDSE = RootDse.readRootDse(connection);
        Partition.Server replicaServer = replica.getKey();
        // Matches three kinds of configuration entries: connection handlers whose listen port
        // equals the endpoint's port, replication domains, and the root configuration. For
        // endpoint host:1389 the first branch matches entries with ds-cfg-listen-port=1389.
        Filter filter = Filter.or(
                Filter.equality("ds-cfg-listen-port", replicaServerLdapEndpoint.port()),
                Filter.equality("objectclass", "ds-cfg-replication-domain"),
                Filter.equality("objectclass", "ds-cfg-root-config"));
        // Searches the whole configuration subtree but returns only the attributes the loop reads.
        SearchRequest searchRequest =
                Requests.newSearchRequest(ConfigConstants.DN_CONFIG_ROOT, SearchScope.WHOLE_SUBTREE, filter)
                        .addAttribute("objectClass", "ds-cfg-listen-port",
                                "ds-cfg-listen-address", "ds-cfg-base-dn", "ds-cfg-group-id");
        List<Entry> entries = new ArrayList<>();
        connection.search(searchRequest, entries);

        // Entries are sorted by objectClass in a fixed order: root configuration first, then
        // replication domains, and otherwise a connection handler with a matching port and
        // address, which admits the replica into results.
        for (Entry searchEntry : entries) {
            Set<String> objectClasses = searchEntry.parseAttribute("objectClass").asSetOfString();
            Attribute listenPortAttr = searchEntry.getAttribute("ds-cfg-listen-port");
            Set<String> listenAddresses = searchEntry.parseAttribute("ds-cfg-listen-address").asSetOfString();
            // The group id is parsed through GroupId.newGroupId and used by whichever branch below
            // applies.
            GroupId groupId = searchEntry.parseAttribute("ds-cfg-group-id").asString(GroupId::newGroupId);
            // The root configuration's group id is stored on the server itself, where getGroupId
            // prefers it to per-domain values.
            if (objectClasses.contains("ds-cfg-root-config")) {
                // for the current replica, remember its unique group id
                // used for all its base DNs
                replica.getKey().setGroupId(groupId);
            } else if (objectClasses.contains("ds-cfg-replication-domain")) {
                Dn baseDn = searchEntry.parseAttribute("ds-cfg-base-dn").asDn();
                // A domain whose base DN is not a naming context in the root DSE is ignored.
                if (rootDSE.getNamingContexts().contains(baseDn)) {
                    replica.getValue().addBaseDn(baseDn, groupId);
                }
            } else if (listenPortAttr != null && matchesHostname(listenAddresses, replicaServerLdapEndpoint.getHostName())) {
                // we check that the matching listen port is relative to the host of LDAP endpoint
                // (ds-cfg-listen-address = "0.0.0.0" (i.e. all addresses) or emptiness is also considered as matching)
                results.put(replicaServer, replica.getValue());
            }
        }
    }

    private static boolean matchesHostname(Set<String> listenAddresses, String hostName) throws UnknownHostException {
        return listenAddresses.isEmpty()
                || listenAddresses.contains(hostName)
                || listenAddresses.contains("0.0.0.0")
                || listenAddresses.contains(InetAddress.getByName(hostName).getHostAddress());
    }

    @Override
    public boolean isConfigurationAcceptable(
            ReplicationServiceDiscoveryMechanismCfg configuration,
            List<LocalizableMessage> unacceptableReasons,
            ServerContext serverContext) {
        // Initial acceptance reuses the change check, so every configuration is accepted.
        return isConfigurationChangeAcceptable(configuration, unacceptableReasons);
    }

    @Override
    public boolean isConfigurationChangeAcceptable(
            ReplicationServiceDiscoveryMechanismCfg configuration,
            List<LocalizableMessage> unacceptableReasons) {
        // No validation is done and unacceptableReasons is never filled.
        return true;
    }

    @Override
    public ConfigChangeResult applyConfigurationChange(
            ReplicationServiceDiscoveryMechanismCfg configuration) {
        // The previous configuration is kept only to detect connection option changes below.
        final ReplicationServiceDiscoveryMechanismCfg oldConfig = this.config;
        ConfigChangeResult ccr = new ConfigChangeResult();
        // New bootstrap endpoints and credentials take effect at the next scheduled refresh; the
        // current replica map is kept until then.
        this.rsAdminEndpoints = configuration.getBootstrapReplicationServer();
        this.config = configuration;
        this.bindPassword = resolveBindPassword(configuration);
        // Only the SSL and StartTLS flags, the key and trust manager providers and the certificate
        // nickname are compared; changes to cipher suites, protocols or bind credentials do not
        // fire the notification.
        if (haveConnectionOptionsChanged(oldConfig, configuration)) {
            fireConnectionOptionsChanged();
        }
        // Returned without any message added.
        return ccr;
    }

    private char[] resolveBindPassword(ReplicationServiceDiscoveryMechanismCfg configuration) {
        final String password = configuration.getBindPassword();
        // A null password stays null instead of becoming an empty array.
        return password != null ? password.toCharArray() : null;
    }

    private static Options createOptionsForSslContext(
            ConnectionSecurity connectionSecurity,
            ReplicationServiceDiscoveryMechanismCfg config,
            ServerContext serverContext) {
        // Every SSL setting comes from the mechanism's configuration; the requested security
        // decides which kind of connection the options are built for.
        return SslUtils.createOptionsForSslContext(
                config.getTrustManagerProviderDn(),
                config.getKeyManagerProviderDn(),
                config.name(),
                config.getSslCertNickname(),
                config.getSslCipherSuite(),
                config.getSslProtocol(),
                serverContext,
                connectionSecurity);
    }

    private static boolean haveConnectionOptionsChanged(
            ReplicationServiceDiscoveryMechanismCfg oldCfg,
            ReplicationServiceDiscoveryMechanismCfg newCfg) {
        return oldCfg.isUseSsl() != newCfg.isUseSsl()
                || oldCfg.isUseStartTls() != newCfg.isUseStartTls()
                || !Objects.equals(oldCfg.getTrustManagerProviderDn(), newCfg.getTrustManagerProviderDn())
                || !Objects.equals(oldCfg.getKeyManagerProviderDn(), newCfg.getKeyManagerProviderDn())
                || !Objects.equals(oldCfg.getSslCertNickname(), newCfg.getSslCertNickname());
    }
}
