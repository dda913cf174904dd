package org.evdevex.server.replication.common;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.DurationUnit;
import com.braledex.opendj.util.Host;
import com.braledex.opendj.util.HostPort;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.annotation.concurrent.Immutable;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.server.AdministrationConnectorCfg;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.replication.protocol.ProtocolVersion;
import org.evdevex.server.replication.protocol.TopologyMsg;
import org.evdevex.server.types.ProcessId;

/**
 * Stores the topology information being exchanged between the various instances
 * of the server.
 */
public final class Topology
{
  private static final String TOPOLOGY = "topology";
  /** Delay after which servers not seen anymore are removed from the topology. */
  private static final Duration PURGE_DELAY_FOR_STALE_SERVERS = Duration.ofMinutes(10);

  /**
   * Key for the local replication server's bootstrap servers, alongside the base-DN strings used
   * as keys for domains.
   */
  private static final String KEY_REPLICATION_SERVER = "RS";

  /** Encapsulates attributes of a server that can be modified. */
  private static final class ServerBuilder
  {
    private final String serverId;
    private final boolean isLocalServer;
    private GroupId groupId;
    private ProcessId processId;
    private Set<HostPort> adminEndpoints;
    /**
     * Defaults to empty for servers built from discrete fields. setLdapHostPorts() and the copy
     * constructor fill it in.
     */
    private Map<ConnectionSecurity, Set<HostPort>> ldapEndpoints = Map.of();
    private Replication replication;

    private ServerBuilder(final ServerContext serverContext,
        final ProcessId processId, final GroupId groupId, final String serverId,
        final Set<HostPort> adminEndpoints, final Replication replication)
    {
      this.serverId = serverId;
      this.groupId = groupId;
      this.processId = processId;
      this.adminEndpoints = adminEndpoints;
      this.replication = replication;
      // isLocalServer is fixed when the builder is created, from the process id it was given. The
      // later processId() setter does not recompute it.
      this.isLocalServer = isLocalProcess(serverContext, processId);
    }

    /**
     * Copies every field of an existing server so that a caller changes only what it sets. server
     * must not be null.
     */
    private ServerBuilder(final ServerContext serverContext, final Server server)
    {
      this.serverId = server.serverId;
      this.groupId = server.groupId;
      this.processId = server.processId;
      this.adminEndpoints = server.adminEndpoints;
      this.ldapEndpoints = server.ldapEndpoints;
      this.replication = server.replication;
      this.isLocalServer = isLocalProcess(serverContext, server.processId);
    }

    private boolean isLocalProcess(final ServerContext serverContext, final ProcessId processId)
    {
      return serverContext.getLocalProcessId().equals(processId);
    }

    ServerBuilder changelogPurgeDelay(final Duration changelogPurgeDelay)
    {
      final Replication r = replication;
      replication = new Replication(r.protocolVersion, changelogPurgeDelay, r.changelogEndpoints, r.domains);
      return this;
    }

    ServerBuilder changelogEndpoints(final SortedSet<Host> listenAddresses, final int port)
    {
      final Set<HostPort> changelogEndpoints = HostPort.toHostPorts(listenAddresses, port);
      final Replication r = replication;
      replication = new Replication(r.protocolVersion, r.changelogPurgeDelay, changelogEndpoints, r.domains);
      return this;
    }

    ServerBuilder groupId(final GroupId groupId)
    {
      this.groupId = groupId;
      return this;
    }

    ServerBuilder processId(final ProcessId processId)
    {
      // An unknown process id in an update never overwrites a known one.
      this.processId = !processId.isUnknown() ? processId : this.processId;
      return this;
    }

    ServerBuilder adminEndpoints(final Set<HostPort> adminEndpoints)
    {
      this.adminEndpoints = adminEndpoints;
      return this;
    }

    ServerBuilder setLdapHostPorts(final Map<ConnectionSecurity, Set<HostPort>> ldapEndpoints)
    {
      // Empty map means no information about LDAP endpoints was given.
      if (!ldapEndpoints.isEmpty())
      {
        // Copy to keep things immutable.
        this.ldapEndpoints = Map.copyOf(ldapEndpoints);
      }
      return this;
    }

    ServerBuilder addAdminHostPorts(final Collection<HostPort> adminEndpoints)
    {
      this.adminEndpoints = addHostPorts(this.adminEndpoints, adminEndpoints);
      return this;
    }

