package org.braledex.opendj.setup.model;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentsBuilder;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.util.StaticUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.Expressions;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Connections;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.MemoryBackend;
import org.braledex.opendj.ldap.ModificationType;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldif.Ldif;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.security.KeyManagers;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.server.config.client.CryptoManagerCfgClient;
import org.braledex.opendj.server.config.client.ReplicationDomainCfgClient;
import org.braledex.opendj.server.config.client.ReplicationServerCfgClient;
import org.braledex.opendj.server.config.client.ReplicationSynchronizationProviderCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.meta.ReplicationDomainCfgDefn;
import org.braledex.opendj.server.config.meta.ReplicationServerCfgDefn;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.SetupMessages;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.extensions.PBKDF2PasswordStorageScheme;
import org.evdevex.server.tools.dsreplication.ADSContext;
import org.evdevex.server.tools.dsreplication.ADSContextException;
import org.evdevex.server.tools.dsreplication.ReplicationCliMain;
import org.evdevex.server.types.HostPort;
import org.evdevex.server.types.InitializationException;

/**
 * Object used to configure a new replication server in the topology, post instance installation and configuration.
 *
 * In order to setup a new replication server in a new instance or replication topology, please configure :
 * <ul>
 * <li>the new replication server with desired settings (port, truststore, etc.)</li>
 * <li>an existing replication topology to join if there is already one</li>
 * </ul>
 */
public final class ReplicationServerSetup extends Setup<ReplicationServerSetup> {
    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

    /**
     * Interface for replication topology handlers.
     *
     * Whatever the target topology, the replication server setup follows the same ordered steps:<ol>
     * <li>validate the replication server setup and topology objects used</li>
     * <li>configure the new replication server like other instance configuration objects
     *     (crypto manager, administration objects, etc.)</li>
     * <li>(start the instance)</li>
     * <li>then call the topology configuration to finalize the replication topology</li>
     * </ol>
     *
     * @see #asFirstServerInTopology
     * @see #existingTopology
     */
    public static abstract class Topology {
        /** Indicates whether this topology step needs the server to be started. */
        abstract boolean needsServerToBeStarted();

        abstract void validate(ReplicationServerSetup setup) throws SetupException;
        abstract void configure(ReplicationServerSetup setup, RootCfgClient config) throws SetupException;
        abstract void postStartActions(ReplicationServerSetup setup, SetupConsole console) throws SetupException;
    }

    /**
     * Sets up the new replication server as the first server in the topology.
     * <p>
     * This will handle the following steps:<ol>
     * <li>setup the crypto manager (for replication connections),</li>
     * <li>configure replication objects in the new replication server,</li>
     * <li>create a new server instance key,</li>
     * <li>register the server in the new replication server admin backend,</li>
     * <li>registered required ADS information in the new replication server admin backend, such as the super admin.</li>
     * </ol>
     *
     * @return the replication topology definition object
     */
    public static Topology asFirstServerInTopology() {
        return new FirstServerInTopology();
    }

    /** Handler for a first server in the replication topology. */
    static final class FirstServerInTopology extends Topology {

        /** Simple backend for the admin data backend: it gives access to the underlying LDIF backend. */
        @VisibleForTesting
        static final class AdminDataBackend implements Closeable {
            private final Path adminBackendLdif;
            private MemoryBackend memoryBackend;

            @VisibleForTesting
            AdminDataBackend(final Path adminBackendLdif) throws SetupException {
                this.adminBackendLdif = Reject.checkNotNull(adminBackendLdif);
                try (final BufferedReader configReader =
                         Files.newBufferedReader(adminBackendLdif, StandardCharsets.UTF_8)) {
                    memoryBackend = new MemoryBackend(new LdifEntryReader(configReader));
                } catch (final IOException e) {
                    throw new SetupException(SetupMessages.ERR_REPLICATION_SETUP_READING_ADMIN_BACKEND.get(
                        adminBackendLdif, e.getLocalizedMessage()), e);
                }
            }

