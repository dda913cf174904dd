/*
 * Forwards LDAP requests from local clients to remote directory servers found through service
 * discovery, acting as a backend that holds no data of its own. Each discovery mechanism named in
 * the shard setting yields a partition of primary and secondary servers. Each partition gets a
 * failover load balancer built over per-endpoint connection pools, and several partitions are
 * combined by consistent hashing. All live state sits in one immutable DiscoveredState, which
 * configuration changes, discovery listeners and a periodic root DSE reader swap under the write
 * lock, while request handlers read the volatile reference without locking.
 */
package org.evdevex.server.backends;

import com.braledex.opendj.ldap.controls.TransactionIdControl;
import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.StaticUtils;

import io.reactivex.rxjava3.core.Single;

import java.security.KeyManagementException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import net.jcip.annotations.GuardedBy;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.config.PropertyException;
import org.braledex.opendj.config.server.ConfigChangeResult;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.config.server.ConfigurationChangeListener;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ConnectionPool;
import org.braledex.opendj.ldap.ConsistentHashMap;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.LoadBalancerEventListener;
import org.braledex.opendj.ldap.RequestHandle;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.RootDse;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.TreeMapEntry;
import org.braledex.opendj.ldap.Utils;
import org.braledex.opendj.ldap.controls.ProxiedAuthV2RequestControl;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn;
import org.braledex.opendj.server.config.server.ProxyBackendCfg;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.opendj.server.core.ResponseStream;
import org.braledex.services.TransactionId;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Options;
import org.braledex.util.Pair;
import org.braledex.util.time.Duration;
import org.evdevex.messages.ServerMessages;
import org.evdevex.server.api.Backend;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.discovery.Partition;
import org.evdevex.server.discovery.ServiceDiscoveryChangeListener;
import org.evdevex.server.discovery.ServiceDiscoveryMechanism;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.types.AuthenticationInfo;
import org.evdevex.server.types.WritabilityMode;
import org.evdevex.server.util.CollectionUtils;
import org.evdevex.server.util.SslUtils;

/**
 * This backend implementation forwards requests to the remote servers
 * discovered by the configured service discovery mechanisms.
 */
