/*
 * Stand-in for the directory server's context (org.evdevex.server.core), a part of the host that is
 * not in this project: what an initialized server, or a tool that initialized it offline, offers its
 * components: the configuration, the crypto manager, backup storage, the backends, and the monitor
 * providers with the registry their meters live in.
 */
package org.evdevex.server.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.server.config.server.ExactMatchIdentityMapperCfg;
import org.evdevex.server.api.IdentityMapper;
import org.evdevex.server.extensions.ExactMatchIdentityMapper;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.TrustManager;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.opendj.server.config.server.BlindTrustManagerProviderCfg;
import org.braledex.opendj.server.config.server.FileBasedKeyManagerProviderCfg;
import org.braledex.opendj.server.config.server.FileBasedTrustManagerProviderCfg;
import org.braledex.opendj.server.config.server.KeyManagerProviderCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.braledex.opendj.server.config.server.TrustManagerProviderCfg;
import org.evdevex.server.api.KeyManagerProvider;
import org.evdevex.server.api.TrustManagerProvider;
import java.util.concurrent.ConcurrentSkipListMap;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.SimpleMeterRegistry;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.server.RootCfg;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.backup.BackupStorageProvider;
import org.evdevex.server.crypto.CryptoManager;
import org.evdevex.server.extensions.FileBasedKeyManagerProvider;
import org.evdevex.server.replication.common.ReplicaId;
import org.evdevex.server.replication.common.Topology;
import org.evdevex.server.types.DirectoryEnvironmentConfig;
import org.evdevex.server.types.ProcessId;

/** The services of an initialized server. */
public final class ServerContext {
    private final Path instanceRoot;
    private final RootCfg rootConfig;
    private final CryptoManager cryptoManager;
    private final Map<String, BackupStorageProvider> backupStorageProviders;
    private final ServiceDiscoveryMechanismConfigManager serviceDiscoveryMechanismConfigManager =
            new ServiceDiscoveryMechanismConfigManager(this);
    private ScheduledExecutorService cronExecutorService;
    private InternalConnection rootConnection;
    private final BackendConfigManager backendConfigManager = new BackendConfigManager();
    private final MeterRegistry meterRegistry = new SimpleMeterRegistry();
    private final Map<Dn, MonitorProvider> monitorProviders = new ConcurrentSkipListMap<>();
    private final ProcessId localProcessId = ProcessId.newProcessId();
    private Topology topology;
    /** The replication service of the running server; null offline. */
    ReplicationService replicationService;
    /** The log files of the running server; null offline. */
    FileLogPublishers logPublishers;

    ServerContext(Path instanceRoot, RootCfg rootConfig, CryptoManager cryptoManager,
            Map<String, BackupStorageProvider> backupStorageProviders) {
        this.instanceRoot = instanceRoot;
        this.rootConfig = rootConfig;
        this.cryptoManager = cryptoManager;
        this.backupStorageProviders = backupStorageProviders;
    }

    /** Returns the instance's directory, against which relative paths of the configuration resolve. */
    public Path getInstanceRoot() {
        return instanceRoot;
    }

    public RootCfg getRootConfig() {
        return rootConfig;
    }

    public CryptoManager getCryptoManager() {
        return cryptoManager;
    }

    /** Returns the provider of backup storage for the URI scheme, or null when there is none. */
    public BackupStorageProvider getBackupStorageProvider(String scheme) {
        return backupStorageProviders.get(scheme);
    }

    public ServiceDiscoveryMechanismConfigManager getServiceDiscoveryMechanismConfigManager() {
        return serviceDiscoveryMechanismConfigManager;
    }

    /** Returns the executor of the server's periodic tasks, on daemon threads. */
    public synchronized ScheduledExecutorService getCronExecutorService() {
        if (cronExecutorService == null) {
            cronExecutorService = Executors.newScheduledThreadPool(2, task -> {
                Thread thread = new Thread(task, "cron");
                thread.setDaemon(true);
                return thread;
            });
        }
        return cronExecutorService;
    }

    /**
     * Returns the key manager provider of the configuration entry, or null when it is not a file-based one.
     *
     * @throws LocalizedIllegalArgumentException if the configuration has no such provider
     */
    public KeyManagerProvider<?> getKeyManagerProvider(Dn dn) {
        try {
            KeyManagerProviderCfg cfg = rootConfig.getKeyManagerProvider(rdnValue(dn));
            return cfg instanceof FileBasedKeyManagerProviderCfg
                    ? new FileBasedKeyManagerProvider(instanceRoot, (FileBasedKeyManagerProviderCfg) cfg) : null;
        } catch (ConfigException e) {
            throw new LocalizedIllegalArgumentException(LocalizableMessage.raw(
                    "The key manager provider %s named in the configuration does not exist", dn), e);
        }
    }