            @Override
            public void close() throws IOException {
                try (final BufferedWriter configWriter =
                         Files.newBufferedWriter(adminBackendLdif, StandardCharsets.UTF_8,
                                 StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    Ldif.copyTo(Ldif.newEntryReader(memoryBackend.getAll()),
                                new LdifEntryWriter(configWriter));
                }
            }

            @VisibleForTesting
            Connection getConnection() {
                return Connections.newInternalConnection(memoryBackend::handleRequest);
            }
        }

        @VisibleForTesting
        static final String CN = ADSContext.ServerGroupProperty.UID.getAttributeName();

        static final String OBJECT_CLASS = "objectClass";
        static final Object[] SERVER_CONTAINER_OBJECT_CLASSES = new String[] { "top", "ds-cfg-branch" };
        static final Object[] SERVER_OBJECT_CLASSES =
            new String[] { "top", "extensibleobject", "ds-cfg-branch" };

        private ReplicationServerSetup newRs;

        private FirstServerInTopology() { }

        @Override boolean needsServerToBeStarted() {
            return false;
        }

        @Override void validate(final ReplicationServerSetup setup) {
        }

        @Override void configure(final ReplicationServerSetup newRs, final RootCfgClient config) throws SetupException {
            this.newRs = newRs;
            configureReplicationConnectionsSecurity(config);
            configureReplicationServerAndDomain(config);
            generateInstanceKey();
            configureAdminDataLdifBackend();
        }

        private void configureReplicationConnectionsSecurity(final RootCfgClient config) throws SetupException {
            try {
                final CryptoManagerCfgClient cryptoManager = config.getCryptoManager();
                cryptoManager.setSslEncryption(ValueOrExpression.newValue(newRs.secureReplicationConnections()));
                cryptoManager.commit();
            } catch (final LdapException | AdminException e) {
                throw new SetupException(
                    SetupMessages.ERR_REPLICATION_SETUP_CRYPTO_MGR_CONFIGURATION.get(e.getLocalizedMessage()), e);
            }
        }

        private void configureReplicationServerAndDomain(final RootCfgClient config) throws SetupException {
            try {
                final ReplicationSynchronizationProviderCfgClient replicationConfig =
                    SetupUtils.getReplicationConfig(config);
                configureReplicationServerEntry(replicationConfig);
                configureReplicationForAdminDataDomain(replicationConfig);
            } catch (final LdapException | AdminException e) {
                throw new SetupException(SetupMessages.ERR_REPLICATION_SETUP_NO_MULTIMASTER_SYNCHRONIZATION_CONF
                    .get(e.getLocalizedMessage()), e);
            }
        }

        private void configureReplicationServerEntry(final ReplicationSynchronizationProviderCfgClient config)
                throws SetupException {
            final ReplicationServerCfgClient rsCfg =
                config.createReplicationServer(ReplicationServerCfgDefn.getInstance(), null);
            rsCfg.setReplicationPort(ValueOrExpression.newValue(newRs.getReplicationPort()));
            rsCfg.setReplicationServer(Expressions.asSetOfValueOrExpression(getReplicationServerHostPorts()));
            rsCfg.setReplicationServerId(ValueOrExpression.newValue(generateRandomServerId()));
            try {
                rsCfg.commit();
            } catch (LdapException | AdminException e) {
                throw new SetupException(SetupMessages.ERR_REPLICATION_SETUP_REPLICATION_SERVER_CONFIGURATION
                    .get(e.getLocalizedMessage()), e);
            }
        }

        private void configureReplicationForAdminDataDomain(final ReplicationSynchronizationProviderCfgClient config)
                throws SetupException {
            try {
                final ReplicationDomainCfgClient adminDataDomain = config.createReplicationDomain(
                    ReplicationDomainCfgDefn.getInstance(), SetupConstants.ADMIN_DATA_DN.toString(), null);
                adminDataDomain.setReplicationServer(
                    Expressions.asSetOfValueOrExpression(getReplicationServerHostPorts()));
                adminDataDomain.setServerId(ValueOrExpression.newValue(generateRandomServerId()));
                adminDataDomain.setBaseDn(ValueOrExpression.newValue(SetupConstants.ADMIN_DATA_DN));
                adminDataDomain.commit();
            } catch (final LdapException | AdminException e) {
                throw new SetupException(SetupMessages.ERR_REPLICATION_SETUP_ADMIN_DATA_DOMAIN_CONFIGURATION
                    .get(e.getLocalizedMessage()), e);
            }
        }