    ServerBuilder addLdapHostPorts(final ConnectionSecurity connSecurity,
        final Collection<HostPort> ldapEndpoints)
    {
      this.ldapEndpoints = updateLdapEndpoints(connSecurity, (k, v) -> addHostPorts(v, ldapEndpoints));
      return this;
    }

    private Set<HostPort> addHostPorts(final Set<HostPort> endpoints, final Collection<HostPort> newEndpoints)
    {
      // Starts from the new endpoints and adds the current ones. A null current set, such as a
      // security type that has no LDAP entry yet, yields just the new endpoints.
      final Set<HostPort> results = new HashSet<>(newEndpoints);
      if (endpoints != null)
      {
        results.addAll(endpoints);
      }
      return Collections.unmodifiableSet(results);
    }

    ServerBuilder removeAdminHostPorts(final Collection<HostPort> adminEndpointsToRemove)
    {
      this.adminEndpoints = removeHostPorts(this.adminEndpoints, adminEndpointsToRemove);
      return this;
    }

    ServerBuilder removeLdapHostPorts(final ConnectionSecurity connSecurity,
        final Collection<HostPort> ldapEndpoints)
    {
      this.ldapEndpoints = updateLdapEndpoints(connSecurity, (k, v) -> removeHostPorts(v, ldapEndpoints));
      return this;
    }

    private Set<HostPort> removeHostPorts(final Set<HostPort> endpoints, final Collection<HostPort> endpointsToRemove)
    {
      // Always returns a non-null set. A null current set or one emptied by the removal gives
      // Set.of().
      if (endpoints != null)
      {
        final Set<HostPort> results = new HashSet<>(endpoints);
        results.removeAll(endpointsToRemove);
        if (!results.isEmpty())
        {
          return Collections.unmodifiableSet(results);
        }
      }
      return Set.of();
    }

    private Map<ConnectionSecurity, Set<HostPort>> updateLdapEndpoints(final ConnectionSecurity connSecurity,
        final BiFunction<ConnectionSecurity, Set<HostPort>, Set<HostPort>> updateFunction)
    {
      final Map<ConnectionSecurity, Set<HostPort>> results = new HashMap<>(this.ldapEndpoints);
      // The compute function never returns null here, so removing every endpoint leaves the key
      // mapped to an empty set rather than removing it.
      results.compute(connSecurity, updateFunction);
      return Collections.unmodifiableMap(results);
    }

    ServerBuilder addDomain(final Dn newBaseDn)
    {
      return setDomains(addDomain0(newBaseDn));
    }

    ServerBuilder removeDomain(final Dn baseDn)
    {
      return setDomains(removeDomain0(baseDn));
    }

    public ServerBuilder setDomains(final Map<Dn, Instant> baseDns)
    {
      final Replication r = replication;
      replication = new Replication(r.protocolVersion, r.changelogPurgeDelay, r.changelogEndpoints, baseDns);
      return this;
    }

    private Map<Dn, Instant> addDomain0(final Dn newBaseDn)
    {
      final Map<Dn, Instant> domains = new HashMap<>(replication.domains);
      // put() replaces the time of an already present base DN with now.
      domains.put(newBaseDn, Instant.now());
      return Collections.unmodifiableMap(domains);
    }

    private Map<Dn, Instant> removeDomain0(final Dn baseDn)
    {
      final Map<Dn, Instant> domains = new HashMap<>(replication.domains);
      domains.remove(baseDn);
      return Collections.unmodifiableMap(domains);
    }

    public Server build()
    {
      return new Server(this);
    }
  }

  @Immutable
  private static final class Server extends MonitorProvider
  {
    /** Instance id within a DS/RS. */
    private final String serverId;
    /** Identifies an entire topology. */
    private final GroupId groupId;
    /** Identifies a DS or RS instance globally. */
    private final ProcessId processId;
    /** Last time a TopologyMsg has been received from this server. */
    private final Instant lastSeen = Instant.now();

    private final Set<HostPort> adminEndpoints;
    /** Map of connection security to set of HostPort. */
    private final Map<ConnectionSecurity, Set<HostPort>> ldapEndpoints;

    private final Replication replication;

    /** A local server is always considered as just seen, so it never becomes stale. */
    private final boolean isLocalServer;