public final class ProxyBackend extends Backend<ProxyBackendCfg>
  implements ConfigurationChangeListener<ProxyBackendCfg>
{

  /** Used when connecting to remote servers. */
  private char[] proxyPassword;

  /** Initial delay used when scheduling the discovery process. */
  private static final long SCHEDULE_IMMEDIATELY = 0;

  /** Holds the discovered state, including but not restricted to the load balancer. */
  @GuardedBy("rwLock")
  private volatile DiscoveredState discoveredState;

  /** The reference counted connection pools for bind and other requests, keyed by remote LDAP endpoint. */
  @GuardedBy("rwLock")
  private final Map<HostPort, ReferenceCountedLdapClient> bindHostPortsToConnectionPoolsRefs =
      new HashMap<>();
  /**
   * Each entry in either map holds one reference taken in newRefCountedLdapClient. Request pools
   * are pre-authenticated as the proxy user and bind pools are not. The monitor reads the request
   * map to report per-server online status.
   */
  @GuardedBy("rwLock")
  private final Map<HostPort, ReferenceCountedLdapClient> requestHostPortsToConnectionPoolsRefs =
      new HashMap<>();

  /** Provides thread safety to this backend. */
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

  /** The exclusive lock is ensuring updates to discovered state are atomic */
  private final Lock exclusiveLock = rwLock.writeLock();

  /** The read lock is ensuring concurrent discovered state can be performed */
  private final Lock sharedLock = rwLock.readLock();

  /** Whether this backend is marked as reconfiguration in progress or not. */
  private final AtomicBoolean reconfigurationInProgress = new AtomicBoolean();

  /**
   * Set by both isConfigurationAcceptable and configureBackend, and needed before mechanisms are
   * looked up, discovery is scheduled or base DNs are registered.
   */
  private ServerContext serverContext;

  /** This listener allows to listen to discovery changes of the underlying discovery mechanisms. */
  private final ServiceDiscoveryListener serviceDiscoverListener = new ServiceDiscoveryListener();

  /** The backend monitor for this backend. */
  private ProxyBackendMonitor monitor;

  /**
   * The wrapper starts with a reference count of zero, so every owner must call acquire;
   * updateDiscoveredState does so when it stores a load balancer in a ProxyState.
   */
  private static ReferenceCountedLdapClient referenceCounted(LdapClient ldapClient)
  {
    return new ReferenceCountedLdapClient(ldapClient);
  }

  /**
   * Returns the partition to be discovered relative to the provided service and configuration.
   *
   * @param changedService
   *            The ServiceDiscoveryMechanism who's partitions need to be discovered
   * @param proxyCfg
   *            The proxy backend configuration
   * @return The partition to be discovered
   */
  private Partition getPartition(ServiceDiscoveryMechanism<?> changedService, ProxyBackendCfg proxyCfg)
  {
    // In route-all mode the mechanism is asked with an empty set; otherwise the configured base
    // DNs restrict the partition it returns.
    Set<Dn> allBaseDns = Collections.emptySet();
    Set<Dn> requestedBaseDns = proxyCfg.isRouteAll() ? allBaseDns : proxyCfg.getBaseDn();
    return changedService.getPartition(requestedBaseDns);
  }

  /** Update the discovered state. */
  @GuardedBy("rwLock")
  private void updateDiscoveredState(ProxyBackendCfg cfg, Map<String, Partition> newPartitions,
      DiscoveredState oldDiscoveredState, Set<UpdateType> updateTypes) throws ConfigException
  {
    // With nothing to change, the current state, its load balancers and its discovery task all
    // stay as they are.
    if (updateTypes.isEmpty())
    {
      return;
    }

    final ProxyState oldProxyState = oldDiscoveredState.proxyState;
    // Starts from the old load balancers, which are replaced only when one of the rebuild flags is
    // set.
    ReferenceCountedLdapClient bindLoadBalancer = oldProxyState.bindLoadBalancer;
    ReferenceCountedLdapClient loadBalancer = oldProxyState.loadBalancer;

    // Closing releases the one reference each map holds, and a pool whose count stays above zero
    // remains open. Clearing the maps makes newRefCountedLdapClient create fresh pools with the
    // new options.
    if (updateTypes.contains(UpdateType.REBUILD_LDAP_CLIENTS)
        || updateTypes.contains(UpdateType.REBUILD_CONNECTION_POOLS))
    {
      // connection pools will be recreated when rebuilding the load balancers
      bindHostPortsToConnectionPoolsRefs.values().forEach(ReferenceCountedLdapClient::close);
      requestHostPortsToConnectionPoolsRefs.values().forEach(ReferenceCountedLdapClient::close);
      bindHostPortsToConnectionPoolsRefs.clear();
      requestHostPortsToConnectionPoolsRefs.clear();
    }

    // Any rebuild of clients or pools forces new load balancers, because the old balancers are
    // built over the old pools.
    final boolean loadBalancersRebuilt = updateTypes.contains(UpdateType.REBUILD_LDAP_CLIENTS)
        || updateTypes.contains(UpdateType.REBUILD_CONNECTION_POOLS)
        || updateTypes.contains(UpdateType.REBUILD_LOAD_BALANCERS);
    if (loadBalancersRebuilt)
    {
      // The bind balancer is built first, and getFailoverLoadBalancer logs only on this pass, so
      // availability messages appear once per rebuild.
      bindLoadBalancer = buildLoadBalancer(cfg, newPartitions, true);
      loadBalancer = buildLoadBalancer(cfg, newPartitions, false);
    }

    if (updateTypes.contains(UpdateType.RESTART_DISCOVERY_PROCESS))
    {
      // The old task is cancelled before the new state is published; its replacement is scheduled
      // further down, after the swap.
      oldDiscoveredState.cancelDiscoveryProcess();
    }

    // Acquiring before the old state is closed keeps a reused balancer alive: its count goes from
    // 1 to 2 here and back to 1 at closeLoadBalancers. A rebuilt balancer starts at 1 here, while
    // the old one drops from 1 to 0 and is closed.
    final ProxyState newProxyState = new ProxyState(cfg, newPartitions, bindLoadBalancer.acquire(), loadBalancer.acquire());
    // The old discovery future is carried over; when RESTART_DISCOVERY_PROCESS is set, it was just
    // cancelled and is replaced below.
    discoveredState = new DiscoveredState(newProxyState, oldDiscoveredState.scheduledCapabilitiesDiscoveryTask);

    oldDiscoveredState.proxyState.closeLoadBalancers();

    if (updateTypes.contains(UpdateType.RESTART_DISCOVERY_PROCESS))
    {
      // The task is scheduled with zero delay, but discoverRemoteCapabilities first takes the read
      // lock and every caller holds exclusiveLock here. The first run therefore waits and then
      // sees the state assigned on the next statement.
      final ScheduledFuture<?> newDiscoveryFuture = scheduleDiscoveryProcess(cfg);

      // update the discovered state with the new scheduled task
      discoveredState = new DiscoveredState(newProxyState, newDiscoveryFuture);
    }
  }

  /**
   * Builds one failover balancer per partition, keyed by mechanism name. With exactly one
   * partition its balancer is used directly; any other count, zero included, goes through the
   * consistent-hash distribution balancer.
   */
  private ReferenceCountedLdapClient buildLoadBalancer(ProxyBackendCfg cfg,
      Map<String, Partition> partitions, boolean bindLdapClients) throws ConfigException
  {
    // rethrowFunction lets the checked ConfigException from configureBind propagate out of the
    // stream to the caller.
    final Map<String, LdapClient> failoverLBs = partitions.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey,
            LambdaExceptionUtils.rethrowFunction(e -> getFailoverLoadBalancer(cfg, e.getValue(), bindLdapClients))));
    return failoverLBs.size() == 1
        ? referenceCounted(failoverLBs.entrySet().iterator().next().getValue())
        : referenceCounted(getFixedSizedDistributionLoadBalancer(cfg, failoverLBs));
  }

  /**
   * Returns a failover balancer only when both primary and secondary servers exist. When one group
   * is empty it returns the other group's balancer, and when both are empty it returns a null
   * client.
   */
  private LdapClient getFailoverLoadBalancer(ProxyBackendCfg cfg, Partition partition,
      boolean bindLdapClients) throws ConfigException
  {
    // Logging is limited to the bind pass, because buildLoadBalancer runs twice over the same
    // partitions, once for bind clients and once for request clients.
    final boolean canLog = bindLdapClients;
    final LdapClient primaryLB = getLoadBalancerOrNull(cfg, partition.getPrimaryServers(), bindLdapClients);
    final LdapClient secondaryLB = getLoadBalancerOrNull(cfg, partition.getSecondaryServers(), bindLdapClients);
    if (primaryLB != null)
    {
      if (secondaryLB != null)
      {
        if (canLog)
        {
          ServerLoggers.BACKEND.note(ServerMessages.INFO_PROXY_FAILOVER_EFFECTIVE, cfg.name(), cfg.getShard(),
              getPrimaryServers(partition), getSecondaryServers(partition));
        }
        // The failover logger compares clients by identity against primaryLB, so primaryLB must
        // stay first in the list passed next.
        final Options options = getLoadBalancerOptions(cfg, bindLdapClients)
            .set(LdapClients.LOAD_BALANCER_EVENT_LISTENER, newFailoverEventLogger(primaryLB));
        return LdapClients.newFailoverLoadBalancer(Arrays.asList(primaryLB, secondaryLB), options);
      }
      else
      {
        if (canLog)
        {
          ServerLoggers.BACKEND.warn(ServerMessages.WARN_PROXY_NO_FAILOVER_ONLY_PRIMARY_SERVERS_DISCOVERED,
              cfg.name(), cfg.getShard(), getPrimaryServers(partition));
        }
        return primaryLB;
      }
    }
    else if (secondaryLB != null)
    {
      if (canLog)
      {
        ServerLoggers.BACKEND.warn(ServerMessages.WARN_PROXY_NO_FAILOVER_ONLY_SECONDARY_SERVERS_DISCOVERED,
            cfg.name(), cfg.getShard(), getLdapEndpoints(partition.getSecondaryServers()));
      }
      return secondaryLB;
    }
    else
    {
      // An empty partition is expected while a reconfiguration is in progress, so the error is
      // suppressed until discoverRemoteCapabilities clears the flag.
      if (canLog && !reconfigurationInProgress.get())
      {
        ServerLoggers.BACKEND.error(ServerMessages.ERR_PROXY_NO_PRIMARY_NOR_SECONDARY_SERVERS_DISCOVERED,
            cfg.name(), cfg.getShard());
      }
      // The result stays non-null, so a balancer can still be built, and later closed, when no
      // server is known for this partition.
      return LdapClients.newNullLdapClient();
    }
  }

  private static LdapClient getFixedSizedDistributionLoadBalancer(ProxyBackendCfg cfg,
      Map<String, LdapClient> loadBalancers)
  {
    // MURMUR3 selects the Murmur3 ring; any other hash function setting uses the default
    // ConsistentHashMap constructor.
    final ConsistentHashMap<LdapClient> nodes =
        cfg.getHashFunction().equals(ProxyBackendCfgDefn.HashFunction.MURMUR3)
            ? ConsistentHashMap.newMurmur3ConsistentHashMap()
            : new ConsistentHashMap<>();
    nodes.putAll(loadBalancers);
    return LdapClients.newFixedSizeDistributionLoadBalancer(cfg.getPartitionBaseDn(), nodes, Options.defaultOptions());
  }

  private Set<HostPort> getPrimaryServers(Partition partition)
  {
    return getLdapEndpoints(partition.getPrimaryServers());
  }

  private Set<HostPort> getSecondaryServers(Partition partition)
  {
    return getLdapEndpoints(partition.getSecondaryServers());
  }

  /**
   * Used only for the outer failover balancer, whose two clients are the primary and secondary
   * balancers; any client other than primaryLB is reported as the secondary group.
   */
  private LoadBalancerEventListener newFailoverEventLogger(final LdapClient primaryLB)
  {
    return new LoadBalancerEventListener()
    {
      @Override
      public void handleLdapClientOnline(final LdapClient client)
      {
        if (client == primaryLB)
        {
          ServerLoggers.BACKEND.note(ServerMessages.INFO_PROXY_PRIMARY_SERVERS_AVAILABLE, getBackendID());
        }
        else
        {
          ServerLoggers.BACKEND.note(ServerMessages.INFO_PROXY_SECONDARY_SERVERS_AVAILABLE, getBackendID());
        }
      }

      @Override
      public void handleLdapClientOffline(final LdapClient client, LdapException error)
      {
        if (client == primaryLB)
        {
          ServerLoggers.BACKEND.warn(ServerMessages.WARN_PROXY_PRIMARY_SERVERS_UNAVAILABLE,
              getBackendID(), error);
        }
        else
        {
          ServerLoggers.BACKEND.warn(ServerMessages.WARN_PROXY_SECONDARY_SERVERS_UNAVAILABLE,
              getBackendID(), error);
        }
      }
    };
  }

  /**
   * Endpoints from all servers are merged into one sorted set, so a host port listed by two
   * servers appears once in log output.
   */
  private SortedSet<HostPort> getLdapEndpoints(Set<Partition.Server> servers)
  {
    final SortedSet<HostPort> results = new TreeSet<>();
    for (Partition.Server server : servers)
    {
      results.addAll(server.getLdapEndpoints());
    }
    return results;
  }

  /**
   * Returning null instead of a balancer over nothing is how getFailoverLoadBalancer detects an
   * empty server group.
   */
  private LdapClient getLoadBalancerOrNull(ProxyBackendCfg cfg,
      Set<Partition.Server> servers, boolean bindLdapClient) throws ConfigException
  {
    if (servers.isEmpty())
    {
      return null;
    }
    return LdapClients.newAffinityRequestLoadBalancer(
        toLdapClients(cfg, servers, bindLdapClient),
        getLoadBalancerOptions(cfg, bindLdapClient)
            .set(LdapClients.LOAD_BALANCER_EVENT_LISTENER, newLoadBalancerEventLogger())
            .set(LdapClients.LOAD_BALANCER_PARTITION_BASE_DNS, cfg.getPartitionBaseDn()));
  }

  /**
   * The cast relies on toLdapClients filling the affinity balancer with ReferenceCountedLdapClient
   * instances. The isOnline flag set here is what the monitor reports for each server.
   */
  private LoadBalancerEventListener newLoadBalancerEventLogger()
  {
    return new LoadBalancerEventListener()
    {
      @Override
      public void handleLdapClientOnline(final LdapClient client)
      {
        ServerLoggers.BACKEND.note(ServerMessages.INFO_PROXY_SERVER_AVAILABLE, client, getBackendID());
        ((ReferenceCountedLdapClient) client).isOnline.set(true);
      }

      @Override
      public void handleLdapClientOffline(final LdapClient client, LdapException error)
      {
        ServerLoggers.BACKEND.warn(ServerMessages.WARN_PROXY_SERVER_UNAVAILABLE, client, getBackendID(), error);
        ((ReferenceCountedLdapClient) client).isOnline.set(false);
      }
    };
  }

  /**
   * Keys are the endpoint each server names for use, so two servers with the same endpoint share
   * one entry and the later one wins.
   */
  private Map<HostPort, LdapClient> toLdapClients(ProxyBackendCfg cfg, Set<Partition.Server> servers,
      boolean bindLdapClient) throws ConfigException
  {
    final HashMap<HostPort, LdapClient> results = new HashMap<>();
    for (Partition.Server server : servers)
    {
      // Keep-alive settings and the connect timeout are layered on the server's own options, and
      // configureBind then adds authentication to the same options object.
      Options options = getKeepAliveOptions(server.getOptions(), cfg)
          .set(LdapClients.CONNECT_TIMEOUT, Duration.duration(cfg.getConnectionTimeout(), TimeUnit.MILLISECONDS));
      // Bind clients get no proxy credentials, and getLoadBalancerOptions also disables
      // pre-authentication for them.
      if (!bindLdapClient)
      {
        configureBind(cfg, options);
      }
      results.put(server.getLdapEndpointToUse(),
          newRefCountedLdapClient(server.getLdapEndpointToUse(), options, bindLdapClient, cfg));
    }
    return results;
  }

  private Options getKeepAliveOptions(Options options, ProxyBackendCfg cfg)
  {
    // The keep-alive probe is a base-object search on the configured DN and filter; its interval
    // and timeout are read as milliseconds.
    return Options.copyOf(options)
        .set(LdapClients.LDAP_CLIENT_KEEP_ALIVE_ENABLED, true)
        .set(LdapClients.LDAP_CLIENT_KEEP_ALIVE_INTERVAL,
            Duration.duration(cfg.getKeepAliveInterval(), TimeUnit.MILLISECONDS))
        .set(LdapClients.LDAP_CLIENT_KEEP_ALIVE_TIMEOUT,
            Duration.duration(cfg.getKeepAliveTimeout(), TimeUnit.MILLISECONDS))
        .set(LdapClients.LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST,
            Requests.newSearchRequest(cfg.getKeepAliveSearchRequestBaseDn(),
                SearchScope.BASE_OBJECT, Filter.valueOf(cfg.getKeepAliveSearchRequestFilter()))
                .addAttribute("1.1"));
  }

  private Options getLoadBalancerOptions(ProxyBackendCfg cfg, boolean bindLdapClient)
  {
    // Pre-authentication is on for request clients and off for bind clients. The availability
    // check is a separate base-object search from the keep-alive probe, with its own millisecond
    // interval and timeout.
    return Options.defaultOptions()
        .set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, !bindLdapClient)
        .set(LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL,
            Duration.duration(cfg.getAvailabilityCheckInterval(), TimeUnit.MILLISECONDS))
        .set(LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT,
            Duration.duration(cfg.getAvailabilityCheckTimeout(), TimeUnit.MILLISECONDS))
        .set(LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST,
            Requests.newSearchRequest(cfg.getAvailabilityCheckSearchRequestBaseDn(),
                SearchScope.BASE_OBJECT, Filter.valueOf(cfg.getAvailabilityCheckSearchRequestFilter()))
                .addAttribute("1.1"));
  }

  /**
   * Changes options in place. SASL EXTERNAL reuses any trust managers already in the server's SSL
   * options, or null if there are none, and adds key managers from the configured provider.
   * Otherwise a simple bind uses the proxy user DN and the proxyPassword field, so that field must
   * already hold the new password when clients are rebuilt.
   */
  private void configureBind(ProxyBackendCfg cfg, Options options) throws ConfigException
  {
    if (cfg.isUseSaslExternal())
    {
      try
      {
        TrustManager[] trustManagers = trustManagers(options);
        KeyManager[] keyManagers = SslUtils.getKeyManagers(
            cfg.getKeyManagerProviderDn(), cfg.name(), cfg.getSslCertNickname(), serverContext);

        // Replaces SSL_OPTIONS, so only the trust managers of the previous value carry over.
        options.set(LdapClients.SSL_OPTIONS, SslOptions.newSslOptions(keyManagers, trustManagers))
            .set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, Boolean.TRUE)
            .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY,
                (Supplier<BindRequest>) () -> Requests.newExternalSaslBindRequest(null));
      }
      catch (LdapException | KeyManagementException e)
      {
        // Key manager failures surface as configuration errors, which applyConfigurationChange
        // turns into CONSTRAINT_VIOLATION through updateDiscoveredState.
        throw new ConfigException(
            ServerMessages.ERR_KEYMANAGERS_COULD_NOT_BE_RETRIEVED.get(cfg.getBackendId()), e);
      }
    }
    else
    {
      final String bindDn = cfg.getProxyUserDn().toString();
      options.set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, Boolean.TRUE)
          .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST,
              Requests.newSimpleBindRequest(bindDn, proxyPassword));
    }
  }

  private TrustManager[] trustManagers(Options options)
  {
    SslOptions sslOptions = options.get(LdapClients.SSL_OPTIONS);
    return sslOptions != null ? sslOptions.trustManagers() : null;
  }

  /**
   * Reuses the pool already mapped to an endpoint, otherwise creates one. A new pool ends with
   * count 2: one reference owned by the map and dropped in updateDiscoveredState or
   * finalizeBackend, and one handed to the calling balancer. A reused pool gains one reference per
   * additional caller.
   */
  private LdapClient newRefCountedLdapClient(HostPort ldapEndpoint,
      Options ldapOptions, boolean bindLdapClient, ProxyBackendCfg poolCfg)
  {
    // Separate maps keep bind and request pools apart even for the same endpoint, since their
    // options differ.
    final Map<HostPort, ReferenceCountedLdapClient> connPoolsMap = bindLdapClient
        ? bindHostPortsToConnectionPoolsRefs
        : requestHostPortsToConnectionPoolsRefs;
    final ReferenceCountedLdapClient existingReferenceCountedLdapClient = connPoolsMap.get(ldapEndpoint);
    if (existingReferenceCountedLdapClient != null)
    {
      // A reused pool ignores the options passed in, which is why every connection option change
      // clears both maps first.
      return existingReferenceCountedLdapClient.acquire();
    }

    final LdapClient newLdapClient = toConnectionPool(ldapEndpoint, ldapOptions, poolCfg);
    final ReferenceCountedLdapClient newReferenceCountedLdapClient = referenceCounted(newLdapClient);
    connPoolsMap.put(ldapEndpoint, newReferenceCountedLdapClient.acquire());
    return newReferenceCountedLdapClient.acquire();
  }

  private LdapClient toConnectionPool(HostPort ldapEndpoint, Options options, ProxyBackendCfg poolCfg)
  {
    final LdapClient ldapClient = LdapClients.newLdapClient(ldapEndpoint.getHostName(), ldapEndpoint.port(), options);
    // Minimum size, maximum size and idle timeout come from the backend configuration, with the
    // timeout in milliseconds.
    final ConnectionPool connectionPool = LdapClients.newCachedConnectionPool(ldapClient,
        poolCfg.getConnectionPoolMinSize(), poolCfg.getConnectionPoolMaxSize(),
        poolCfg.getConnectionPoolIdleTimeout(), TimeUnit.MILLISECONDS);
    return LdapClients.newNamedLdapClient(connectionPool, ldapEndpoint.toString());
  }

  /**
   * Runs at a fixed rate with the configured interval in seconds. The returned future is kept in
   * DiscoveredState so a later state change can cancel it.
   */
  private ScheduledFuture<?> scheduleDiscoveryProcess(ProxyBackendCfg proxyCfg)
  {
    return serverContext.getCronExecutorService()
        .scheduleAtFixedRate(this::discoverRemoteCapabilities, SCHEDULE_IMMEDIATELY,
            proxyCfg.getDiscoveryInterval(), TimeUnit.SECONDS);
  }

  /** Discovers capabilities of remote servers. */
  private void discoverRemoteCapabilities()
  {
    DiscoveredState newState = null;
    // Reading and clearing the flag in one step means only the first run after configureBackend or
    // applyConfigurationChange logs a failure as a note instead of a warning.
    final boolean wasReconfigurationInProgress = reconfigurationInProgress.getAndSet(false);
    final ProxyState proxyState;
    // Only the reference is read under the read lock; the blocking connect and root DSE read below
    // run without any lock, so requests and reconfiguration are not held up.
    sharedLock.lock();
    try
    {
      proxyState = discoveredState.proxyState;
    }
    finally
    {
      sharedLock.unlock();
    }
    // try-with-resources closes the socket opened through the request balancer, even when reading
    // the root DSE fails.
    try (LdapClientSocket socket = proxyState.loadBalancer.connect().blockingGet())
    {
      final RootDse rootDse = RootDse.readRootDse(socket).blockingGet();
      exclusiveLock.lock();
      try
      {
        DiscoveredState state = discoveredState;
        // The identity check discards the result if the state was swapped while no lock was held,
        // since the root DSE then came from an older set of servers. An unchanged root DSE entry
        // leaves the state untouched and newState null.
        if (proxyState.loadBalancer == state.proxyState.loadBalancer
            && !rootDse.getEntry().equals(state.rootDse.getEntry()))
        {
          newState = state.setRootDse(rootDse);
          discoveredState = newState;
        }
      }
      finally
      {
        exclusiveLock.unlock();
      }
    }
    catch (Exception e)
    {
      if (wasReconfigurationInProgress)
      {
        ServerLoggers.BACKEND.note(
            ServerMessages.INFO_PROXY_DISCOVERY_RECONFIGURATION_IN_PROGRESS,
            proxyState.config.name(), proxyState.config.getShard());
      }
      else
      {
        ServerLoggers.BACKEND.warn(ServerMessages.ERR_PROXY_CANNOT_DISCOVER_REMOTE_CAPABILITIES,
            proxyState.config.name(), e);
      }
    }

    // Only a changed root DSE in route-all mode updates registrations, using the remote naming
    // contexts as base DNs; this runs after the write lock is released.
    if (newState != null && newState.proxyState.config.isRouteAll())
    {
      try
      {
        Set<Dn> newBaseDnsForUpdate = new HashSet<>(newState.rootDse.getNamingContexts());
        // The pair holds the previously registered and the newly registered base DNs, and a note
        // is logged only when they differ.
        Pair<Set<Dn>, Set<Dn>> baseDns = updateBaseDnRegistrations(newBaseDnsForUpdate);
        final Set<Dn> oldBaseDns = baseDns.getFirst();
        final Set<Dn> newBaseDns = baseDns.getSecond();
        if (!oldBaseDns.equals(newBaseDns))
        {
          ServerLoggers.BACKEND.note(ServerMessages.INFO_PROXY_BASE_DNS_REGISTRATION_CHANGE,
              getBackendID(), newBaseDns, oldBaseDns);
        }
      }
      catch (LdapException e)
      {
        ServerLoggers.BACKEND.error(StaticUtils.getExceptionMessage(e));
      }
    }
  }

  @Override
  public void handleRequest(RequestContext context, Request request,
      Consumer<ResponseStream> out) throws LdapException
  {
    // ADD through SEARCH go through handleAnyRequest with controls added; BIND and EXTENDED have
    // their own handlers; connection-level types are rejected. Any other type reaches the default
    // branch, where the consumer is never called.
    switch (request.getType())
    {
    case ADD:
    case COMPARE:
    case DELETE:
    case MODIFYDN:
    case MODIFY:
    case SEARCH:
      handleAnyRequest(context, request, out);
      break;
    case BIND:
      handleBindRequest(context, (BindRequest) request, out);
      break;
    case EXTENDED:
      handleExtendedRequest(context, (ExtendedRequest<?>) request, out);
      break;
    case ABANDON:
    case UNBIND:
    case UNKNOWN:
    case INVALID:
      throw new IllegalStateException(
          "Proxy backend should not receive " + request.getType() + " requests.");
    default:
      break;
    }
  }

  private void handleAnyRequest(RequestContext context, Request request,
      Consumer<ResponseStream> out) throws LdapException
  {
    // The handle lets a client-side cancel reach the forwarded request; errors from the cancel
    // itself are swallowed by onErrorComplete.
    final RequestHandle handle = RequestHandle.newRequestHandle();
    context.addCancelRequestListener(ignored -> handle.cancel().ignoreElement().onErrorComplete().subscribe());
    // The volatile state is read once without a lock, so a request started before a swap keeps the
    // load balancer it read.
    sendRequest(discoveredState.proxyState.loadBalancer, addControls(context, request), handle, out);
  }

  /**
   * Persistent searches are delivered without blocking the caller. Every other request blocks the
   * calling thread until its response stream has been handed to out, and any failure is rethrown.
   */
  private void sendRequest(ReferenceCountedLdapClient client, Request request,
      RequestHandle handle, Consumer<ResponseStream> out) throws LdapException
  {
    if (request instanceof SearchRequest
        && ((SearchRequest) request).containsControl("2.16.840.1.113730.3.4.3"))
    {
      // persistent searches stream their responses asynchronously
      Utils.tryWith(client.connect(), socket -> socket.send(request, handle))
          .map(ResponseStream::of)
          .subscribe(out::accept, e -> out.accept(ResponseStream.ofError(e)));
    }
    else
    {
      // blockingSubscribe runs its callbacks on the calling thread, so plain reads and writes of
      // the holder are enough.
      final AtomicReference<Throwable> errorHolder = new AtomicReference<>();
      Utils.tryWith(client.connect(), socket -> socket.send(request, handle))
          .map(ResponseStream::of)
          .blockingSubscribe(out::accept, errorHolder::setPlain);
      final Throwable error = errorHolder.getPlain();
      if (error != null)
      {
        // report the failure to the caller as an exception
        throw LdapException.newLdapException(error);
      }
    }
  }

  /**
   * Binds get only the transaction id control, not proxied authorization, and go through the bind
   * balancer, whose connections are not pre-authenticated as the proxy user.
   */
  private void handleBindRequest(RequestContext context, BindRequest request,
      Consumer<ResponseStream> out) throws LdapException
  {
    final byte authType = request.getAuthenticationType();
    // only simple authentication (0x80) is supported
    if (authType != (byte) 0x80)
    {
      throw LdapException.newLdapException(ResultCode.PROTOCOL_ERROR,
          "non-SIMPLE authentication not supported: " + authType);
    }

    // The connection is reset to anonymous first, so it stays anonymous if the forwarded bind
    // throws.
    context.getClientConnection().setAuthenticationInfo(AuthenticationInfo.anonymous());

    // A bind cannot itself be cancelled, and it cancels every other outstanding request on the
    // same connection.
    context.cannotCancel(ServerMessages.ERR_CANNOT_CANCEL_BIND.get());
    context.getClientConnection().cancelAllRequestsExcept(context.getMessageId(),
        ServerMessages.INFO_CANCELED_BY_BIND_REQUEST.get());

    // Forward the bind to the remote servers through the bind load balancer.
    sendRequest(discoveredState.proxyState.bindLoadBalancer,
        addTransactionIdControl(context, request), RequestHandle.newRequestHandle(), out);

    // Record the bound user on the client connection.
    final TreeMapEntry fakeUserEntry = new TreeMapEntry(request.getName());
    // Reached only if sendRequest did not throw; the entry holds nothing but the bind DN.
    context.getClientConnection().setAuthenticationInfo(AuthenticationInfo.internal(fakeUserEntry));
  }

  private void handleExtendedRequest(RequestContext context,
      ExtendedRequest<?> request, Consumer<ResponseStream> out) throws LdapException
  {
    // Cancel and StartTLS are refused with PROTOCOL_ERROR; every other extended operation is
    // forwarded with controls like a normal request.
    switch (request.getOid())
    {
    case "1.3.6.1.1.8": // Cancel
      throw notImplemented("Cancel");
    case "1.3.6.1.4.1.1466.20037": // StartTLS
      throw notImplemented("StartTLS");
    default:
      handleAnyRequest(context, request, out);
      break;
    }
  }

  private LdapException notImplemented(String requestType)
  {
    return LdapException.newLdapException(ResultCode.PROTOCOL_ERROR,
        requestType + " extended request operation not supported");
  }

  /**
   * Controls are added to a shallow copy, transaction id first and then proxied authorization.
   * That control names the client's authorization DN with a dn: prefix, so the remote server
   * evaluates the request under that identity while the pooled connection stays bound as the proxy
   * user.
   */
  private Request addControls(RequestContext context, Request request)
  {
    return addProxiedAuthV2Control(context, addTransactionIdControl(context, Requests.shallowCopyOfRequest(request)));
  }

  private Request addProxiedAuthV2Control(RequestContext context, Request request)
  {
    final Dn authZDn = context.getClientConnection().getAuthenticationInfo().getAuthorizationDN();
    return request.addControl(ProxiedAuthV2RequestControl.newControl("dn:" + authZDn));
  }

  private Request addTransactionIdControl(RequestContext context, Request request)
  {
    // Without a TransactionIdContext a fresh transaction id is created. In both cases a
    // sub-transaction id is sent, so each forwarded request carries its own child of the local id.
    final TransactionId transactionId = context.containsContext(TransactionIdContext.class)
        ? context.asContext(TransactionIdContext.class).getTransactionId()
        : new TransactionId();
    // replace any transaction id control sent by the client
    return request.removeControls("1.3.6.1.4.1.36733.2.1.5.1")
        .addControl(TransactionIdControl.newControl(transactionId.createSubTransactionId().getValue()));
  }

  /**
   * Builds the empty state outside the lock, then swaps it in and cancels and releases the old
   * one; the old state is null only on the first configureBackend.
   */
  private void clearDiscoveredStateRef(ProxyBackendCfg cfg)
  {
    final DiscoveredState newState = noDiscoveredState(cfg);
    exclusiveLock.lock();
    try
    {
      final DiscoveredState oldState = discoveredState;
      discoveredState = newState;
      if (oldState != null)
      {
        oldState.cancelDiscoveryProcess();
        oldState.proxyState.closeLoadBalancers();
      }
    }
    finally
    {
      exclusiveLock.unlock();
    }
  }

  @Override
  public void configureBackend(ProxyBackendCfg cfg, final ServerContext serverContext)
    throws ConfigException
  {
    // Set before anything else, so the first discovery run logs failures as notes and
    // getFailoverLoadBalancer suppresses the no-servers error.
    reconfigurationInProgress.set(true);
    // Starts from an empty state that carries cfg, which openBackend later reads its configuration
    // from.
    clearDiscoveredStateRef(cfg);

    // Must be set before getServiceDiscoveryMechanisms, which looks mechanisms up through it.
    this.serverContext = serverContext;
    this.proxyPassword = resolveProxyPassword(cfg);

    // fail early if a configured service discovery mechanism is unknown
    getServiceDiscoveryMechanisms(cfg);

    // In route-all mode, base DNs are registered only after discovery has read the remote naming
    // contexts.
    if (!cfg.isRouteAll())
    {
      try
      {
        updateBaseDnRegistrations(cfg.getBaseDn());
      }
      catch (LdapException e)
      {
        throw new ConfigException(e);
      }
    }

    // Registered last, so applyConfigurationChange only ever runs once the initial state is in
    // place.
    cfg.addProxyChangeListener(this);
  }

  @Override
  public void openBackend() throws ConfigException
  {
    // Listeners receive partition changes; until one reports servers, the state holds null clients
    // and no discovery task.
    final ProxyBackendCfg proxyCfg = discoveredState.proxyState.config;
    for (ServiceDiscoveryMechanism<?> mechanism : getServiceDiscoveryMechanisms(proxyCfg))
    {
      mechanism.registerChangeListener(serviceDiscoverListener);
    }
  }

  private Set<ServiceDiscoveryMechanism<?>> getServiceDiscoveryMechanisms(ProxyBackendCfg cfg)
    throws ConfigException
  {
    final Set<ServiceDiscoveryMechanism<?>> mechanisms = new HashSet<>();
    // The first unknown name aborts the lookup with a ConfigException naming it; an empty shard
    // setting yields an empty set.
    for (String mechanismName : cfg.getShard())
    {
      final ServiceDiscoveryMechanism<?> mechanism = getServiceDiscoveryMechanismOrNull(mechanismName);
      if (mechanism == null)
      {
        throw new ConfigException(
            ServerMessages.ERR_PROXY_UNKNOWN_SERVICE_DISCOVERY.get(cfg.name(), mechanismName));
      }
      mechanisms.add(mechanism);
    }
    return mechanisms;
  }

  private ServiceDiscoveryMechanism<?> getServiceDiscoveryMechanismOrNull(String mechanismName)
  {
    return serverContext.getServiceDiscoveryMechanismConfigManager().getMechanism(mechanismName);
  }

  @Override
  public Set<Dn> getBaseDNs()
  {
    final DiscoveredState state = discoveredState;
    final ProxyBackendCfg cfg = state.proxyState.config;
    // Route-all reports a copy of the naming contexts from the last discovered root DSE; before
    // any discovery this is the root DSE built from an empty entry.
    return cfg.isRouteAll() ? new HashSet<>(state.rootDse.getNamingContexts()) : cfg.getBaseDn();
  }

  @Override
  public Set<String> getSupportedControls()
  {
    // Copies of the remote root DSE values, so these change only when discovery stores a different
    // root DSE.
    return new HashSet<>(discoveredState.rootDse.getSupportedControls());
  }

  @Override
  public Set<String> getSupportedFeatures()
  {
    return new HashSet<>(discoveredState.rootDse.getSupportedFeatures());
  }

  @Override
  public void finalizeBackend()
  {
    // The whole shutdown runs under the write lock, so no listener or discovery run can publish a
    // new state while resources are being closed.
    exclusiveLock.lock();
    try
    {
      final DiscoveredState oldState = discoveredState;
      final ProxyBackendCfg config = oldState.proxyState.config;
      discoveredState = noDiscoveredState(config);

      for (String mechanismName : config.getShard())
      {
        final ServiceDiscoveryMechanism<?> service = getServiceDiscoveryMechanismOrNull(mechanismName);
        if (service != null)
        {
          service.deregisterChangeListener(serviceDiscoverListener);
        }
      }
      oldState.cancelDiscoveryProcess();
      // A forced close ignores reference counts; the two pool maps are then emptied as well,
      // because closeForcefully clears each collection it is given.
      closeForcefully(CollectionUtils.newArrayList(
          oldState.proxyState.bindLoadBalancer, oldState.proxyState.loadBalancer));

      config.removeProxyChangeListener(this);
      closeForcefully(bindHostPortsToConnectionPoolsRefs.values());
      closeForcefully(requestHostPortsToConnectionPoolsRefs.values());
    }
    finally
    {
      exclusiveLock.unlock();
    }
  }

  /**
   * Clearing a map's values view also removes the map's entries, which is how finalizeBackend
   * empties both pool maps.
   */
  private void closeForcefully(Collection<ReferenceCountedLdapClient> ldapClients)
  {
    for (ReferenceCountedLdapClient ldapClient : ldapClients)
    {
      ldapClient.closeForcefully();
    }
    ldapClients.clear();
  }

  @Override
  public boolean isPublicBackend()
  {
    return true;
  }

  @Override
  public boolean isConfigurationAcceptable(ProxyBackendCfg config,
      List<LocalizableMessage> unacceptableReasons, ServerContext serverContext)
  {
    // Stored here because getServiceDiscoveryMechanisms needs it, and this check can run before
    // configureBackend.
    this.serverContext = serverContext;
    return isConfigurationChangeAcceptable(config, unacceptableReasons);
  }

  @Override
  public boolean isConfigurationChangeAcceptable(ProxyBackendCfg config,
      List<LocalizableMessage> unacceptableReasons)
  {
    try
    {
      // resolve service discovery objects
      getServiceDiscoveryMechanisms(config);

      // check whether we can retrieve the proxy password
      resolveProxyPassword(config);

      // The nesting check among partition base DNs applies only when more than one shard
      // distributes entries.
      return partitionBaseDnsAreSubordinatesToBaseDn(config, unacceptableReasons)
          && (!isDistributionActive(config) || partitionBaseDnsAreNotSubordinatesToPartitionBaseDns(
                  config, unacceptableReasons));
    }
    catch (ConfigException e)
    {
      unacceptableReasons.add(StaticUtils.getExceptionMessage(e));
      return false;
    }
  }

  /**
   * Each partition base DN must equal, or sit below, one of the base DNs. For example,
   * ou=people,dc=example,dc=com passes with base DN dc=example,dc=com, while ou=people,dc=other
   * fails. Every failing DN adds its own reason, and route-all skips the check.
   */
  private static boolean partitionBaseDnsAreSubordinatesToBaseDn(ProxyBackendCfg config,
      List<LocalizableMessage> unacceptableReasons)
  {
    if (config.isRouteAll())
    {
      return true;
    }
    boolean isAcceptable = true;
    final SortedSet<Dn> baseDns = config.getBaseDn();
    final SortedSet<Dn> partitionBaseDns = config.getPartitionBaseDn();
    for (Dn partitionBaseDn : partitionBaseDns)
    {
      if (!isSubordinateOfAny(partitionBaseDn, baseDns))
      {
        isAcceptable = false;
        unacceptableReasons.add(ServerMessages.ERR_PROXY_PARTITION_BASE_DN_MUST_BE_SUBORDINATES.get(
            partitionBaseDn, baseDns, config.name()));
      }
    }
    return isAcceptable;
  }

  private static boolean isSubordinateOfAny(Dn dn, Collection<Dn> baseDns)
  {
    for (Dn baseDn : baseDns)
    {
      if (dn.isSubordinateOrEqualTo(baseDn))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses strict subordination, so a DN never matches itself. With ou=a,dc=x and ou=b,ou=a,dc=x the
   * second fails, while ou=a,dc=x and ou=b,dc=x both pass.
   */
  private static boolean partitionBaseDnsAreNotSubordinatesToPartitionBaseDns(
      ProxyBackendCfg config, List<LocalizableMessage> unacceptableReasons)
  {
    boolean isAcceptable = true;
    final SortedSet<Dn> partitionBaseDns = config.getPartitionBaseDn();
    for (Dn partitionBaseDn : partitionBaseDns)
    {
      if (isSubordinateOfAnyOther(partitionBaseDn, partitionBaseDns))
      {
        isAcceptable = false;
        final Set<Dn> otherPartitionBaseDns = new HashSet<>(partitionBaseDns);
        otherPartitionBaseDns.remove(partitionBaseDn);
        unacceptableReasons.add(
          ServerMessages.ERR_PROXY_PARTITION_BASE_DN_MUST_NOT_BE_SUBORDINATES.get(
            partitionBaseDn, otherPartitionBaseDns, config.name()));
      }
    }
    return isAcceptable;
  }

  private static boolean isSubordinateOfAnyOther(Dn dn, Collection<Dn> baseDns)
  {
    for (Dn baseDn : baseDns)
    {
      if (dn.isSubordinateTo(baseDn))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * More than one shard name means entries are spread over several partitions.
   */
  private static boolean isDistributionActive(ProxyBackendCfg config)
  {
    return config.getShard().size() > 1;
  }

  @Override
  public ConfigChangeResult applyConfigurationChange(ProxyBackendCfg newConfig)
  {
    // Set before taking the lock, so a discovery run that fails during the change logs a note
    // instead of a warning.
    reconfigurationInProgress.set(true);
    exclusiveLock.lock();
    try
    {
      final DiscoveredState oldState = discoveredState;
      final ProxyState oldProxyState = oldState.proxyState;
      final ProxyBackendCfg oldConfig = oldProxyState.config;
      Map<String, Partition> partitions = oldProxyState.partitions;
      Set<UpdateType> updates = EnumSet.noneOf(UpdateType.class);

      // Each difference found adds an UpdateType, and updateDiscoveredState applies them all at
      // the end in its own fixed order.
      if (!Objects.equals(oldConfig.getDiscoveryInterval(), newConfig.getDiscoveryInterval()))
      {
        updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
      }

      // A different set of mechanisms invalidates the current state at once:
      // clearDiscoveredStateRef cancels its task and releases its balancers before the rebuild.
      final boolean serviceDiscoveryChanged = !Objects.equals(oldConfig.getShardDns(), newConfig.getShardDns());
      if (serviceDiscoveryChanged)
      {
        ServerLoggers.BACKEND.note(ServerMessages.NOTE_PROXY_SERVICE_DISCOVERY_CHANGED,
            oldConfig.getShard(), newConfig.getShard(), newConfig.name());
        clearDiscoveredStateRef(newConfig);
        updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
      }

      ConfigChangeResult ccr = new ConfigChangeResult();
      // Switching into or out of route-all, or changing mechanisms while in route-all, changes
      // which base DNs are served; a plain base DN change outside route-all just re-registers the
      // new set.
      if (oldConfig.isRouteAll())
      {
        if (!newConfig.isRouteAll())
        {
          allRoutedBaseDnsPotentiallyChanged(updates, newConfig, ccr);
        }
        else if (serviceDiscoveryChanged)
        {
          allRoutedBaseDnsPotentiallyChanged(updates, newConfig, ccr);
        }
      }
      else if (newConfig.isRouteAll())
      {
        allRoutedBaseDnsPotentiallyChanged(updates, newConfig, ccr);
      }
      else if (!Objects.equals(oldConfig.getBaseDn(), newConfig.getBaseDn()))
      {
        updateBaseDnRegistrations(newConfig.getBaseDn(), ccr);
      }

      // The partition request depends on route-all (see getPartition), so each mechanism is asked
      // again; a mechanism that cannot be found is logged and left out of the new map.
      if (!Objects.equals(oldConfig.isRouteAll(), newConfig.isRouteAll()))
      {
        // if routed all caused partitions to change, we need to rebuild load balancers
        partitions = new HashMap<>();
        for (String mechanismName : newConfig.getShard())
        {
          final ServiceDiscoveryMechanism<?> mechanism = getServiceDiscoveryMechanismOrNull(mechanismName);
          if (mechanism == null)
          {
            ServerLoggers.BACKEND.error(
                ServerMessages.ERR_PROXY_UNKNOWN_SERVICE_DISCOVERY, newConfig.name(), newConfig.getShard());
          }
          else
          {
            partitions.put(mechanismName, getPartition(mechanism, newConfig));
            updates.add(UpdateType.REBUILD_LOAD_BALANCERS);
          }
        }
      }
      // a change of shards requires rebuilding the load balancers
      if (!Objects.equals(oldConfig.getShard(), newConfig.getShard()))
      {
        updates.add(UpdateType.REBUILD_LOAD_BALANCERS);
      }

      // Partition base DNs are set in both the affinity and the distribution balancers, so those
      // balancers must be rebuilt.
      if (!Objects.equals(oldConfig.getPartitionBaseDn(), newConfig.getPartitionBaseDn()))
      {
        updates.add(UpdateType.REBUILD_LOAD_BALANCERS);
      }

      // A pool sizing change closes the pools held by the maps and rebuilds every pool and
      // balancer.
      if (!connectionPoolConfigEquals(oldConfig, newConfig))
      {
        ServerLoggers.BACKEND.note(ServerMessages.NOTE_PROXY_CONNECTION_POOL_OPTIONS_CHANGED,
            newConfig.name());
        updates.add(UpdateType.REBUILD_CONNECTION_POOLS);
      }

      // A password that cannot be resolved is recorded in the result and becomes null, which
      // counts as a change unless the old password was null too.
      final char[] newProxyPassword = resolveProxyPassword(newConfig, ccr);
      // Every setting stored in the per-endpoint options, from credentials to availability checks,
      // requires new clients.
      if (!Objects.equals(oldConfig.getProxyUserDn(), newConfig.getProxyUserDn())
          || !Arrays.equals(proxyPassword, newProxyPassword)
          || oldConfig.getConnectionTimeout() != newConfig.getConnectionTimeout()
          || keepAliveConfigDiffers(newConfig, oldConfig)
          || availabilityCheckConfigDiffers(newConfig, oldConfig))
      {
        ServerLoggers.BACKEND.note(ServerMessages.NOTE_PROXY_CONNECTION_OPTIONS_CHANGED,
            newConfig.name());
        updates.add(UpdateType.REBUILD_LDAP_CLIENTS);
      }
      // Stored before updateDiscoveredState because configureBind reads this field while the
      // request clients are rebuilt.
      this.proxyPassword = newProxyPassword;

      // Covers a state that never had a task, such as the empty one left by configureBackend.
      if (oldState.scheduledCapabilitiesDiscoveryTask == null)
      {
        updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
      }

      try
      {
        // A failure here marks the result CONSTRAINT_VIOLATION, and the lock is still released in
        // finally.
        this.updateDiscoveredState(newConfig, partitions, oldState, updates);
      }
      catch (ConfigException e)
      {
        ccr.setResultCode(ResultCode.CONSTRAINT_VIOLATION);
        ccr.addMessage(StaticUtils.getExceptionMessage(e));
      }
      return ccr;
    }
    finally
    {
      exclusiveLock.unlock();
    }
  }

  /**
   * Any difference here, or in keepAliveConfigDiffers, adds REBUILD_LDAP_CLIENTS, since these
   * values are stored in each endpoint's options.
   */
  private boolean availabilityCheckConfigDiffers(ProxyBackendCfg newConfig, ProxyBackendCfg oldConfig)
  {
    return oldConfig.getAvailabilityCheckInterval() != newConfig.getAvailabilityCheckInterval()
        || oldConfig.getAvailabilityCheckTimeout() != newConfig.getAvailabilityCheckTimeout()
        || !Objects.equals(oldConfig.getAvailabilityCheckSearchRequestBaseDn(),
            newConfig.getAvailabilityCheckSearchRequestBaseDn())
        || !Objects.equals(oldConfig.getAvailabilityCheckSearchRequestFilter(),
            newConfig.getAvailabilityCheckSearchRequestFilter());
  }

  private boolean keepAliveConfigDiffers(ProxyBackendCfg newConfig, ProxyBackendCfg oldConfig)
  {
    return oldConfig.getKeepAliveInterval() != newConfig.getKeepAliveInterval()
        || oldConfig.getKeepAliveTimeout() != newConfig.getKeepAliveTimeout()
        || !Objects.equals(oldConfig.getKeepAliveSearchRequestBaseDn(),
            newConfig.getKeepAliveSearchRequestBaseDn())
        || !Objects.equals(oldConfig.getKeepAliveSearchRequestFilter(),
            newConfig.getKeepAliveSearchRequestFilter());
  }

  /**
   * Registers the configured base DNs now and restarts discovery, which in route-all mode
   * re-registers naming contexts once the root DSE changes.
   */
  private void allRoutedBaseDnsPotentiallyChanged(Set<UpdateType> updates, ProxyBackendCfg cfg,
      ConfigChangeResult ccr)
  {
    updateBaseDnRegistrations(cfg.getBaseDn(), ccr);
    updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
  }

  /**
   * Registration errors go into the change result rather than aborting the rest of the change.
   */
  private void updateBaseDnRegistrations(Set<Dn> newBaseDns, ConfigChangeResult ccr)
  {
    try
    {
      updateBaseDnRegistrations(newBaseDns);
    }
    catch (LdapException e)
    {
      ccr.setExceptionDetails(e);
    }
  }

  /**
   * Delegates to the backend config manager; the returned pair holds the old and new registered
   * sets, which discoverRemoteCapabilities compares before logging.
   */
  private Pair<Set<Dn>, Set<Dn>> updateBaseDnRegistrations(Set<Dn> newBaseDns) throws LdapException
  {
    return serverContext.getBackendConfigManager().registerBaseDNs(this, newBaseDns);
  }

  private DiscoveredState noDiscoveredState(ProxyBackendCfg cfg)
  {
    // One null client is acquired twice, giving count 2, so closing the state's two balancers
    // releases it exactly once.
    final ReferenceCountedLdapClient nullLdapClient = referenceCounted(LdapClients.newNullLdapClient());
    return new DiscoveredState(
        new ProxyState(cfg, Collections.<String, Partition> emptyMap(),
            nullLdapClient.acquire(), nullLdapClient.acquire()));
  }

  /**
   * Only these three pool settings trigger REBUILD_CONNECTION_POOLS.
   */
  private boolean connectionPoolConfigEquals(ProxyBackendCfg oldCfg, ProxyBackendCfg newCfg)
  {
    return oldCfg.getConnectionPoolMaxSize() == newCfg.getConnectionPoolMaxSize()
        && oldCfg.getConnectionPoolMinSize() == newCfg.getConnectionPoolMinSize()
        && oldCfg.getConnectionPoolIdleTimeout() == newCfg.getConnectionPoolIdleTimeout();
  }

  private char[] resolveProxyPassword(ProxyBackendCfg cfg, ConfigChangeResult ccr)
  {
    try
    {
      return resolveProxyPassword(cfg);
    }
    catch (ConfigException e)
    {
      ccr.setExceptionDetails(e);
      return null;
    }
  }

  /**
   * A missing password yields null, and a property failure becomes a ConfigException, so both
   * validation and configuration report it.
   */
  private char[] resolveProxyPassword(ProxyBackendCfg cfg) throws ConfigException
  {
    try
    {
      final String password = cfg.getProxyUserPassword();
      return password != null ? password.toCharArray() : null;
    }
    catch (PropertyException e)
    {
      throw new ConfigException(e);
    }
  }

  @Override
  public void registerBackendMonitor()
  {
    // Creates a new provider for each registration; deregisterBackendMonitor does nothing when
    // none is registered.
    monitor = new ProxyBackendMonitor();
    serverContext.registerMonitorProvider(monitor);
  }

  @Override
  public void deregisterBackendMonitor()
  {
    if (monitor != null)
    {
      serverContext.deregisterMonitorProvider(monitor);
      monitor = null;
    }
  }

  /**
   * LdapClient wrapper allowing to be configured in multiple load balancers.
   * A ReferenceCountedLdapClient instance must be closed only after all
   * the load balancers that use it have been closed.
   */
  private static final class ReferenceCountedLdapClient implements LdapClient
  {
    private final LdapClient ldapClient;
    /**
     * Counts owners: the pool map and each balancer that took this client. The count starts at 0,
     * so the creator must acquire.
     */
    private final AtomicInteger referenceCount = new AtomicInteger(0);
    /**
     * Starts true and follows the availability events from newLoadBalancerEventLogger; the monitor
     * reports its current value.
     */
    private final AtomicBoolean isOnline = new AtomicBoolean(true);

    private ReferenceCountedLdapClient(LdapClient ldapClient)
    {
      this.ldapClient = ldapClient;
    }

    ReferenceCountedLdapClient acquire()
    {
      referenceCount.incrementAndGet();
      return this;
    }

    @Override
    public void close()
    {
      // Only the close that brings the count to zero closes the wrapped client; later calls take
      // the count negative and close nothing.
      if (referenceCount.decrementAndGet() == 0)
      {
        ldapClient.close();
      }
    }

    /**
     * Closes the wrapped client regardless of the count, which finalizeBackend uses on shutdown.
     */
    private void closeForcefully() {
      ldapClient.close();
    }

    @Override
    public Single<LdapClientSocket> connect()
    {
      return ldapClient.connect();
    }

    @Override
    public String toString()
    {
      return ldapClient.toString();
    }
  }

  /**
   * This class listens for partition changes produced by the service discovery mechanisms
   * and performs the necessary updates to account for those changes.
   */
  private final class ServiceDiscoveryListener implements ServiceDiscoveryChangeListener
  {
    @Override
    public void partitionsChanged(ServiceDiscoveryMechanism<?> changedService)
    {
      // The whole update runs under the write lock, so it cannot interleave with a configuration
      // change or with the state swap of a discovery run.
      exclusiveLock.lock();
      try
      {
        final DiscoveredState currentState = discoveredState;
        final Map<String, Partition> currentPartitions = currentState.proxyState.partitions;
        final ProxyBackendCfg proxyCfg = currentState.proxyState.config;
        // A mechanism with no stored partition is compared against NULL_PARTITION, so its first
        // servers count as added.
        final Partition currentPartition = currentPartitions.getOrDefault(
            changedService.getName(), Partition.NULL_PARTITION);
        final Partition newPartition = getPartition(changedService, proxyCfg);

        final Set<Partition.Server> nonCompliantServers = newPartition.getNonCompliantServers();
        // Warns only when the ignored set is non-empty and differs from the stored one, so the
        // same warning is not repeated on every notification.
        if (!nonCompliantServers.isEmpty()
            && !nonCompliantServers.equals(currentPartition.getNonCompliantServers()))
        {
          ServerLoggers.BACKEND.warn(ServerMessages.WARN_PROXY_WILL_IGNORE_SERVERS, proxyCfg.name(),
              getLdapEndpoints(nonCompliantServers), changedService.getName(), proxyCfg.getBaseDn());
        }

        // Only a change in primary or secondary endpoints rebuilds the balancers; otherwise the
        // new partition is not stored.
        if (serversAddedOrRemoved(currentPartition, newPartition))
        {
          if (ServerLoggers.BACKEND.isNoteEnabled())
          {
            ServerLoggers.BACKEND.note(ServerMessages.NOTE_PROXY_REMOTE_SERVERS_CHANGED, proxyCfg.name(),
                getPrimaryServers(currentPartition), getSecondaryServers(currentPartition),
                getPrimaryServers(newPartition), getSecondaryServers(newPartition));
          }

          // Pools are kept, so unchanged endpoints reuse their existing connections through
          // newRefCountedLdapClient.
          final Set<UpdateType> updates = EnumSet.of(UpdateType.REBUILD_LOAD_BALANCERS);
          if (currentState.scheduledCapabilitiesDiscoveryTask == null)
          {
            updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
          }

          final Map<String, Partition> newPartitionMap = new HashMap<>(currentPartitions);
          newPartitionMap.put(changedService.getName(), newPartition);
          updateDiscoveredState(proxyCfg, newPartitionMap, currentState, updates);
        }
      }
      catch (ConfigException e)
      {
        // The error is only logged, and the published state stays the old one, because
        // updateDiscoveredState assigns it only after both balancers are built.
        ServerLoggers.BACKEND.error(e.getMessageObject());
      }
      finally
      {
        exclusiveLock.unlock();
      }
    }

    private boolean serversAddedOrRemoved(Partition currentPartition, Partition newPartition)
    {
      return !getPrimaryServers(currentPartition).equals(getPrimaryServers(newPartition))
          || !getSecondaryServers(currentPartition).equals(getSecondaryServers(newPartition));
    }

    @Override
    public void connectionOptionsChanged(ServiceDiscoveryMechanism<?> changedService)
    {
      exclusiveLock.lock();
      try
      {
        final DiscoveredState currentState = discoveredState;
        final ProxyBackendCfg proxyCfg = currentState.proxyState.config;
        ServerLoggers.BACKEND.note(
            ServerMessages.NOTE_PROXY_CONNECTION_OPTIONS_CHANGED, proxyCfg.name());
        // Connection options from discovery are stored in each endpoint's client, so every pool
        // and balancer is rebuilt even when the servers are unchanged.
        final Set<UpdateType> updates = EnumSet.of(UpdateType.REBUILD_LDAP_CLIENTS);
        if (currentState.scheduledCapabilitiesDiscoveryTask == null)
        {
          updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
        }
        Partition newPartition = getPartition(changedService, proxyCfg);
        final Map<String, Partition> newPartitions = new HashMap<>(currentState.proxyState.partitions);
        newPartitions.put(changedService.getName(), newPartition);
        updateDiscoveredState(proxyCfg, newPartitions, currentState, updates);
      }
      catch (ConfigException e)
      {
        ServerLoggers.BACKEND.error(e.getMessageObject());
      }
      finally
      {
        exclusiveLock.unlock();
      }
    }
  }

  /** Holds proxy context. */
  private static final class ProxyState
  {
    private final ProxyBackendCfg config;
    private final Map<String, Partition> partitions;
    private final ReferenceCountedLdapClient bindLoadBalancer;
    private final ReferenceCountedLdapClient loadBalancer;

    private ProxyState(ProxyBackendCfg cfg, Map<String, Partition> partitions,
        ReferenceCountedLdapClient bindLoadBalancer, ReferenceCountedLdapClient loadBalancer)
    {
      this.config = cfg;
      // The map is wrapped as an unmodifiable view, so it cannot be changed through the state.
      this.partitions = Collections.unmodifiableMap(partitions);
      this.bindLoadBalancer = bindLoadBalancer;
      this.loadBalancer = loadBalancer;
    }

    /**
     * Releases this state's reference on each balancer; a balancer still held by a newer state
     * stays open.
     */
    private void closeLoadBalancers()
    {
      loadBalancer.close();
      bindLoadBalancer.close();
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "("
          + "partitions=" + partitions
          + ")";
    }
  }

  private static final class DiscoveredState
  {
    private final ProxyState proxyState;
    /**
     * Null when no discovery is scheduled, which the update paths treat as a reason to schedule
     * one.
     */
    private final ScheduledFuture<?> scheduledCapabilitiesDiscoveryTask;
    /** Holds the discovered root dse of remote servers. */
    private final RootDse rootDse;

    private DiscoveredState(ProxyState proxyState)
    {
      this(proxyState, null, null);
    }

    private DiscoveredState(ProxyState proxyState, ScheduledFuture<?> future)
    {
      this(proxyState, future, null);
    }

    private DiscoveredState(ProxyState proxyState, ScheduledFuture<?> scheduledCapabilitiesDiscovery,
        RootDse rootDse)
    {
      this.proxyState = proxyState;
      this.scheduledCapabilitiesDiscoveryTask = scheduledCapabilitiesDiscovery;
      // A missing root DSE becomes one built from an empty entry, so readers never see null.
      this.rootDse = rootDse != null ? rootDse : RootDse.valueOf(new LinkedHashMapEntry());
    }

    /**
     * Copies everything except the root DSE, keeping the discovery task so it can still be
     * cancelled.
     */
    private DiscoveredState setRootDse(RootDse rootDse)
    {
      return new DiscoveredState(proxyState, scheduledCapabilitiesDiscoveryTask, rootDse);
    }

    private void cancelDiscoveryProcess()
    {
      if (scheduledCapabilitiesDiscoveryTask != null)
      {
        // Passing false lets a run already in progress finish; that run then drops its result if
        // the balancer was replaced.
        scheduledCapabilitiesDiscoveryTask.cancel(false);
      }
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "("
          + "namingContexts=" + rootDse.getNamingContexts() + ", "
          + proxyState.partitions
          + ")";
    }
  }

  /** Type of update to perform when the discovered state changes. */
  private enum UpdateType
  {
    /**
     * updateDiscoveredState applies these in its own fixed order whatever the set's order, and
     * both client and pool rebuilds imply new load balancers.
     */
    RESTART_DISCOVERY_PROCESS,
    REBUILD_LOAD_BALANCERS, // also the bind load balancer
    REBUILD_CONNECTION_POOLS,
    REBUILD_LDAP_CLIENTS;
  }

  private final class ProxyBackendMonitor extends MonitorProvider
  {
    @Override
    protected Dn computeMonitorInstanceDn()
    {
      // Places the monitor entry under the backends monitor entry, keyed by backend id.
      return ConfigConstants.DN_MONITOR_ROOT.child("cn", "backends").child("ds-cfg-backend-id", getBackendID());
    }

    @Override
    protected void addMonitorObjectClassNames(Attribute ocAttr)
    {
      ocAttr.add("ds-monitor-backend", "ds-monitor-backend-proxy");
    }

    /**
     * Assigns the inherited registry here; every gauge reads live state through its supplier each
     * time it is read.
     */
    @Override
    public void bindTo(MeterRegistry parent)
    {
      String backendId = getBackendID();
      registry = new MeterRegistryHolder("backend", parent)
          .hierarchicalNamePrefix("backend.proxy." + backendId)
          .tag("backend", backendId)
          .tag("type", "proxy");

      // Reports 1.0 for a private backend, and since isPublicBackend always returns true, the
      // value is 0.0.
      Gauge.builder("is-private", null, x -> isPrivate() ? 1.0 : 0.0).tag("ldap-attribute-name", "backend-is-private")
          .register(registry);

      registry.monitoringGauge("backend-proxy-base-dn", ProxyBackend.this::getBaseDNs);
      registry.monitoringGauge("backend-writability-mode", () -> WritabilityMode.ENABLED);
      // Each partition becomes an object with its id and its primary and secondary server lists,
      // taken from the state at read time.
      registry.monitoringGauge("backend-proxy-shard", this::backendPartitionToJsonArray);
    }

    private boolean isPrivate()
    {
      return !ProxyBackend.this.isPublicBackend();
    }

    private List<Map<String, Object>> backendPartitionToJsonArray()
    {
      return discoveredState.proxyState.partitions.values().stream()
          .map(this::toJsonValue)
          .collect(Collectors.toList());
    }

    private Map<String, Object> toJsonValue(Partition partition)
    {
      return JsonValue.object(
          JsonValue.field("id", partition.getPartitionId()),
          JsonValue.field("primaryServers", toJsonArray(partition.getPrimaryServers())),
          JsonValue.field("secondaryServers", toJsonArray(partition.getSecondaryServers())));
    }

    private List<Map<String, Object>> toJsonArray(Set<Partition.Server> servers)
    {
      final List<Map<String, Object>> results = new ArrayList<>(servers.size());
      for (Partition.Server server : servers)
      {
        final HostPort ldapEndpoint = server.getLdapEndpointToUse();
        final ReferenceCountedLdapClient ldapClient;
        // The pool map is guarded by rwLock, so it is read under the read lock; the isOnline read
        // needs no lock because it is atomic.
        sharedLock.lock();
        try
        {
          ldapClient = requestHostPortsToConnectionPoolsRefs.get(ldapEndpoint);
        }
        finally
        {
          sharedLock.unlock();
        }
        // Servers without a request pool are left out of the report.
        if (ldapClient != null)
        {
          Collection<String> ldapEndpoints = server.getLdapEndpoints().stream()
              .map(hp -> hp.toString())
              .collect(Collectors.toList());
          results.add(JsonValue.object(
              JsonValue.field("hostPorts", ldapEndpoints),
              JsonValue.field("hostPort", ldapEndpoint.toString()),
              JsonValue.field("online", ldapClient.isOnline.get())));
        }
      }
      return results;
    }
  }
}