        private Collection<String> getReplicationServerHostPorts() {
            return Collections.singleton(
                new HostPort(newRs.getFullyQualifiedHostName(), newRs.getReplicationPort()).toString());
        }

        private void generateInstanceKey() throws SetupException {
            final String configFile = newRs.getInstancePath().resolve("config").resolve("config.ldif").toString();
            try {
                new DirectoryServer.InitializationBuilder(configFile).requireCryptoServices().initialize();
            } catch (final InitializationException e) {
                throw new SetupException(
                    SetupMessages.ERR_REPLICATION_SETUP_CREATING_INSTANCE_KEY.get(e.getLocalizedMessage()), e);
            }
        }

        private void configureAdminDataLdifBackend() throws SetupException {
            final Path adminBackendLdif = newRs.getInstancePath().resolve("db").resolve("adminRoot")
                                             .resolve("admin-backend.ldif");
            try (final AdminDataBackend adminDataBackend = new AdminDataBackend(adminBackendLdif);
                    final Connection connection = adminDataBackend.getConnection()) {
                connection.modify(Requests.newModifyRequest(ADSContext.ALL_SERVER_GROUP_ADMIN_DATA_DN)
                    .addModification(ModificationType.ADD,
                        ADSContext.ServerGroupProperty.MEMBERS.getAttributeName(),
                        CN + "=" + getServerHostPort()));
                connection.add(Requests.newAddRequest(ADSContext.SERVERS_ADMIN_DATA_DN)
                    .addAttribute(OBJECT_CLASS, SERVER_CONTAINER_OBJECT_CLASSES)
                    .addAttribute(CN, "Servers"));
                registerReplicaInAdminDataServers(connection);
                createGlobalAdministrator(connection);
            } catch (LdapException e) {
                throw new SetupException(SetupMessages.ERR_REPLICATION_SETUP_UPDATING_ADMIN_BACKEND.get(
                    adminBackendLdif, e.getLocalizedMessage()), e);
            } catch (IOException e) {
                throw new SetupException(SetupMessages.ERR_REPLICATION_SETUP_WRITING_ADMIN_BACKEND.get(
                    adminBackendLdif, e.getLocalizedMessage()), e);
            }
        }

        private void registerReplicaInAdminDataServers(final Connection connection) throws LdapException {
            final String serverHp = getServerHostPort();
            final AddRequest request = Requests.newAddRequest(ADSContext.SERVERS_ADMIN_DATA_DN.child(CN, serverHp))
                .addAttribute(OBJECT_CLASS, SERVER_OBJECT_CLASSES)
                .addAttribute(CN, serverHp);
            addAttribute(request, ADSContext.ServerProperty.ADMIN_ENABLED, true);
            addAttribute(request, ADSContext.ServerProperty.ADMIN_PORT, newRs.getAdminPort());
            addAttribute(request, ADSContext.ServerProperty.STARTTLS_ENABLED, false);
            addAttribute(request, ADSContext.ServerProperty.HOST_NAME, newRs.getFullyQualifiedHostName());
            addAttribute(request, ADSContext.ServerProperty.ID, serverHp);
            addAttribute(request, ADSContext.ServerProperty.GROUPS, "all-servers");
            addAttribute(request, ADSContext.ServerProperty.INSTANCE_KEY_ID, readInstanceKeyId(connection));
            addDisabledPort(request, ADSContext.ServerProperty.LDAP_PORT, ADSContext.ServerProperty.LDAP_ENABLED);
            addDisabledPort(request, ADSContext.ServerProperty.LDAPS_PORT, ADSContext.ServerProperty.LDAPS_ENABLED);
            addDisabledPort(request, ADSContext.ServerProperty.JMX_PORT, ADSContext.ServerProperty.JMX_ENABLED);
            addDisabledPort(request, ADSContext.ServerProperty.JMXS_PORT, ADSContext.ServerProperty.JMXS_ENABLED);
            connection.add(request);
        }