    /**
     * Builds an immutable Server domain object using a {@link ServerBuilder}.
     */
    private Server(final ServerBuilder builder){
      // Every rebuild creates a new Server whose lastSeen is set at construction. Replacing an
      // entry in the map is what refreshes a server's last-seen time. All fields except
      // isLocalServer must be non-null, or construction fails with a NullPointerException.
      this.serverId = Objects.requireNonNull(builder.serverId);
      this.groupId = Objects.requireNonNull(builder.groupId);
      this.processId = Objects.requireNonNull(builder.processId);
      this.adminEndpoints = Objects.requireNonNull(builder.adminEndpoints);
      this.ldapEndpoints = Objects.requireNonNull(builder.ldapEndpoints);
      this.replication = Objects.requireNonNull(builder.replication);
      this.isLocalServer = builder.isLocalServer;
    }

    @Override
    protected Dn computeMonitorInstanceDn()
    {
      return ConfigConstants.DN_MONITOR_ROOT
          .child("cn", TOPOLOGY)
          .child("cn", "servers")
          .child("ds-mon-server-id", serverId);
    }

    @Override
    protected void addMonitorObjectClassNames(final Attribute objectClassAttribute)
    {
      objectClassAttribute.add("ds-monitor-topology-server");
    }

    @Override
    public void bindTo(MeterRegistry parent) {
      // The gauges read this immutable instance. Every update registers a new Server, so the
      // values stay current. Only last-seen of the local server is computed at each read.
      registry = new MeterRegistryHolder("topology.servers", parent).hierarchicalNamePrefix("topology.servers."+serverId).tag("server-id", serverId);

      registry.monitoringGauge("server-id", () -> serverId);
      registry.monitoringGauge("group-id", () -> groupId);
      registry.monitoringGauge("process-id", () -> processId);
      registry.booleanGauge("server-is-local", () -> isLocalServer);
      registry.monitoringGauge("last-seen", this::getLastSeen);
      registry.monitoringGauge("admin-hostport", () -> singleElement(adminEndpoints));
      registry.monitoringGauge("replication-protocol-version", () -> replication.protocolVersion);
      registry.monitoringGauge("replication-domain", replication.domains::keySet);
      registry.monitoringGauge("changelog-purge-delay", () -> replication.changelogPurgeDelay);
      registry.monitoringGauge("changelog-hostport", () -> singleElement(replication.changelogEndpoints));
      registry.monitoringGauge("ldap-hostport", () -> ldapEndpoints.get(ConnectionSecurity.NONE));
      registry.monitoringGauge("ldap-starttls-hostport", () -> ldapEndpoints.get(ConnectionSecurity.STARTTLS));
      registry.monitoringGauge("ldaps-hostport", () -> ldapEndpoints.get(ConnectionSecurity.SSL));
    }

    boolean isStale()
    {
      // Strictly greater than: a remote server seen exactly 10 minutes ago is still kept. A local
      // server never passes this test because getLastSeen() returns the current time for it.
      return Duration.between(getLastSeen(), Instant.now()).compareTo(PURGE_DELAY_FOR_STALE_SERVERS) > 0;
    }

    private Instant getLastSeen()
    {
      // A local server reports the current time, so it never becomes stale and never shows an age.
      return isLocalServer ? Instant.now() : lastSeen;
    }

    @Override
    public boolean equals(final Object obj)
    {
      if (!(obj instanceof Server))
      {
        return false;
      }
      final Server other = (Server) obj;
      // lastSeen and isLocalServer are left out. A rebuild that only refreshes the last-seen time
      // is therefore not counted as a topology change in updateServer0().
      return Objects.equals(this.serverId, other.serverId)
          && Objects.equals(this.groupId, other.groupId)
          && Objects.equals(this.processId, other.processId)
          && Objects.equals(this.adminEndpoints, other.adminEndpoints)
          && Objects.equals(this.ldapEndpoints, other.ldapEndpoints)
          && Objects.equals(this.replication, other.replication);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(this.serverId, this.groupId, this.processId, this.adminEndpoints, this.ldapEndpoints,
          this.replication);
    }

    @Override
    public String toString()
    {
      final Duration lastSeenAlive = Duration.between(getLastSeen(), Instant.now());
      return String.format("Server(processId=%s, groupId=%s, serverId=%s, lastSeenAlive=%ss ago, isStale=%s, %s)",
          this.processId, this.groupId, this.serverId,
          lastSeenAlive.getSeconds(), isStale(), this.replication);
    }
  }

