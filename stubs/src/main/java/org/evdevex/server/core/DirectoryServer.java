/*
 * Stand-in for the directory server (org.evdevex.server.core), the host program that is not in this
 * project. Offline, InitializationBuilder reads an instance's config/config.ldif and returns the
 * ServerContext the tools work with. Online (main, which bin/start-ds runs in the background), the
 * server initializes the same way, opens the enabled backends beside those of the root DSE,
 * cn=config and cn=monitor, registers the core monitor providers, enforces the global access
 * control policies, listens on loopback on the administration connector (LDAPS) and the enabled
 * LDAP connection handlers, and writes logs/server.pid; it stops when the process is killed.
 * The core monitor providers include one disk space monitor for each file system of the instance
 * and its backends; the enabled file-based access and error log publishers write their files.
 * The server holds the shared lock of each local backend it opens, until it stops.
 */
package org.evdevex.server.core;

import org.evdevex.server.protocols.http.HttpConnectionHandler;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.braledex.opendj.cli.VersionHandler;
import com.braledex.opendj.util.StaticUtils;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.server.config.server.AdministrationConnectorCfg;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.ConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.FileBasedKeyManagerProviderCfg;
import org.braledex.opendj.server.config.server.GlobalAccessControlPolicyCfg;
import org.braledex.opendj.server.config.server.LdapConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.braledex.opendj.server.core.ProductInformation;
import org.braledex.opendj.setup.model.Installation;
import org.evdevex.server.api.Backend;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.authorization.policy.PolicyBasedAccessControlHandler;
import org.evdevex.server.backends.LDIFBackend;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.monitors.HealthChecker;
import org.evdevex.server.monitors.HealthStatusMonitorProvider;
import org.evdevex.server.monitors.JvmMonitorProvider;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.backup.FileSystemBackupStorageProvider;
import org.evdevex.server.config.ConfigurationEntries;
import org.evdevex.server.crypto.CryptoManager;
import org.evdevex.server.types.DirectoryEnvironmentConfig;
import org.evdevex.server.types.InitializationException;

/** The directory server. */
public final class DirectoryServer {
    private static final DirectoryServer INSTANCE = new DirectoryServer();
    private volatile ServerContext serverContext;

    private DirectoryServer() {
    }

    public static DirectoryServer getInstance() {
        return INSTANCE;
    }

    private final List<LdapConnectionHandler> connectionHandlers = new CopyOnWriteArrayList<>();
    private final List<ReplicationService> replicationServices = new CopyOnWriteArrayList<>();
    private volatile HttpConnectionHandler httpConnectionHandler;