        @VisibleForTesting
        static String readInstanceKeyId(final Connection connection) throws LdapException {
            return connection.searchSingleEntry(
                    Requests.newSearchRequest(ADSContext.INSTANCE_KEYS_ADMIN_DATA_DN, SearchScope.SINGLE_LEVEL))
                .getAttribute("ds-cfg-key-id").firstValueAsString();
        }

        private void addAttribute(final AddRequest request, final ADSContext.ServerProperty property,
                final Object value) {
            request.addAttribute(property.getAttributeName(), value);
        }

        private void addDisabledPort(final AddRequest request, final ADSContext.ServerProperty portNumber,
                final ADSContext.ServerProperty portEnabled) {
            request.addAttribute(portNumber.getAttributeName(), -1)
                   .addAttribute(portEnabled.getAttributeName(), false);
        }

        private void createGlobalAdministrator(final Connection connection) throws SetupException {
            try {
                final String encodedPwd =
                    PBKDF2PasswordStorageScheme.encodeOffline(StaticUtils.getBytes(newRs.getRootUserPassword()));
                connection.add(ADSContext.createGlobalAdministratorAddRequest("admin", encodedPwd)
                    .addAttribute("cn", "admin"));
            } catch (ADSContextException | LdapException e) {
                throw new SetupException(
                    SetupMessages.ERR_REPLICATION_SETUP_CREATING_ADMIN_USER.get(e.getLocalizedMessage()), e);
            }
        }

        private String getServerHostPort() {
            return new HostPort(newRs.getFullyQualifiedHostName(), newRs.getAdminPort()).toString();
        }

        private String generateRandomServerId() {
            return String.valueOf(new Random().nextInt(Short.MAX_VALUE));
        }

        @Override void postStartActions(final ReplicationServerSetup setup, final SetupConsole console) {
        }
    }

    /**
     * Sets up the new replication server in an existing replication topology.
     */
    public static ExistingTopology existingTopology() {
        return new ExistingTopology();
    }

    /**
     * Handler for an existing topology to join.
     */
    public static final class ExistingTopology extends Topology {
        private HostPort rs;
        private Security.TrustStore rsTrustStore;
        private int rsReplicationPort;
        private final Set<Dn> replicatedDomainBaseDns = new HashSet<>();

        private ExistingTopology() { }

        /**
         * Defines the host and admin port of the replication server already part of the topology.
         *
         * @param hostPortStr the host:port string
         * @return this ExistingTopology
         * @throws ArgumentException If the host port string does not represent a valid host/port.
         */
        public ExistingTopology replicationServer(final String hostPortStr) throws ArgumentException {
            rs = SetupUtils.hostPort(hostPortStr);
            return this;
        }

        /**
         * Defines the host and admin port of the replication server already part of the topology.
         *
         * @param host the server host, mandatory
         * @param adminPort the admin port, mandatory
         * @return this ExistingTopology
         * @throws ArgumentException If the host and port do not represent a valid host/port.
         */
        public ExistingTopology replicationServer(final String host, final int adminPort) throws ArgumentException {
            rs = SetupUtils.hostPort(host, adminPort);
            return this;
        }

        /**
         * Defines the truststore required to verify the replication server's certificate.
         *
         * @param trustStore the truststore
         * @return this ExistingTopology
         */
        public ExistingTopology trustStore(final Security.TrustStore trustStore) {
            rsTrustStore = Reject.checkNotNull(trustStore);
            return this;
        }

        /**
         * Defines the base DN to replicate between the new replication server and the replication topology.
         *
         * @param baseDns the string DNs of the domains to replicate
         * @return this ExistingTopology
         * @throws ArgumentException If one DN or more are empty or invalid.
         */
        public ExistingTopology replicateDomainBaseDns(final String... baseDns) throws ArgumentException {
            return replicateDomainBaseDns(SetupUtils.validateDns(baseDns, SetupMessages.ERR_SETUP_BASE_DN_EMPTY_DN,
                SetupMessages.ERR_SETUP_BASE_DN_INVALID_DN));
        }