  /**
   * Encapsulates attribute information pertaining to Replication Servers.
   */
  private record Replication(
      /** May be -1 when the protocol version is unknown. */
      short protocolVersion,
      /** May be null. */
      Duration changelogPurgeDelay,
      /** The changelog endpoints of this server. */
      Set<HostPort> changelogEndpoints,
      /** The replication domains of this server, with the time they were added. */
      Map<Dn, Instant> domains)
  {
    /**
     * Only the domain base DNs are hashed, not the times they were added, so this stays consistent
     * with equals().
     */
    @Override
    public int hashCode()
    {
      return Objects.hash(this.protocolVersion, this.changelogPurgeDelay, this.changelogEndpoints, this.domains.keySet());
    }

    /**
     * Domains are compared by key only. Re-adding a known base DN gives it a new Instant, but the
     * Replication still counts as equal. This keeps a repeated topology message from being
     * reported as a change.
     */
    @Override
    public boolean equals(final Object obj)
    {
      if (!(obj instanceof Replication))
      {
        return false;
      }
      final Replication other = (Replication) obj;
      return Objects.equals(this.protocolVersion, other.protocolVersion)
          && Objects.equals(this.changelogPurgeDelay, other.changelogPurgeDelay)
          && Objects.equals(this.changelogEndpoints, other.changelogEndpoints)
          && Objects.equals(this.domains.keySet(), other.domains.keySet());
    }

    @Override
    public String toString()
    {
      return String.format("Replication(protocol=%s, purgeDelay=%s, domains=%s, endpoints=%s)",
          protocolVersion, changelogPurgeDelay != null ? DurationUnit.toString(changelogPurgeDelay) : null, domains, changelogEndpoints);
    }
  }

  /** Contains the state for each server instance. */
  private final Map<String, Server> servers = new ConcurrentHashMap<>();
  private final String localServerId;
  private final ServerContext serverContext;

  /**
   * The configured bootstrap servers, keyed by replication domain base DN or by the local replication server key.
   */
  private volatile Map<String, Set<HostPort>> configuredBootstrapServers = Map.of();

  /** Create a new Topology. */
  public Topology(final ServerContext serverContext, final ServerId<?> localServerId) throws ConfigException
  {
    this.serverContext = serverContext;
    this.localServerId = localServerId.normalizedName();
    // The local entry is present from construction onward. The methods that update the local
    // server by localServerId rely on it.
    this.servers.put(this.localServerId, localServerSkeleton2(serverContext, this.localServerId));
  }

  /**
   * Returns the information related to the current server.
   * <p>
   * Note that the information is partial and will be completed by invoking the
   * following methods:
   * <ul>
   * <li>{@link #updateLocalGroupId(String)}</li>
   * <li>{@link #setLocalReplicationServer(ReplicationServerId, GroupId, Duration, SortedSet, int)}</li>
   * <li>{@link #addLocalReplicationDomain(ReplicaId, Dn)}</li>
   * <li>{@link #removeLocalReplicationDomain(ReplicaId, Dn)}</li>
   * <li>{@link #addLocalAdminPorts(Collection)}</li>
   * <li>{@link #removeLocalAdminPorts(Collection)}</li>
   * <li>{@link #addLocalLdapPorts(ConnectionSecurity, Collection)}</li>
   * <li>{@link #removeLocalLdapPorts(ConnectionSecurity, Collection)}</li>
   * </ul>
   */
  private static Server localServerSkeleton2(final ServerContext serverContext,
      final String serverId) throws ConfigException
  {
    final GroupId groupId = GroupId.newGroupId(serverContext.getCoreConfigManager().getGroupId());
    // The local server starts with the latest protocol version, no purge delay, no changelog
    // endpoints and no domains. setLocalReplicationServer() and addLocalReplicationDomain() fill
    // these in later.
    final Replication replication = new Replication(ProtocolVersion.getLatestVersion(), null, Set.of(), Map.of());
    return new ServerBuilder(serverContext, serverContext.getLocalProcessId(),
        groupId, serverId, Set.of(), replication)
        .adminEndpoints(getAdminEndpoints(serverContext))
        .build();
  }

