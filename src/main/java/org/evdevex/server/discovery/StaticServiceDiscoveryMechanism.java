/*
 * Builds a topology from servers listed in the configuration: each primary and secondary host:port
 * string becomes a StaticServer, and all of them share one Options object built once per
 * configuration. A periodic task connects to every configured server, reads its root DSE naming
 * contexts, and builds a new map from base DN to servers. It replaces the published map only when
 * the contents differ. getPartition merges the servers mapped to the requested base DNs into one
 * partition, split by type. Configuration changes swap in a new server set and fire a
 * connection-options event only when SSL-related settings differ.
 */
package org.evdevex.server.discovery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.config.server.ConfigChangeResult;
import org.braledex.opendj.config.server.ConfigurationChangeListener;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.RootDse;
import org.braledex.opendj.server.config.server.StaticServiceDiscoveryMechanismCfg;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.CoreMessages;
import org.evdevex.server.core.ServerContext;
import com.braledex.opendj.util.HostPort;

/**
 * Discovery mechanism that contacts pre-configured servers to get information about the
 * topology. Servers are given a type, primary or secondary, and are grouped by the naming
 * contexts they serve.
 */
public class StaticServiceDiscoveryMechanism extends
PeriodicServiceDiscoveryMechanism<StaticServiceDiscoveryMechanismCfg> implements
ConfigurationChangeListener<StaticServiceDiscoveryMechanismCfg> {

  /**
   * The type only decides whether a server lands in the primary or the secondary set of a
   * Partition.
   */
  private enum ServerType {
    PRIMARY_SERVER, SECONDARY_SERVER
  }

  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  /** Set of servers which were read from the configuration. */
  @VisibleForTesting
  volatile Set<StaticServer> configuredStaticServers;

  /**
   * Map associating a base DN with the set of servers for which it is a naming context.
   */
  @VisibleForTesting
  volatile Map<Dn, Set<StaticServer>> baseDnsToServers = new LinkedHashMap<>();

  /**
   * A static server contains a server from the configuration and its type.
   */
  @VisibleForTesting
  final class StaticServer {

    /**
     * Wraps exactly one endpoint, built from a singleton host:port, together with the shared
     * connection options.
     */
    private Partition.Server server;
    private ServerType type;

    StaticServer(ServerType type, HostPort hostPort, Options options) {
      this.server = new Partition.Server(Collections.singleton(hostPort), options);
      this.type = type;
    }

    /**
     * Leaving type out keeps hashCode consistent with equals, because equal StaticServers always
     * have equal servers. A host listed as both primary and secondary gives two distinct elements
     * that hash alike.
     */
    @Override
    public int hashCode() {
      // Only the server belongs to the hash code.
      return server.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      } else if (!(o instanceof StaticServer)) {
        return false;
      }

      StaticServer other = (StaticServer) o;
      // Comparing type keeps a primary and a secondary entry for the same host as separate set
      // members.
      return other.server.equals(server) && other.type == type;
    }

    Partition.Server getServer() {
      return server;
    }

    boolean isPrimary() {
      return type == ServerType.PRIMARY_SERVER;
    }
  }

  @Override
  public void initializeMechanism(StaticServiceDiscoveryMechanismCfg cfg, ServerContext serverContext) {
    // A second call returns here, so the first configuration and server context stay in effect.
    if (configuredStaticServers != null) {
      // Already initialized.
      return;
    }

    // The config is kept for later calls: the discovery interval, change comparisons and listener
    // removal in postFinalizeMechanism.
    this.config = cfg;
    this.serverContext = serverContext;

    // Compute SSl context only once when initializing mechanism.
    Options options = createOptionsForSslContext(cfg, serverContext);

    // Duplicates collapse according to StaticServer.equals. The same string listed twice as
    // primary yields one entry, but listed once as primary and once as secondary it yields two.
    configuredStaticServers = new HashSet<>();
    configuredStaticServers.addAll(createServers(ServerType.PRIMARY_SERVER, cfg.getPrimaryServer(), options));
    configuredStaticServers.addAll(createServers(ServerType.SECONDARY_SERVER, cfg.getSecondaryServer(), options));

    // Register to config changes in order to detect configuration changes.
    config.addStaticChangeListener(this);
  }

  @Override
  void postFinalizeMechanism() {
    // Remove config change listeners.
    config.removeStaticChangeListener(this);
  }

  private Set<StaticServer> createServers(ServerType type, Set<String> hostPorts, Options options) {
    final Set<StaticServer> newServers = new HashSet<>();
    for (final String hostPort : hostPorts) {
      newServers.add(new StaticServer(type, HostPort.valueOf(hostPort), options));
    }
    return newServers;
  }

  @Override
  Callable<Boolean> getScheduledTask() {
    // The task returns true only when the freshly discovered base DN map differs from the
    // published one. Map equality compares keys and server sets, not insertion order.
    return new Callable<Boolean>() {

      @Override
      public Boolean call() throws Exception {
        // configuredStaticServers is read once per run, so a server set installed by a concurrent
        // configuration change is only used on the next run.
        Map<Dn, Set<StaticServer>> newBaseDnsToServers = searchForAllBaseDns(configuredStaticServers);
        if (!baseDnsToServers.equals(newBaseDnsToServers)) {
          baseDnsToServers = newBaseDnsToServers;
          return true;
        }
        return false;
      }
    };
  }

  @Override
  long getDiscoveryIntervalSeconds() {
    return this.config.getDiscoveryInterval();
  }

  /**
   * A server whose search fails is logged and skipped, so its base DNs are missing from this run's
   * map. If every server fails, the map is empty.
   */
  private Map<Dn, Set<StaticServer>> searchForAllBaseDns(Set<StaticServer> servers) {
    final Map<Dn, Set<StaticServer>> baseDnServerMap = new LinkedHashMap<>();
    // Search each server for naming contexts.
    for (final StaticServer server : servers) {
      searchServerForBaseDns(server, baseDnServerMap);
    }
    return baseDnServerMap;
  }

  /**
   * Searches a server for base DNs using the less expensive operation supported by all LDAP servers
   * for that, ie, the search of the RootDSE entry.
   *
   * @param server
   *            the server to search
   * @param baseDnServerMap
   *            the map of base DNs to add the partition found through this server
   */
  private void searchServerForBaseDns(StaticServer server, Map<Dn, Set<StaticServer>> baseDnServerMap) {
    HostPort hostPort = server.getServer().getLdapEndpointToUse();
    Options options = server.getServer().getOptions();
    // Each run opens a new factory and connection per server, and try-with-resources closes both
    // even when reading the root DSE fails.
    try (ConnectionFactory factory = new LdapConnectionFactory(hostPort.getHostName(), hostPort.port(), options);
        Connection connection = factory.getConnection()) {
      addServerBaseDnsToMap(server, baseDnServerMap, connection);
    } catch (LdapException e) {
      logger.warn(CoreMessages.WARN_SERVICE_DISCOVERY_STATIC_MECHANISM_CANNOT_GATHER_NAMING_CONTEXTS,
          server.getServer(), e);
    }
  }

  @VisibleForTesting
  void addServerBaseDnsToMap(StaticServer server, Map<Dn, Set<StaticServer>> baseDnServerMap,
      Connection connection) throws LdapException {
    // Every naming context adds the server to that DN's set. For example, server A with dc=a and
    // dc=b, then server B with dc=b, gives {dc=a: [A], dc=b: [A, B]}.
    RootDse serverRootDSE = RootDse.readRootDse(connection);
    for (Dn baseDn : serverRootDSE.getNamingContexts()) {
      Set<StaticServer> servers = baseDnServerMap.get(baseDn);
      if (servers == null) {
        Set<StaticServer> newSet = new HashSet<>();
        newSet.add(server);
        baseDnServerMap.put(baseDn, newSet);
      } else {
        servers.add(server);
      }
    }
  }

  @Override
  public Partition getPartition(Collection<Dn> baseDns) {
    final Set<Partition.Server> partitionPrimaryServers = new HashSet<>();
    final Set<Partition.Server> partitionSecondaryServers = new HashSet<>();
    // An empty collection means all discovered base DNs, so every known server contributes.
    if (baseDns.isEmpty()) {
      // Process all base DNs.
      for (final Set<StaticServer> servers : baseDnsToServers.values()) {
        buildPartitionServerTypes(servers, partitionPrimaryServers, partitionSecondaryServers);
      }
    } else {
      // Process only the requested base DNs.
      for (final Dn baseDn : baseDns) {
        // Base DNs that no server reported are skipped without error, so the partition may end up
        // with no servers at all.
        final Set<StaticServer> servers = baseDnsToServers.get(baseDn);
        if (servers != null) {
          buildPartitionServerTypes(servers, partitionPrimaryServers, partitionSecondaryServers);
        }
      }
    }

    // Create a single partition with given primary and secondary servers.
    return new Partition(getName(), partitionPrimaryServers,
        partitionSecondaryServers, Collections.emptySet());
  }

  private void buildPartitionServerTypes(Set<StaticServer> servers,
      Set<Partition.Server> primaryServers, Set<Partition.Server> secondaryServers) {
    for (final StaticServer server : servers) {
      // Sorting relies only on each StaticServer's type. The same Partition.Server configured
      // under both types ends up in both sets.
      if (server.isPrimary()) {
        primaryServers.add(server.getServer());
      } else {
        secondaryServers.add(server.getServer());
      }
    }
  }

  @Override
  public boolean isConfigurationChangeAcceptable(StaticServiceDiscoveryMechanismCfg configuration,
      List<LocalizableMessage> unacceptableReasons) {
    // Every change is accepted, so isConfigurationAcceptable also always returns true.
    return true;
  }

  @Override
  public boolean isConfigurationAcceptable(StaticServiceDiscoveryMechanismCfg configuration,
          List<LocalizableMessage> unacceptableReasons, ServerContext serverContext) {
    return isConfigurationChangeAcceptable(configuration, unacceptableReasons);
  }

  @Override
  public ConfigChangeResult applyConfigurationChange(StaticServiceDiscoveryMechanismCfg configuration) {
    // The previous config is captured before it is overwritten so that its connection settings can
    // be compared afterwards.
    final StaticServiceDiscoveryMechanismCfg oldConfig = config;
    final ConfigChangeResult ccr = new ConfigChangeResult();

    // Compute SSl context only once when applying configuration.
    Options options = createOptionsForSslContext(configuration, serverContext);

    // Compute results.
    final Set<StaticServer> newServers = new HashSet<>();
    newServers.addAll(createServers(ServerType.PRIMARY_SERVER, configuration.getPrimaryServer(), options));
    newServers.addAll(createServers(ServerType.SECONDARY_SERVER, configuration.getSecondaryServer(), options));
    // Only the server set changes here; baseDnsToServers still reflects the old servers until the
    // next scheduled run rebuilds it.
    this.configuredStaticServers = newServers;
    this.config = configuration;

    // Adding or removing servers alone fires no event; only the SSL, StartTLS, trust manager, key
    // manager and certificate nickname settings do.
    if (haveConnectionOptionsChanged(oldConfig, configuration)) {
      fireConnectionOptionsChanged();
    }

    return ccr;
  }

  private static Options createOptionsForSslContext(StaticServiceDiscoveryMechanismCfg config,
      ServerContext serverContext) {
    // The config's name serves as the friendly name in the log messages emitted when key managers
    // or the SSL context cannot be set up.
    return SslUtils.createOptionsForSslContext(config.getTrustManagerProviderDn(), config.getKeyManagerProviderDn(),
        config.name(), config.getSslCertNickname(), serverContext, connectionSecurity(config));
  }

  private static ConnectionSecurity connectionSecurity(StaticServiceDiscoveryMechanismCfg config) {
    return ConnectionSecurity.connectionSecurity(config.isUseSsl(), config.isUseStartTls());
  }

  private static boolean haveConnectionOptionsChanged(StaticServiceDiscoveryMechanismCfg oldCfg,
      StaticServiceDiscoveryMechanismCfg newCfg) {
    // The nickname sets are compared by content through Objects.equals, so a reordered but
    // identical set of aliases counts as unchanged.
    return oldCfg.isUseSsl() != newCfg.isUseSsl()
        || oldCfg.isUseStartTls() != newCfg.isUseStartTls()
        || !Objects.equals(oldCfg.getTrustManagerProviderDn(), newCfg.getTrustManagerProviderDn())
        || !Objects.equals(oldCfg.getKeyManagerProviderDn(), newCfg.getKeyManagerProviderDn())
        || !Objects.equals(oldCfg.getSslCertNickname(), newCfg.getSslCertNickname());
  }
}