        /**
         * Defines the base DN to replicate between the new replication server and the replication topology.
         *
         * @param baseDns the DNs of the domains to replicate
         * @return this ExistingTopology
         * @throws ArgumentException If one DN or more are empty or invalid.
         */
        public ExistingTopology replicateDomainBaseDns(final Dn... baseDns) throws ArgumentException {
            return replicateDomainBaseDns(Arrays.asList(Reject.checkNotNull(baseDns)));
        }

        /**
         * Defines the base DNs to replicate between the new replication server and the replication topology.
         *
         * @param baseDns the DNs of the domains to replicate
         * @return this ExistingTopology
         * @throws ArgumentException If one DN or more are empty or invalid.
         */
        public ExistingTopology replicateDomainBaseDns(final Collection<Dn> baseDns) throws ArgumentException {
            for (Dn baseDn : Reject.checkNotNull(baseDns)) {
                SetupUtils.validateDn(baseDn, SetupMessages.ERR_SETUP_BASE_DN_EMPTY_DN);
            }
            this.replicatedDomainBaseDns.addAll(baseDns);
            return this;
        }

        @Override boolean needsServerToBeStarted() {
            return true;
        }

        @Override void validate(final ReplicationServerSetup setup) throws SetupException {
            Reject.checkNotNull(rs, "The mandatory replication server in the topology is missing");
            Reject.checkNotNull(rsTrustStore,
                "The mandatory truststore for trusting certificate of the RS in the topology is missing");
            final Options options = Options.defaultOptions()
                .set(LdapConnectionFactory.SSL_OPTIONS, createSslOptions());
            rsReplicationPort = SetupUtils.validateReplicationServer(rs, options, setup.getRootUserPassword());
        }

        private SslOptions createSslOptions() throws SetupException {
            try {
                return SslOptions.newSslOptions(KeyManagers.useJvmDefaultKeyManager(), rsTrustStore.getTrustManager());
            } catch (final GeneralSecurityException | IOException e) {
                throw new SetupException(
                    SetupMessages.ERR_REPLICATION_SETUP_SSL_CONTEXT_GENERATION.get(e.getLocalizedMessage()), e);
            }
        }

        @Override void configure(ReplicationServerSetup setup, RootCfgClient config) {
        }

        @Override void postStartActions(final ReplicationServerSetup setup, final SetupConsole console)
                throws SetupException {
            console.handleStartTask(SetupMessages.INFO_PROGRESS_CONFIGURING_REPLICATION_TOPOLOGY.get());
            addNewServerInTopology(setup);
            console.successEndTask();
        }

        private void addNewServerInTopology(final ReplicationServerSetup setup) throws SetupException {
            final ArgumentsBuilder args = getDsReplicationConfigureArguments(setup);
            final ByteStringBuilder out = new ByteStringBuilder();
            final ByteStringBuilder err = new ByteStringBuilder();
            try (final OutputStream outStream = out.asOutputStream();
                    final OutputStream errStream = err.asOutputStream()){
                logger.info(SetupMessages.INFO_REPLICATION_SETUP_CALL_DSREPLICATION, rs);
                int rc = ReplicationCliMain.mainCLI(args.toArray(), true, outStream, errStream);
                logger.info(SetupMessages.INFO_REPLICATION_SETUP_DSREPLICATION_OUTPUT, out);
                if (!ResultCode.SUCCESS.isEqualTo(rc)) {
                    throw new SetupException(SetupMessages.ERR_REPLICATION_SETUP_DSREPLICATION_CALL.get(err));
                }
            } catch (final IOException e) {
                throw new SetupException(
                    SetupMessages.ERR_REPLICATION_SETUP_DSREPLICATION_CALL.get(e.getLocalizedMessage()), e);
            }
        }