  private static Set<HostPort> getAdminEndpoints(ServerContext serverContext) throws ConfigException
  {
    final AdministrationConnectorCfg adminConnector = serverContext.getRootConfig().getAdministrationConnector();
    // The admin endpoints combine each advertised listen address with the single admin listen
    // port.
    return HostPort.toHostPorts(adminConnector.getAdvertisedListenAddress(), adminConnector.getListenPort());
  }

  private boolean removeStaleServers()
  {
    // removeIf on the values view removes entries from the concurrent map itself. Each removed
    // server's monitor provider is deregistered as it is removed.
    return servers.values().removeIf(this::deregisterIfStale);
  }

  private boolean deregisterIfStale(final Server server)
  {
    final boolean serverShouldBeRemoved = server.isStale();
    if (serverShouldBeRemoved)
    {
      ServerLoggers.SYNC_TOPOLOGY.debug("RS %s: removing stale server %s from the known topology", localServerId, server);
      serverContext.deregisterMonitorProvider(server);
    }
    return serverShouldBeRemoved;
  }

  /**
   * Returns whether the given endpoint is the server's advertised endpoint.
   *
   * @param endpoint
   *          the changelog endpoint to check
   * @return true if the provided endpoint is the local server's changelog
   *         endpoint, false otherwise.
   */
  public boolean isLocalServerEndpoint(final HostPort endpoint)
  {
    final Server localServer = servers.get(localServerId);
    return localServer != null && localServer.replication.changelogEndpoints.contains(endpoint);
  }

  /**
   * Returns whether the given host is a host of the current server's changelog endpoints.
   *
   * @param host
   *          the host in <code>host:port</code> HostPort to check
   * @return true if the given host is a local server host, false otherwise
   */
  public boolean isLocalServerHost(final Host host)
  {
    final Server localServer = servers.get(localServerId);
    return localServer != null && localServer.replication.changelogEndpoints.stream().anyMatch(endpoint -> endpoint.host().equals(host));
  }

  /** Returns the known replication server endpoints. */
  public Set<Set<HostPort>> getChangelogEndpoints()
  {
    // Each known server contributes its own endpoint set as one element, so servers with several
    // addresses appear as one candidate.
    final Set<Set<HostPort>> allEndpoints = new HashSet<>();
    for (final Server server : servers.values())
    {
      final Set<HostPort> endpoints = server.replication.changelogEndpoints;
      if (!endpoints.isEmpty())
      {
        allEndpoints.add(endpoints);
      }
    }
    for (final Set<HostPort> bootstrapServers : configuredBootstrapServers.values())
    {
      for (final HostPort endpoint : bootstrapServers)
      {
        // A bootstrap endpoint is added as a singleton only if no set already contains it. For
        // example, with a known server at {a:8989, b:8989} and bootstrap servers a:8989 and
        // c:8989, the result is {{a:8989, b:8989}, {c:8989}}.
        if (allEndpoints.stream().noneMatch(candidateEndpoints -> candidateEndpoints.contains(endpoint)))
        {
          allEndpoints.add(Set.of(endpoint));
        }
      }
    }
    return allEndpoints;
  }

  /**
   * Sets the bootstrap servers of the current server in the topology for the passed replication domain.
   *
   * @param bootstrapServers
   *          The changelog endpoints of the bootstrap servers
   * @param domainBaseDn
   *          the base dn
   */
  public void setBootstrapServersForReplicationDomain(final Set<HostPort> bootstrapServers, final Dn domainBaseDn)
  {
    updateBootstrapServers(domainBaseDn.toString(), bootstrapServers);
  }

  /**
   * Sets the bootstrap servers of the current server in the topology for the
   * local replication server.
   *
   * @param bootstrapServers
   *        The endpoints of the bootstrap servers
   */
  public void setBootstrapServersForReplicationServer(final Set<HostPort> bootstrapServers)
  {
    updateBootstrapServers(KEY_REPLICATION_SERVER, bootstrapServers);
  }

  private void updateBootstrapServers(final String key, final Set<HostPort> bootstrapServers)
  {
    // Copy-on-write: readers of the volatile field always see a complete, unmodifiable map and
    // never one being changed.
    final Map<String, Set<HostPort>> copy = new HashMap<>(configuredBootstrapServers);
    // Returning null from compute removes the key, so an empty bootstrap set clears the entry
    // rather than storing an empty one.
    copy.compute(key, (k, v) -> !bootstrapServers.isEmpty() ? bootstrapServers : null);
    this.configuredBootstrapServers = Collections.unmodifiableMap(copy);
  }