    /**
     * Starts the server of the instance whose configuration file is given with --configFile (or -f),
     * by default that of the installation; --timeout is the start-ds launcher's.
     */
    public static void main(String[] args) {
        Path configFile = Installation.instanceConfigFilePath();
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--configFile") || args[i].equals("-f")) {
                configFile = Paths.get(args[i + 1]);
            }
        }
        try {
            ServerContext context = INSTANCE.startServer(
                    new InitializationBuilder(configFile).requireErrorAndDebugLogPublisher(System.out, System.err));
            Runtime.getRuntime().addShutdownHook(new Thread(INSTANCE::stopServer));
            Path pidFile = context.getInstanceRoot().resolve("logs").resolve("server.pid");
            Files.writeString(pidFile, ProcessHandle.current().pid() + System.lineSeparator());
        } catch (InitializationException | IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Starts the server that the builder initializes; returns once it listens.
     *
     * @throws InitializationException if the configuration, a backend or a port cannot be used
     */
    public ServerContext startServer(InitializationBuilder builder) throws InitializationException {
        ServerContext context = builder.initialize();
        Path configFile = builder.configFile;
        try {
            Files.createDirectories(context.getInstanceRoot().resolve("logs"));
            context.logPublishers = new FileLogPublishers(context);
            RootCfg root = context.getRootConfig();
            BackendConfigManager backends = context.getBackendConfigManager();
            backends.registerBackend(new RootDseBackend(backends, ProductInformation.productInformation().versionFull()));
            backends.registerBackend(new MonitorBackend(context, ProductInformation.productInformation().versionFull(),
                    () -> connectionHandlers.stream().mapToLong(LdapConnectionHandler::getConnectionCount).sum()));
            LDIFBackend<BackendCfg> config = new LDIFBackend<>() {
                @Override
                public boolean isPublicBackend() {
                    return false;
                }
            };
            config.setBackendID("config");
            config.configure(context, configFile.toAbsolutePath(), Set.of(ConfigConstants.DN_CONFIG_ROOT));
            config.openBackend();
            backends.registerBackend(config);
            for (String backendId : root.listBackends()) {
                openBackend(context, root.getBackend(backendId));
            }
            context.registerMonitorProvider(new JvmMonitorProvider());
            context.registerMonitorProvider(new HealthStatusMonitorProvider(HealthChecker.newHealthChecker()));
            DiskSpaceMonitor.registerDiskSpaceMonitors(context);
            context.replicationService = ReplicationService.start(context, backends);
            replicationServices.add(context.replicationService);
            List<GlobalAccessControlPolicyCfg> policies = new ArrayList<>();
            for (String name : root.listGlobalAccessControlPolicies()) {
                policies.add(root.getGlobalAccessControlPolicy(name));
            }
            PolicyBasedAccessControlHandler.configure(policies, Schema.getDefaultSchema());

            AdministrationConnectorCfg admin = root.getAdministrationConnector();
            startConnectionHandler(new LdapConnectionHandler(context, Dn.valueOf("cn=Administration Connector,cn=config"),
                    ConfigConstants.DN_MONITOR_ROOT.child("cn", "Administration Connector"), admin.getListenPort(), true,
                    sslContext(context, admin.getKeyManagerProvider()), null));
            for (String name : root.listConnectionHandlers()) {
                ConnectionHandlerCfg handler = root.getConnectionHandler(name);
                if (handler.isEnabled() && handler instanceof LdapConnectionHandlerCfg) {
                    LdapConnectionHandlerCfg ldap = (LdapConnectionHandlerCfg) handler;
                    startConnectionHandler(new LdapConnectionHandler(context, ldap.dn(),
                            ConfigConstants.DN_MONITOR_ROOT.child("cn", "connection handlers").child("cn", name),
                            ldap.getListenPort(), false,
                            ldap.isUseSsl() ? sslContext(context, ldap.getKeyManagerProvider()) : null,
                            ldap.isAllowStartTls() ? sslContext(context, ldap.getKeyManagerProvider()) : null));
                }
            }
            httpConnectionHandler = HttpConnectionHandler.start(context);
            ServerLoggers.CORE.note(LocalizableMessage.raw("The server has started; it listens on %s",
                    getListenPorts().stream().map(String::valueOf).collect(Collectors.joining(", "))));
            return context;
        } catch (ConfigException | IOException | GeneralSecurityException | ReflectiveOperationException
                | InitializationException | IllegalArgumentException e) {
            stopServer();
            throw new InitializationException(LocalizableMessage.raw("The server cannot start: %s",
                    StaticUtils.getExceptionMessage(e)), e);
        }
    }

    /** Stops listening, removes logs/server.pid, closes the backends and the log files. */
    public void stopServer() {
        connectionHandlers.forEach(LdapConnectionHandler::stop);
        connectionHandlers.clear();
        replicationServices.forEach(ReplicationService::stop);
        replicationServices.clear();
        if (httpConnectionHandler != null) {
            httpConnectionHandler.stop();
            httpConnectionHandler = null;
        }
        PolicyBasedAccessControlHandler.disable();
        ServerContext context = serverContext;
        if (context != null) {
            try {
                Files.deleteIfExists(context.getInstanceRoot().resolve("logs").resolve("server.pid"));
            } catch (IOException e) {
                // The file is left behind; the process it names no longer runs.
            }
            context.getBackendConfigManager().shutdownBackends();
            if (context.logPublishers != null) {
                context.logPublishers.close();
            }
        }
    }

    /** Returns the ports the started server listens on: the administration connector's first, the HTTP port last. */
    public List<Integer> getListenPorts() {
        List<Integer> ports = connectionHandlers.stream().map(LdapConnectionHandler::getListenPort).collect(Collectors.toList());
        if (httpConnectionHandler != null) {
            ports.add(httpConnectionHandler.getListenPort());
        }
        return ports;
    }

    /** Returns the installation's directory. */
    public Path getInstallRoot() {
        return Installation.installPath();
    }

    private void startConnectionHandler(LdapConnectionHandler handler) throws IOException {
        handler.start();
        connectionHandlers.add(handler);
        serverContext.registerMonitorProvider(handler);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void openBackend(ServerContext context, BackendCfg cfg)
            throws ConfigException, InitializationException, ReflectiveOperationException, LdapException {
        if (!cfg.isEnabled()) {
            return;
        }
        Backend backend = (Backend) Class.forName(cfg.getJavaClass()).getDeclaredConstructor().newInstance();
        backend.setBackendID(cfg.getBackendId());
        List<LocalizableMessage> reasons = new ArrayList<>();
        if (!backend.isConfigurationAcceptable(cfg, reasons, context)) {
            throw new ConfigException(LocalizableMessage.raw("The backend %s cannot be used: %s", cfg.getBackendId(), reasons));
        }
        backend.configureBackend(cfg, context);
        if (backend instanceof LocalBackend) {
            LockFileManager.acquire(cfg.getBackendId(), true, LockFileManager.SERVER_LOCK_ERROR);
        }
        backend.openBackend();
        context.getBackendConfigManager().registerBackend(backend);
        backend.registerBackendMonitor();
    }

    /** Returns the TLS context of the key store of the key manager provider, given by name or by the name of its entry. */
    private static SSLContext sslContext(ServerContext context, String keyManagerProvider)
            throws ConfigException, IOException, GeneralSecurityException {
        String name = keyManagerProvider.contains("=")
                ? Dn.valueOf(keyManagerProvider).rdn().getFirstAva().getAttributeValue().toString() : keyManagerProvider;
        FileBasedKeyManagerProviderCfg cfg = (FileBasedKeyManagerProviderCfg) context.getRootConfig()
                .getKeyManagerProvider(name);
        Path file = context.getInstanceRoot().resolve(cfg.getKeyStoreFile());
        String pin = cfg.getKeyStorePin() != null ? cfg.getKeyStorePin()
                : Files.readString(file.resolveSibling(file.getFileName() + ".pin")).strip();
        KeyStore keyStore = KeyStore.getInstance(cfg.getKeyStoreType() != null ? cfg.getKeyStoreType() : "PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, pin.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, pin.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }

    /** Returns the context of the last initialization, or null before any. */
    public ServerContext getServerContext() {
        return serverContext;
    }

    /** Returns the environment of the server: the instance of this installation. */
    public DirectoryEnvironmentConfig getEnvironmentConfig() {
        return new DirectoryEnvironmentConfig(Installation.instancePath());
    }

    /** Prints the product's name and version, for the tools' --version. */
    public static final class DirectoryServerVersionHandler implements VersionHandler {
        @Override
        public void printVersion(PrintStream out) {
            out.println(ProductInformation.productInformation().versionFull());
        }
    }

    /** Initializes the server offline from a configuration file, with the services asked for. */
    public static final class InitializationBuilder {
        private final Path configFile;
        private PrintStream out;
        private PrintStream err;

        public InitializationBuilder(String configFile) {
            this(Paths.get(configFile));
        }

        public InitializationBuilder(Path configFile) {
            this.configFile = configFile;
        }

        /** The crypto manager is always created: the configuration holds nothing it needs. */
        public InitializationBuilder requireStatelessCryptoServices() {
            return this;
        }

        /** A tool's server needs nothing beyond what {@link #initialize} builds. */
        public InitializationBuilder requireStubsForTools() {
            return this;
        }

        /** The configuration of this stand-in holds no user plug-in to load. */
        public InitializationBuilder requireUserPlugins(PluginType... pluginTypes) {
            return this;
        }

        /** Prints the server's log messages, in place of any other log handler: notes to out, warnings and errors to err. */
        public InitializationBuilder requireErrorAndDebugLogPublisher(PrintStream out, PrintStream err) {
            this.out = out;
            this.err = err;
            return this;
        }

        /**
         * Reads the configuration and builds the server context; its backup storage provider serves
         * the "file" scheme.
         *
         * @throws InitializationException if the configuration cannot be read
         */
        public ServerContext initialize() throws InitializationException {
            if (out != null) {
                publishLogs();
            }
            try {
                Path file = configFile.toAbsolutePath();
                RootCfg root = new ConfigurationEntries(file).getRootConfig();
                ServerContext context = new ServerContext(file.getParent().getParent(), root, new CryptoManager(root),
                        Map.of("file", new FileSystemBackupStorageProvider()));
                INSTANCE.serverContext = context;
                return context;
            } catch (IOException | ConfigException e) {
                throw new InitializationException(LocalizableMessage.raw("Cannot read the configuration file %s: %s",
                        configFile, StaticUtils.getExceptionMessage(e)), e);
            }
        }

        private void publishLogs() {
            Logger root = Logger.getLogger("");
            for (Handler handler : root.getHandlers()) {
                root.removeHandler(handler);
            }
            root.setLevel(Level.INFO);
            root.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    (record.getLevel().intValue() >= Level.WARNING.intValue() ? err : out).println(record.getMessage());
                }

                @Override
                public void flush() {
                    out.flush();
                    err.flush();
                }

                @Override
                public void close() {
                }
            });
        }
    }
}