        @VisibleForTesting
        ArgumentsBuilder getDsReplicationConfigureArguments(final ReplicationServerSetup setup) {
            final String password = setup.getRootUserPassword();
            return ArgumentsBuilder.arguments()
                    .add("configure")
                    .add("--host1", setup.getFullyQualifiedHostName())
                    .add("--port1", setup.getAdminPort())
                    .add("--bindDn1", setup.getRootUserDn())
                    .add("--bindPassword1", password)
                    .add("--replicationPort1", setup.getReplicationPort())
                    .addBooleanArgument("--secureReplication1", setup.secureReplicationConnections())
                    .add("--onlyReplicationServer1")
                    .add("--host2", rs.getHost())
                    .add("--port2", rs.getPort())
                    .add("--bindDn2", Utils.getAdministratorDN("admin"))
                    .add("--bindPassword2", password)
                    .add("--replicationPort2", rsReplicationPort)
                    .add("--onlyReplicationServer2")
                    .add("--adminUid", "admin")
                    .add("--adminPassword", password)
                    .add("--trustAll")
                    .add("--no-prompt")
                    .addMultivalued("--baseDn", replicatedDomainBaseDns);
        }
    }

    /** Creates a new replication server setup. */
    public static ReplicationServerSetup newReplicationServerSetup() {
        return new ReplicationServerSetup();
    }

    private boolean secureConnections;
    private Integer replicationPort;
    private Topology topology = new FirstServerInTopology();

    private ReplicationServerSetup() { }

    /**
     * Enables the secure connections option, by default it is set to false.
     *
     * @return this setup object
     */
    public ReplicationServerSetup secureConnections(final boolean secureConnections) {
        this.secureConnections = secureConnections;
        return getThis();
    }

    /**
     * Defines the replication topologies.
     * <p>
     * Default is to create a replication topology with no servers using {@link FirstServerInTopology}.
     *
     * @param topology the replication topology
     * @return this setup object
     * @throws ArgumentException If the topology is not compatible with the server start mode.
     */
    public ReplicationServerSetup join(final Topology topology) throws ArgumentException {
        this.topology = Reject.checkNotNull(topology, "The replication setup topology cannot be null");
        checkTopologyChoiceIsCompatibleWithStartMode();
        return this;
    }

    /**
     * Defines the replication server TCP port to be used.
     *
     * @param replicationPort the TCP port
     * @return this setup object
     * @throws ArgumentException If the replication port is the same as other ports or if is outside the valid range
     */
    public ReplicationServerSetup replicationPort(final int replicationPort) throws ArgumentException {
        this.replicationPort = validateFreePort(SetupMessages.INFO_SETUP_REPLICATION_PORT.get(),
            this.replicationPort, replicationPort);
        return getThis();
    }

    @Override
    public ReplicationServerSetup startServer(final boolean startServer) throws ArgumentException {
        super.startServer(startServer);
        checkTopologyChoiceIsCompatibleWithStartMode();
        return this;
    }

    private void checkTopologyChoiceIsCompatibleWithStartMode() throws ArgumentException {
        if (topology.needsServerToBeStarted() && !serverShouldBeStarted()) {
            throw new ArgumentException(SetupMessages.ERR_REPLICATION_SETUP_SERVER_MUST_BE_STARTED.get());
        }
    }

    @Override void validateSubCommand() throws SetupException {
        Reject.checkNotNull(replicationPort, "The mandatory replication port is missing");
        secureConnections |= productionModeEnabled();
        topology.validate(this);
    }

    @Override void configureSubCommand(final RootCfgClient config) throws SetupException {
        topology.configure(this, config);
    }

    @Override void runSubCommandPostConfigurationActions(final SetupConsole console) {
    }

    @Override void runSubCommandPostStartActions(final SetupConsole console) throws SetupException {
        topology.postStartActions(this, console);
    }

    @Override LocalizableMessageDescriptor.Arg0 getStartServerLocalizableMessage() {
        return SetupMessages.INFO_PROGRESS_STARTING_REPLICATION_SERVER;
    }

    @Override
    ReplicationServerSetup getThis() {
        return this;
    }

    private int getReplicationPort() {
        return replicationPort;
    }

    private boolean secureReplicationConnections() {
        return secureConnections;
    }
}