  /**
   * Remove the bootstrap servers of the current server in the topology for the
   * passed replication domain.
   *
   * @param domainBaseDn
   *        the base dn
   */
  public void removeBootstrapServersForReplicationDomain(Dn domainBaseDn)
  {
    removeBootstrapServers(domainBaseDn.toString());
  }

  /** Remove the bootstrap servers of the current server in the topology for the local replication server. */
  public void removeBootstrapServersForReplicationServer()
  {
    removeBootstrapServers(KEY_REPLICATION_SERVER);
  }

  private void removeBootstrapServers(final String key)
  {
    final Map<String, Set<HostPort>> copy = new HashMap<>(configuredBootstrapServers);
    copy.remove(key);
    this.configuredBootstrapServers = Collections.unmodifiableMap(copy);
  }

  /**
   * Sets the current local replication server using the provided parameters.
   *
   * @param rsId
   *          The identifier of the local replication server.
   * @param groupId
   *          The group id (topology) that the local replication server is part
   *          of.
   * @param changelogPurgeDelay
   *          The delay to use for the replication server changelog database
   *          purging.
   * @param changelogEndpoints
   *          The advertised listen addresses for the local replication server.
   * @param replicationPort
   *          The advertised port to be used by the other servers to contact
   *          this replication server.
   */
  public void setLocalReplicationServer(final ReplicationServerId rsId, final GroupId groupId, final Duration changelogPurgeDelay,
      final SortedSet<Host> changelogEndpoints, final int replicationPort)
  {
    final String serverId = rsId.normalizedName();
    // The builder reads currentServer's fields, so an entry for this id must already exist when
    // this is called.
    servers.compute(serverId, (__, currentServer) -> replaceMonitorProvider(currentServer,
        () -> new ServerBuilder(serverContext, currentServer)
          .groupId(groupId)
          .changelogPurgeDelay(changelogPurgeDelay)
          .changelogEndpoints(changelogEndpoints, replicationPort)
          .build()));
    ServerLoggers.SYNC_TOPOLOGY.debug("Topology update from local replica(%s): %s", serverId, this);
  }

  /**
   * Adds a new replication domain to the local server.
   *
   * @param replicaId
   *          The id of the replica in the replication domain to add.
   * @param baseDn
   *          The base Dn of the replication domain to add.
   */
  public void addLocalReplicationDomain(final ReplicaId replicaId, final Dn baseDn)
  {
    // As in setLocalReplicationServer, an entry for the replica id must already exist in servers.
    servers.compute(replicaId.normalizedName(), (__, currentServer) -> replaceMonitorProvider(currentServer,
        () -> new ServerBuilder(serverContext, currentServer).addDomain(baseDn).build()));
  }

  /**
   * Removes the passed replication domain from the local server.
   *
   * @param replicaId
   *          The id of the replica in the replication domain to remove.
   * @param baseDn
   *          The base Dn of the replication domain to remove.
   */
  public void removeLocalReplicationDomain(final ReplicaId replicaId, final Dn baseDn)
  {
    servers.compute(replicaId.normalizedName(), (__, currentServer) -> replaceMonitorProvider(currentServer,
        () -> new ServerBuilder(serverContext, currentServer).removeDomain(baseDn).build()));
  }

  /**
   * Adds the passed advertised ports to the local replica's ones.
   *
   * @param adminEndpoints
   *          The advertised ports to add.
   */
  public void addLocalAdminPorts(final Collection<HostPort> adminEndpoints)
  {
    servers.compute(localServerId, (__, currentServer) -> replaceMonitorProvider(currentServer,
        () -> new ServerBuilder(serverContext, currentServer).addAdminHostPorts(adminEndpoints).build()));
  }

  /**
   * Adds the passed advertised ports to the local replica's ones.
   *
   * @param connSecurity
   *          the connection security
   * @param ldapEndpoints
   *          The advertised ports to add.
   */
  public void addLocalLdapPorts(final ConnectionSecurity connSecurity, final Collection<HostPort> ldapEndpoints)
  {
    servers.compute(localServerId, (__, currentServer) -> replaceMonitorProvider(currentServer,
        () -> new ServerBuilder(serverContext, currentServer)
          .addLdapHostPorts(connSecurity, ldapEndpoints)
          .build()));
  }