    /**
     * Returns the trust manager provider of the configuration entry, file-based or blind, or null when it is neither.
     *
     * @throws LocalizedIllegalArgumentException if the configuration has no such provider
     */
    public TrustManagerProvider<?> getTrustManagerProvider(Dn dn) {
        try {
            TrustManagerProviderCfg cfg = rootConfig.getTrustManagerProvider(rdnValue(dn));
            if (cfg instanceof FileBasedTrustManagerProviderCfg) {
                return FileBasedKeyManagerProvider.newTrustManagerProvider(instanceRoot,
                        (FileBasedTrustManagerProviderCfg) cfg);
            } else if (cfg instanceof BlindTrustManagerProviderCfg) {
                return new TrustManagerProvider<>() {
                    @Override
                    public TrustManager[] getTrustManagers() {
                        return new TrustManager[] { TrustManagers.trustAll() };
                    }
                };
            }
        } catch (ConfigException e) {
            throw new LocalizedIllegalArgumentException(LocalizableMessage.raw(
                    "The trust manager provider %s named in the configuration does not exist", dn), e);
        }
        return null;
    }

    private static String rdnValue(Dn dn) {
        return dn.rdn().getFirstAva().getAttributeValue().toString();
    }

    public BackendConfigManager getBackendConfigManager() {
        return backendConfigManager;
    }

    /**
     * Returns the global settings of the server.
     *
     * @throws IllegalStateException if the configuration holds no global configuration
     */
    public CoreConfigManager getCoreConfigManager() {
        try {
            return new CoreConfigManager(rootConfig.getGlobalConfiguration());
        } catch (ConfigException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns whether only administrators may work with the server; this server never locks down. */
    public boolean lockdownMode() {
        return false;
    }

    /** Returns the registry of the meters of the monitor providers. */
    public MeterRegistry getMeterRegistry() {
        return meterRegistry;
    }

    /** Binds the provider's meters to the server's registry and shows its entry below cn=monitor. */
    public void registerMonitorProvider(MonitorProvider provider) {
        provider.bindTo(meterRegistry);
        monitorProviders.put(provider.getMonitorInstanceDn(), provider);
    }

    public void deregisterMonitorProvider(MonitorProvider provider) {
        monitorProviders.remove(provider.getMonitorInstanceDn());
        provider.deregister();
    }

    /** Returns the environment of this server: its instance. */
    public DirectoryEnvironmentConfig getEnvironmentConfig() {
        return new DirectoryEnvironmentConfig(instanceRoot);
    }

    /** Returns the id of this run of the server. */
    public ProcessId getLocalProcessId() {
        return localProcessId;
    }

    /**
     * Returns the replication topology this server knows, holding at first the local server alone.
     *
     * @throws IllegalStateException if the configuration holds no global configuration or administration connector
     */
    public synchronized Topology getTopology() {
        if (topology == null) {
            try {
                topology = new Topology(this, ReplicaId.fromReplicaName(rootConfig.getGlobalConfiguration().getServerId()));
            } catch (ConfigException e) {
                throw new IllegalStateException(e);
            }
        }
        return topology;
    }

    /** Returns the registered monitor providers, in the order of their entries' names. */
    public Collection<MonitorProvider> getMonitorProviders() {
        return monitorProviders.values();
    }

    /** Returns the schema of the server. */
    public Schema getSchema() {
        return Schema.getDefaultSchema();
    }

    /** Returns the connection of the server to itself, as the internal root user. */
    public synchronized InternalConnection getRootConnection() {
        if (rootConnection == null) {
            rootConnection = InternalConnection.newRootConnection(this);
        }
        return rootConnection;
    }

    /**
     * Returns the identity mappers of the configuration entries: exact match identity mappers.
     *
     * @throws IllegalArgumentException if an entry is not an exact match identity mapper
     */
    public List<IdentityMapper<?>> getIdentityMappers(Set<Dn> dns) {
        List<Dn> namingContexts = new ArrayList<>();
        getBackendConfigManager().findNamingContextChildren(Dn.emptyDn()).forEachRemaining(namingContexts::add);
        List<IdentityMapper<?>> mappers = new ArrayList<>();
        for (Dn dn : dns) {
            try {
                mappers.add(new ExactMatchIdentityMapper((ExactMatchIdentityMapperCfg) rootConfig.getIdentityMapper(
                        rdnValue(dn)), getRootConnection().asLdapClientSocket(), namingContexts));
            } catch (ConfigException | ClassCastException e) {
                throw new IllegalArgumentException("No exact match identity mapper " + dn, e);
            }
        }
        return mappers;
    }
}