  /**
   * Removes the passed advertised ports from the local replica's ones.
   *
   * @param adminEndpoints
   *          The advertised ports to remove.
   */
  public void removeLocalAdminPorts(final Collection<HostPort> adminEndpoints)
  {
    servers.compute(localServerId, (__, currentServer) -> replaceMonitorProvider(currentServer,
        () -> new ServerBuilder(serverContext, currentServer).removeAdminHostPorts(adminEndpoints).build()));
  }

  /**
   * Removes the passed advertised ports from the local replica's ones.
   *
   * @param connSecurity
   *          the connection security
   * @param ldapEndpoints
   *          The advertised ports to remove.
   */
  public void removeLocalLdapPorts(final ConnectionSecurity connSecurity, final Collection<HostPort> ldapEndpoints)
  {
    servers.compute(localServerId, (__, currentServer) -> replaceMonitorProvider(currentServer,
        () -> new ServerBuilder(serverContext, currentServer)
          .removeLdapHostPorts(connSecurity, ldapEndpoints)
          .build()));
  }

  @Override
  public String toString()
  {
    // getChangelogEndpoints() builds a new set on every call, so each toString() iterates over all
    // servers and bootstrap servers.
    return String.format("Topology servers=%s bootStrapServers=%s changelogEndpoints=%s", servers, configuredBootstrapServers, getChangelogEndpoints());
  }

  public DSInfo toDSInfoOrNull(final ReplicaId replicaId)
  {
    final Server server = servers.get(replicaId.normalizedName());
    if (server == null)
    {
      // Returning null here also covers a server already purged as stale.
      return null; // DSInfo is incomplete so avoid returning it.
    }
    return new DSInfo(replicaId, null, null, GenerationId.NO_GENERATION_ID, null, server.groupId, server.processId,
        Set.of(), Set.of(), Set.of(), server.replication.protocolVersion, server.adminEndpoints, server.ldapEndpoints);
  }

  public RSInfo toRSInfoOrNull(final ReplicationServerId replicationServerId)
  {
    final Server server = servers.get(replicationServerId.normalizedName());
    if (server == null)
    {
      return null; // RSInfo is incomplete so avoid returning it.
    }
    // The changelog endpoint is one arbitrary element of the set, or null when the server has
    // none.
    return new RSInfo(replicationServerId, singleElement(server.replication.changelogEndpoints), GenerationId.NO_GENERATION_ID,
        server.groupId, server.processId, 0, server.adminEndpoints);
  }

  private static <E> E singleElement(final Set<E> col) {
    // Sets from HashSet or Set.of() have no defined order. With several endpoints, the element
    // reported is arbitrary. An empty set gives null.
    return !col.isEmpty() ? col.iterator().next() : null;
  }

  /**
   * Sets the local Group Id.
   *
   * @param groupId
   *          The local group Id.
   */
  public void updateLocalGroupId(final String groupId)
  {
    final GroupId newGroupId = GroupId.newGroupId(groupId);
    // If the group id is unchanged, the same instance is returned and the monitor provider is not
    // re-registered. This relies on the local entry put in the constructor; a local server is
    // never removed as stale.
    servers.compute(localServerId, (__, localServer) -> newGroupId.equals(localServer.groupId) ? localServer
        : replaceMonitorProvider(localServer, () -> new ServerBuilder(serverContext, localServer).groupId(newGroupId).build()));
  }

  /**
   * Applies the received topology message to the known
   * replication servers and the connected DS and RS through them.
   *
   * @param topologyMsg
   *          The object to create the update from.
   * @param baseDn
   *          The baseDn sending this topology update.
   * @param senderId
   *          The id of the replication server that sent this topology message.
   */
  public void applyTopologyMessage(final TopologyMsg topologyMsg, final Dn baseDn, final ReplicationServerId senderId)
  {
    // An AtomicBoolean is used because the flag is set from inside the compute lambdas, which can
    // only capture effectively final locals.
    final AtomicBoolean hasChanged = new AtomicBoolean(false);
    for (final RSInfo newRs : topologyMsg.getRsInfos())
    {
      // RS entries without a changelog endpoint are skipped, because Set.of() rejects a null
      // element.
      if (newRs.changelogEndpoint() != null)
      {
        updateServer(newRs.replicationServerId().normalizedName(),
            newRs.groupId(), newRs.processId(), newRs.adminEndpoints(), Map.of(), Set.of(newRs.changelogEndpoint()),
            baseDn, hasChanged);
      }
    }

    for (final DSInfo newDs : topologyMsg.getReplicaInfos())
    {
      updateServer(newDs.replicaId().normalizedName(), newDs.groupId(), newDs.processId(), newDs.adminEndpoints(), newDs.ldapEndpoints(), Set.of(),
          baseDn, hasChanged);
    }

    // Stale servers are purged after the updates, so every server named in this message has just
    // had its lastSeen refreshed and cannot be purged now.
    final boolean serverRemoved = removeStaleServers();
    if (ServerLoggers.SYNC_TOPOLOGY.isDebugEnabled())
    {
      if (hasChanged.get())
      {
        ServerLoggers.SYNC_TOPOLOGY.debug("RS %s: known topology after update received from RS %s/%s: %s", localServerId, senderId, baseDn, this);
      }
      else if (serverRemoved)
      {
        ServerLoggers.SYNC_TOPOLOGY.debug("RS %s: known topology after removing stale server(s) for domain %s: %s", localServerId, baseDn, this);
      }
    }
  }

  /**
   * Updates the server state for the provided serverId, using the provided information.
   *
   * @param serverId
   *          id of involved server
   * @param groupId
   *          group id of involved server
   * @param processId
   *          process id of involved server
   * @param adminEndpoints
   *          admin endpoints of involved server
   * @param ldapEndpoints
   *          LDAP endpoints of involved server
   * @param changelogEndpoints
   *          replication server endpoints of involved server
   * @param baseDn
   *          base Dn of involved server
   * @param hasChanged
   *          whether the topology has changed or not
   */
  private void updateServer(final String serverId, final GroupId groupId, final ProcessId processId, final Set<HostPort> adminEndpoints,
      final Map<ConnectionSecurity, Set<HostPort>> ldapEndpoints, final Set<HostPort> changelogEndpoints, final Dn baseDn, final AtomicBoolean hasChanged)
  {
    servers.compute(serverId, (__, currentServer) -> replaceMonitorProvider(currentServer,
        () -> updateServer0(currentServer, serverId, groupId, processId, adminEndpoints, ldapEndpoints, changelogEndpoints, baseDn, hasChanged)));
  }

  private Server updateServer0(final Server currentServer, final String serverId, final GroupId groupId, final ProcessId processId,
      final Set<HostPort> adminEndpoints, final Map<ConnectionSecurity, Set<HostPort>> ldapEndpoints, final Set<HostPort> changelogEndpoints,
      final Dn baseDn, final AtomicBoolean hasChanged)
  {
    // When the server is not known yet, create it with an unknown (-1) protocol version.
    if (currentServer == null)
    {
      // A server first learned from a message starts with protocol version -1, no purge delay, the
      // passed LDAP endpoints and only the sender's base DN.
      return new ServerBuilder(serverContext, processId, groupId, serverId, adminEndpoints,
          new Replication((short) -1, null, changelogEndpoints, Map.of(baseDn, Instant.now())))
          .setLdapHostPorts(ldapEndpoints)
          .build();
    }
    // For a known server, the passed changelog endpoints are not applied. An empty LDAP map keeps
    // the current LDAP endpoints, which is what an RS entry passes. The admin endpoints, however,
    // are replaced outright.
    final Server newServer = new ServerBuilder(serverContext, currentServer)
        .groupId(groupId).processId(processId)
        .addDomain(baseDn)
        .adminEndpoints(adminEndpoints)
        .setLdapHostPorts(ldapEndpoints)
        .build();
    // Only a differing field counts as a change. With lastSeen excluded and domains compared by
    // key, a repeated identical message leaves hasChanged false.
    if (!newServer.equals(currentServer))
    {
      hasChanged.set(true);
    }
    return newServer;
  }

  /**
   * Called inside ConcurrentHashMap.compute, so for a given server id the deregistration, the
   * build and the registration happen atomically. The old and new Server share the same monitor
   * instance DN, because it is derived from serverId and every builder keeps serverId. The old one
   * is therefore deregistered before the new one is registered.
   */
  private Server replaceMonitorProvider(final Server oldServer, final Supplier<Server> newServerSupplier){
    if (oldServer != null)
    {
      serverContext.deregisterMonitorProvider(oldServer);
    }
    final Server newServer = newServerSupplier.get();
    serverContext.registerMonitorProvider(newServer);
    return newServer;
  }
}
