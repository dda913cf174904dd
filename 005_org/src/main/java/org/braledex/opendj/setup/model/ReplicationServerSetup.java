/*
 * Builds and runs the replication-server flavour of setup. The fluent setters record the
 * replication port, the encryption choice and a Topology, and the Setup base class then drives the
 * sub-command hooks, each of which hands off to that Topology. For a first server, configure
 * writes the crypto manager, replication server and admin-data domain into the configuration,
 * creates an instance key, and edits admin-backend.ldif offline through an in-memory backend. For
 * an existing topology, validate contacts the given replication server to learn its replication
 * port. Once the server has started, postStartActions runs the dsreplication configure command
 * in-process. Both join and startServer recheck that a topology needing a running server is not
 * paired with a setup that will not start it.
 */
package org.braledex.opendj.setup.model;

import static com.braledex.opendj.cli.ArgumentsBuilder.arguments;
import static java.util.Arrays.asList;
import static org.braledex.opendj.ldap.ResultCode.SUCCESS;
import static org.braledex.opendj.ldap.SearchScope.SINGLE_LEVEL;
import static org.braledex.opendj.ldap.messages.Requests.newAddRequest;
import static org.braledex.opendj.ldap.messages.Requests.newModifyRequest;
import static org.braledex.opendj.ldap.messages.Requests.newSearchRequest;
import static org.braledex.util.Reject.checkNotNull;
import static org.evdevex.admin.ads.ADSContext.INSTANCE_KEYS_ADMIN_DATA_DN;
import static org.evdevex.admin.ads.ADSContext.SERVERS_ADMIN_DATA_DN;
import static org.evdevex.messages.SetupMessages.*;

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
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Connections;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.MemoryBackend;
import org.braledex.opendj.ldap.ModificationType;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldif.Ldif;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.security.SslContextBuilder;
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
import org.evdevex.admin.ads.ADSContext;
import org.evdevex.admin.ads.ADSContextException;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.extensions.PBKDF2PasswordStorageScheme;
import org.evdevex.server.tools.dsreplication.ReplicationCliMain;
import org.evdevex.server.types.DirectoryException;
import org.evdevex.server.types.HostPort;
import org.evdevex.server.types.InitializationException;

/** Setup tool used to configure a replication server. */
public final class ReplicationServerSetup extends Setup<ReplicationServerSetup> {

  /** The logger. */
  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  /**
   * Model only class requiring knowledge of this class since it requires knowledge of the private
   * Setup class members.
   */
  public abstract static class Topology {

    /**
     * Whether this topology can only be set up with the server started;
     * checkTopologyChoiceIsCompatibleWithStartMode rejects the setup when this is true and the
     * server will not be started.
     */
    abstract boolean needsServerToBeStarted();

    /**
     * Called from validateSubCommand once the replication port is known to be set and the
     * secure-connections flag is final; it may store state that the later hooks use.
     */
    abstract void validate(ReplicationServerSetup setup) throws SetupException;

    /**
     * Called from configureSubCommand with the root configuration of the new instance, before the
     * server is started.
     */
    abstract void configure(ReplicationServerSetup setup, RootCfgClient config) throws SetupException;

    /**
     * Called from runSubCommandPostStartActions once the server is running; the console is used to
     * report progress.
     */
    abstract void postStartActions(ReplicationServerSetup setup, SetupConsole console) throws SetupException;
  }

  /**
   * Indicates that the new replication server is the first server in a topology.
   *
   * @return the specification of the topology created
   */
  public static Topology asFirstServerInTopology() {
    // A fresh instance on each call, since configure stores the setup being configured inside the
    // instance.
    return new FirstServerInTopology();
  }

  /** This class provides the ability to configure a replication server which is the first in a new topology. */
  static final class FirstServerInTopology extends Topology {

    /** The naming attribute of the server entries. */
    @VisibleForTesting
    static final String CN = ADSContext.ServerGroupProperty.UID.getAttributeName();

    /** The objectclass for attribute. */
    static final String OBJECT_CLASS = "objectClass";

    /** The objectClass values for Servers entry. */
    static final Object[] SERVER_CONTAINER_OBJECT_CLASSES = new String[] {
      "top", "ds-cfg-branch"
    };

    /** The objectClass values for server entry. */
    static final Object[] SERVER_OBJECT_CLASSES = new String[] {
      "top", "extensibleobject", "ds-cfg-branch"
    };

    /** Gives access to the entries of the admin backend ldif file, which is written back on close. */
    @VisibleForTesting
    static final class AdminDataBackend implements Closeable {

      /**
       * File read at construction and rewritten in full by close.
       */
      private final Path adminBackendLdif;
      /**
       * Holds every entry of the LDIF in memory; changes made through getConnection reach the file
       * only when close runs.
       */
      private MemoryBackend memoryBackend;

      @VisibleForTesting
      AdminDataBackend(Path adminBackendLdif) throws SetupException {
        // Reads the whole LDIF into memory; read failures become a SetupException that names the
        // file.
        this.adminBackendLdif = Reject.checkNotNull(adminBackendLdif);
        try (BufferedReader configReader = Files.newBufferedReader(adminBackendLdif, StandardCharsets.UTF_8)) {
          this.memoryBackend = new MemoryBackend(new LdifEntryReader(configReader));
        } catch (IOException e) {
          throw new SetupException(
              ERR_REPLICATION_SETUP_READING_ADMIN_BACKEND.get(adminBackendLdif, e.getLocalizedMessage()),
              e);
        }
      }

      /**
       * Truncates the file and writes back every entry the memory backend now holds, including
       * changes made before any later request failed.
       */
      @Override
      public void close() throws IOException {
        try (BufferedWriter configWriter = Files.newBufferedWriter(adminBackendLdif, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
          Ldif.copyTo(Ldif.newEntryIteratorReader(memoryBackend.getAll().iterator()), new LdifEntryWriter(configWriter));
        }
      }

      @VisibleForTesting
      Connection getConnection() {
        // Each connection sends its requests straight to the memory backend, so no running server
        // is needed.
        return Connections.newInternalConnection(memoryBackend::handleRequest);
      }
    }

    /**
     * Setup being configured; it is set at the start of configure and read by the helper methods
     * below, so they only work after configure has assigned it.
     */
    private ReplicationServerSetup newRs;

    private FirstServerInTopology() {}

    @Override
    boolean needsServerToBeStarted() {
      // Everything is written to configuration and files offline, so a first server does not
      // require a started server.
      return false;
    }

    @Override
    void validate(ReplicationServerSetup setup) throws SetupException {
      // Nothing to do
    }

    @Override
    void configure(ReplicationServerSetup newRs, RootCfgClient config) throws SetupException {
      // The instance key step runs after the replication configuration is committed and before
      // admin-backend.ldif is loaded; configureAdminDataLdifBackend reads an instance key id from
      // that file.
      this.newRs = newRs;
      configureReplicationConnectionsSecurity(config);
      configureReplicationServerAndDomain(config);
      generateInstanceKey();
      configureAdminDataLdifBackend();
    }

    /** Enable SSL encryption on the server when the replication connection security is enabled. */
    private void configureReplicationConnectionsSecurity(RootCfgClient config) throws SetupException {
      try {
        CryptoManagerCfgClient cryptoManager = config.getCryptoManager();
        // validateSubCommand may already have forced this flag on because of production mode.
        cryptoManager.setSslEncryption(newRs.secureReplicationConnections());
        cryptoManager.commit();
      } catch (LdapException | AdminException e) {
        throw new SetupException(ERR_REPLICATION_SETUP_CRYPTO_MGR_CONFIGURATION.get(e.getLocalizedMessage()), e);
      }
    }

    private void configureReplicationServerAndDomain(RootCfgClient config) throws SetupException {
      try {
        // Failures while looking up the provider map to the no-multimaster error; the two steps
        // below wrap their own commit failures in more specific messages.
        ReplicationSynchronizationProviderCfgClient replicationConfig = SetupUtils.getReplicationConfig(config);
        configureReplicationServerEntry(replicationConfig);
        configureReplicationForAdminDataDomain(replicationConfig);
      } catch (LdapException | AdminException e) {
        throw new SetupException(
            ERR_REPLICATION_SETUP_NO_MULTIMASTER_SYNCHRONIZATION_CONF.get(e.getLocalizedMessage()), e);
      }
    }

    /**
     * Configure a replicationServer entry in the Replication synchronization provider configuration.
     */
    private void configureReplicationServerEntry(ReplicationSynchronizationProviderCfgClient config)
        throws SetupException {
      // The new replication server lists only itself as a peer and receives a random id.
      ReplicationServerCfgClient rsCfg = config.createReplicationServer((ManagedObjectDefinition) ReplicationServerCfgDefn.getInstance(), null);
      rsCfg.setReplicationPort(newRs.getReplicationPort());
      rsCfg.setReplicationServer(getReplicationServerHostPorts());
      // The id is drawn here; the admin-data domain draws its own id separately.
      rsCfg.setReplicationServerId(generateRandomServerId());

      try {
        // Nothing reaches the configuration until this commit; its failure is reported as a
        // replication server configuration error.
        rsCfg.commit();
      } catch (LdapException | AdminException e) {
        throw new SetupException(ERR_REPLICATION_SETUP_REPLICATION_SERVER_CONFIGURATION.get(e.getLocalizedMessage()),
            e);
      }
    }

    /** Replicate the admin data suffix. */
    private void configureReplicationForAdminDataDomain(ReplicationSynchronizationProviderCfgClient config)
        throws SetupException {
      try {
        // The domain is named by the admin data DN string and, like the replication server entry,
        // points only at this server's own replication host and port.
        ReplicationDomainCfgClient adminDataDomain = config.createReplicationDomain(
            (ManagedObjectDefinition) ReplicationDomainCfgDefn.getInstance(),
            SetupConstants.ADMIN_DATA_DN.toString(), null);
        adminDataDomain.setReplicationServer(getReplicationServerHostPorts());
        adminDataDomain.setServerId(generateRandomServerId());
        adminDataDomain.setBaseDn(SetupConstants.ADMIN_DATA_DN);
        adminDataDomain.commit();
      } catch (LdapException | AdminException e) {
        throw new SetupException(ERR_REPLICATION_SETUP_ADMIN_DATA_DOMAIN_CONFIGURATION.get(e.getLocalizedMessage()),
            e);
      }
    }

    private Collection<String> getReplicationServerHostPorts() {
      // One-element collection holding this server's fully qualified host name with its
      // replication port, used by both the replication server and the admin-data domain.
      return Collections.singleton(new HostPort(newRs.getFullyQualifiedHostName(), newRs.getReplicationPort()).toString());
    }

    private void generateInstanceKey() throws SetupException {
      // Initialization runs against the instance's own config/config.ldif with crypto services
      // required; failures are reported as an instance key creation error.
      String configFile = newRs.getInstancePath().resolve("config").resolve("config.ldif").toString();
      try {
        new DirectoryServer.InitializationBuilder(configFile).requireCryptoServices().initialize();
      } catch (InitializationException e) {
        throw new SetupException(ERR_REPLICATION_SETUP_CREATING_INSTANCE_KEY.get(e.getLocalizedMessage()), e);
      }
    }

    private void configureAdminDataLdifBackend() throws SetupException {
      // Edited offline: the file is loaded into memory, changed through an internal connection,
      // and written back when the try block closes its resources, the connection first and then
      // the backend.
      Path adminBackendLdif = newRs.getInstancePath().resolve("config").resolve("admin-backend.ldif");
      try (AdminDataBackend adminDataBackend = new AdminDataBackend(adminBackendLdif);
           Connection connection = adminDataBackend.getConnection()) {
        // Add the current server to the all-servers group
        connection.modify(newModifyRequest(ADSContext.ALL_SERVER_GROUP_ADMIN_DATA_DN)
            .addModification(ModificationType.ADD, ADSContext.ServerGroupProperty.MEMBERS.getAttributeName(),
                CN + "=" + getServerHostPort()));

        // Add the 'Servers' node
        connection.add(newAddRequest(SERVERS_ADMIN_DATA_DN)
            .addAttribute(OBJECT_CLASS, SERVER_CONTAINER_OBJECT_CLASSES)
            .addAttribute(CN, "Servers"));
        // The server entry added next is a child of the Servers container added just above, and
        // the global administrator follows it.
        registerReplicaInAdminDataServers(connection);
        createGlobalAdministrator(connection);
      } catch (LdapException e) {
        // Request failures from the connection; by the time this runs the backend has already been
        // closed and written back.
        throw new SetupException(
            ERR_REPLICATION_SETUP_UPDATING_ADMIN_BACKEND.get(adminBackendLdif, e.getLocalizedMessage()), e);
      } catch (IOException e) {
        // Read failures are already wrapped by the constructor, so this covers the write-back done
        // on close.
        throw new SetupException(
            ERR_REPLICATION_SETUP_WRITING_ADMIN_BACKEND.get(adminBackendLdif, e.getLocalizedMessage()), e);
      }
    }

    /** Make sure the admin data contains a reference to a server entry for the newly created replica. */
    private void registerReplicaInAdminDataServers(Connection connection) throws LdapException {
      // The same host and admin-port string names the entry, fills its id, and is the member added
      // to the all-servers group, so these three stay consistent.
      final String serverId = getServerHostPort();
      final AddRequest request = newAddRequest(SERVERS_ADMIN_DATA_DN.child(CN, serverId))
          .addAttribute(OBJECT_CLASS, SERVER_OBJECT_CLASSES)
          .addAttribute(CN, serverId);

      // The admin connector is recorded as enabled on the admin port, without StartTLS.
      addAttribute(request, ADSContext.ServerProperty.ADMIN_ENABLED, true);
      addAttribute(request, ADSContext.ServerProperty.ADMIN_PORT, newRs.getAdminPort());
      addAttribute(request, ADSContext.ServerProperty.STARTTLS_ENABLED, false);

      addAttribute(request, ADSContext.ServerProperty.HOST_NAME, newRs.getFullyQualifiedHostName());
      addAttribute(request, ADSContext.ServerProperty.ID, serverId);
      addAttribute(request, ADSContext.ServerProperty.GROUPS, "all-servers");
      // Requires an instance key entry to be present in the loaded admin backend.
      addAttribute(request, ADSContext.ServerProperty.INSTANCE_KEY_ID, readInstanceKeyId(connection));

      // Add disabled LDAP, LDAPS, JMX and JMXS ports
      addDisabledPort(request, ADSContext.ServerProperty.LDAP_PORT, ADSContext.ServerProperty.LDAP_ENABLED);
      addDisabledPort(request, ADSContext.ServerProperty.LDAPS_PORT, ADSContext.ServerProperty.LDAPS_ENABLED);
      addDisabledPort(request, ADSContext.ServerProperty.JMX_PORT, ADSContext.ServerProperty.JMX_ENABLED);
      addDisabledPort(request, ADSContext.ServerProperty.JMXS_PORT, ADSContext.ServerProperty.JMXS_ENABLED);
      // Sent as a single add request, so the entry is created with all its attributes at once.
      connection.add(request);
    }

    @VisibleForTesting
    static String readInstanceKeyId(Connection connection) throws LdapException {
      // Searches one level under the instance keys DN for a single entry and returns the first
      // ds-cfg-key-id value as a string; it is static so tests can use any connection.
      return connection.searchSingleEntry(newSearchRequest(INSTANCE_KEYS_ADMIN_DATA_DN, SINGLE_LEVEL))
              .getAttribute("ds-cfg-key-id").firstValueAsString();
    }

    private void addAttribute(AddRequest request, ADSContext.ServerProperty property, Object value) {
      // Uses the property's attribute name and leaves the value's type to addAttribute.
      request.addAttribute(property.getAttributeName(), value);
    }

    private void addDisabledPort(final AddRequest request, ADSContext.ServerProperty portNumber,
        ADSContext.ServerProperty portEnabled) {
      // Records the port as -1 with its enabled flag false; this is the form used for each LDAP,
      // LDAPS, JMX and JMXS listener that this server does not expose.
      request.addAttribute(portNumber.getAttributeName(), -1)
             .addAttribute(portEnabled.getAttributeName(), false);
    }

    private void createGlobalAdministrator(Connection connection) throws SetupException {
      try {
        // The root user's password is hashed offline with PBKDF2 for the global administrator with
        // uid admin. ExistingTopology later binds as that administrator, with the same password,
        // when another server joins.
        String encodedPwd = PBKDF2PasswordStorageScheme.encodeOffline(StaticUtils.getBytes(newRs.getRootUserPassword()));
        connection.add(
            ADSContext.createGlobalAdministratorAddRequest("admin", encodedPwd)
                .addAttribute("cn", "admin"));
      } catch (ADSContextException | DirectoryException | LdapException e) {
        throw new SetupException(ERR_REPLICATION_SETUP_CREATING_ADMIN_USER.get(e.getLocalizedMessage()), e);
      }
    }

    private String getServerHostPort() {
      // Uses the host name with the admin port, not the replication port; this string identifies
      // the server in admin data.
      return new HostPort(newRs.getFullyQualifiedHostName(), newRs.getAdminPort()).toString();
    }

    private int generateRandomServerId() {
      // Returns 0 to 32766 inclusive, using a new Random on each call.
      return new Random().nextInt(32767);
    }

    /**
     * A first server has no work left once it has started.
     */
    @Override
    void postStartActions(ReplicationServerSetup setup, SetupConsole console) {
      // Nothing to do
    }
  }

  /**
   * Indicates that the new replication server is not the first server in a topology and it joins an existing one.
   *
   * @return the specification of the topology
   */
  public static ExistingTopology existingTopology() throws ArgumentException {
    // Returns an empty builder; validate later rejects it unless both a replication server and a
    // trust store were set.
    return new ExistingTopology();
  }

  /** Part of the Model only specific to topologies joining an existing cluster. */
  public static final class ExistingTopology extends Topology {
    /**
     * Admin host and port of a server already in the topology, set by either replicationServer
     * overload.
     */
    private HostPort rs;
    private Security.TrustStore rsTrustStore;
    /**
     * Filled in by validate from the remote server's answer, then passed to dsreplication as
     * --replicationPort2.
     */
    private int rsReplicationPort;
    /**
     * A set, so a base DN given in several calls is kept once.
     */
    private final Set<Dn> replicatedDomainBaseDns = new HashSet<>();

    private ExistingTopology() {}

    public ExistingTopology replicationServer(final String hostPortStr) throws ArgumentException {
      // Parses the string into a host and port; invalid input raises ArgumentException.
      this.rs = SetupUtils.hostPort(hostPortStr);
      return this;
    }

    public ExistingTopology replicationServer(final String host, final int adminPort) throws ArgumentException {
      this.rs = SetupUtils.hostPort(host, adminPort);
      return this;
    }

    public ExistingTopology trustStore(final Security.TrustStore trustStore) {
      // Used only to build the SSL context for contacting rs.
      this.rsTrustStore = Reject.checkNotNull(trustStore);
      return this;
    }

    public final ExistingTopology replicateDomainBaseDns(String... baseDns) throws ArgumentException {
      // The string form is checked for empty and malformed DNs before the Dn overloads run.
      return replicateDomainBaseDns(
          SetupUtils.validateDns(baseDns, ERR_SETUP_BASE_DN_EMPTY_DN, ERR_SETUP_BASE_DN_INVALID_DN));
    }

    public final ExistingTopology replicateDomainBaseDns(Dn... baseDns) throws ArgumentException {
      // A null array is rejected; each Dn is then checked in the Collection overload.
      return replicateDomainBaseDns(asList(checkNotNull(baseDns)));
    }

    public final ExistingTopology replicateDomainBaseDns(Collection<Dn> baseDns) throws ArgumentException {
      for (Dn baseDn : checkNotNull(baseDns)) {
        // Rejects an empty DN; all DNs are checked before any is added, so a bad entry leaves the
        // set unchanged.
        SetupUtils.validateDn(baseDn, ERR_SETUP_BASE_DN_EMPTY_DN);
      }
      this.replicatedDomainBaseDns.addAll(baseDns);
      return this;
    }

    @Override
    boolean needsServerToBeStarted() {
      // dsreplication runs against the live server, so join and startServer refuse this topology
      // when the server will not be started.
      return true;
    }

    @Override
    void validate(ReplicationServerSetup setup) throws SetupException {
      // Both checks run first, so the connection attempt below has an address and a trust manager.
      checkNotNull(rs, "The mandatory replication server in the topology is missing");
      checkNotNull(rsTrustStore, "The mandatory truststore for trusting certificate of the RS in the topology is missing");
      final Options options = Options.defaultOptions()
          .set(LdapConnectionFactory.SSL_OPTIONS, SslOptions.newSslOptions(createSslContext()));
      // Connects to rs over SSL with the root password and keeps the replication port it reports;
      // this must happen before postStartActions, which passes that port to dsreplication.
      this.rsReplicationPort = SetupUtils.validateReplicationServer(rs, options, setup.getRootUserPassword());
    }

    private SSLContext createSslContext() throws SetupException {
      try {
        // Only a trust manager is supplied to the builder.
        return new SslContextBuilder().trustManager(rsTrustStore.getTrustManager()).build();
      } catch (GeneralSecurityException e) {
        throw new SetupException(ERR_REPLICATION_SETUP_SSL_CONTEXT_GENERATION.get(e.getLocalizedMessage()), e);
      }
    }

    @Override
    void configure(ReplicationServerSetup setup, RootCfgClient config) throws SetupException {
      /*
       * This is a noop here because the needed configuration is done by the dsreplication tool
       * in postStartActions, once the server is started.
       */
    }

    @Override
    void postStartActions(ReplicationServerSetup setup, SetupConsole console) throws SetupException {
      // Reports the step on the console; successEndTask runs only if addNewServerInTopology
      // returns normally.
      console.handleStartTask(INFO_PROGRESS_CONFIGURING_REPLICATION_TOPOLOGY.get());
      addNewServerInTopology(setup);
      console.successEndTask();
    }

    /** Configure replication between a currently installed replication server and a new server. */
    private void addNewServerInTopology(ReplicationServerSetup setup) throws SetupException {
      // Output and errors go to in-memory buffers rather than the console: stdout is logged and
      // stderr becomes the failure message.
      final ArgumentsBuilder args = getDsReplicationConfigureArguments(setup);
      final ByteStringBuilder out = new ByteStringBuilder();
      final ByteStringBuilder err = new ByteStringBuilder();

      try (final OutputStream outStream = out.asOutputStream();
          final OutputStream errStream = err.asOutputStream()) {
        logger.info(INFO_REPLICATION_SETUP_CALL_DSREPLICATION, rs);
        // Runs dsreplication in the same JVM; its return code is compared with the LDAP SUCCESS
        // result code, and any other value aborts setup.
        final int rc = ReplicationCliMain.mainCLI(args.toArray(), true, outStream, errStream);
        logger.info(INFO_REPLICATION_SETUP_DSREPLICATION_OUTPUT, out);

        if (!SUCCESS.isEqualTo(rc)) {
          throw new SetupException(ERR_REPLICATION_SETUP_DSREPLICATION_CALL.get(err.toString()));
        }
      } catch (IOException e) {
        // An IOException here comes from closing the buffer streams.
        throw new SetupException(ERR_REPLICATION_SETUP_DSREPLICATION_CALL.get(e.getLocalizedMessage()), e);
      }
    }

    /** Generates the CLI arguments of the dsreplication tool. */
    @VisibleForTesting
    ArgumentsBuilder getDsReplicationConfigureArguments(ReplicationServerSetup setup) {
      // One password serves the local root user, the remote global administrator and the admin
      // uid, matching the administrator a first server creates from its root password.
      String password = setup.getRootUserPassword();
      // Server 1 is the local replication-only server and server 2 is the one the user gave.
      // --trustAll and --no-prompt keep the call non-interactive, and each replicated base DN
      // becomes a --baseDn value.
      return arguments()
             // the new server being set up
            .add("configure")
            .add("--host1", setup.getFullyQualifiedHostName())
            .add("--port1", setup.getAdminPort())
            .add("--bindDn1", setup.getRootUserDn())
            .add("--bindPassword1", password)
            .add("--replicationPort1", setup.getReplicationPort())
            .addBooleanArgument("--secureReplication1", setup.secureReplicationConnections())
            .add("--onlyReplicationServer1")
             // specified replication server provided by user
            .add("--host2", rs.getHost())
            .add("--port2", rs.getPort())
            .add("--bindDn2", Utils.getAdministratorDN("admin"))
            .add("--bindPassword2", password)
            .add("--replicationPort2", rsReplicationPort)
            .add("--onlyReplicationServer2")
             // common options
            .add("--adminUid", "admin")
            .add("--adminPassword", password)
            .add("--trustAll")
            .add("--no-prompt")
            .addMultivalued("--baseDn", replicatedDomainBaseDns);
    }
  }

  public static ReplicationServerSetup newReplicationServerSetup() {
    // Starts with a first-server topology, no replication port and encryption off.
    return new ReplicationServerSetup();
  }

  /**
   * Can also be turned on by validateSubCommand when production mode is enabled.
   */
  private boolean secureConnections;
  /**
   * Boxed, so an unset port stays null until validateSubCommand rejects it.
   */
  private Integer replicationPort;
  /**
   * Used when join is never called.
   */
  private Topology topology = new FirstServerInTopology();

  private ReplicationServerSetup() {
    // Nothing to do
  }

  /**
   * Enable or disable encryption of the communication between replicas.
   *
   * @param secureConnections
   *          true to enable encryption, false otherwise
   * @return the current ReplicationServerSetup
   */
  public ReplicationServerSetup secureConnections(final boolean secureConnections) {
    this.secureConnections = secureConnections;
    return getThis();
  }

  /**
   * The topology to join: either a new cluster or an existing one.
   *
   * @param topology
   *          the topology
   * @return the current ReplicationServerSetup
   * @throws ArgumentException
   *           if the current ReplicationServerSetup cannot join an existing topology
   */
  public ReplicationServerSetup join(final Topology topology) throws ArgumentException {
    // The check runs here and in startServer, so an incompatible pair is rejected whichever of the
    // two is called last.
    this.topology = checkNotNull(topology, "The replication setup topology cannot be null");
    checkTopologyChoiceIsCompatibleWithStartMode();
    return this;
  }

  /**
   * Replication port for this replication server.
   *
   * @param replicationPort
   *          the replication port
   * @return the current ReplicationServerSetup
   * @throws ArgumentException
   *           if the replication port cannot be used
   */
  public ReplicationServerSetup replicationPort(final int replicationPort) throws ArgumentException {
    // validateFreePort also receives the previous value; its result becomes the stored port.
    this.replicationPort = validateFreePort(INFO_SETUP_REPLICATION_PORT.get(), this.replicationPort, replicationPort);
    return getThis();
  }

  @Override
  public ReplicationServerSetup startServer(boolean start) throws ArgumentException {
    super.startServer(start);
    checkTopologyChoiceIsCompatibleWithStartMode();
    return this;
  }

  private void checkTopologyChoiceIsCompatibleWithStartMode() throws ArgumentException {
    // Only topologies that need a running server can fail here; a first server passes in any start
    // mode.
    if (topology.needsServerToBeStarted() && !serverShouldBeStarted()) {
      throw new ArgumentException(ERR_REPLICATION_SETUP_SERVER_MUST_BE_STARTED.get());
    }
  }

  @Override
  void validateSubCommand() throws SetupException {
    // Checked before anything else, since getReplicationPort unboxes this value.
    checkNotNull(replicationPort, "The mandatory replication port is missing");
    // Production mode can only turn encryption on, never off.
    secureConnections |= productionModeEnabled();
    // Runs after the flag is final, so the topology sees the effective setting.
    topology.validate(this);
  }

  @Override
  void configureSubCommand(RootCfgClient config) throws SetupException {
    // All configuration work is handed to the topology; for an existing topology this does
    // nothing.
    topology.configure(this, config);
  }

  @Override
  void runSubCommandPostConfigurationActions(SetupConsole console) throws SetupException {
    // Nothing to do
  }

  @Override
  void runSubCommandPostStartActions(SetupConsole console) throws SetupException {
    // For an existing topology, this is where dsreplication joins the server to the cluster.
    topology.postStartActions(this, console);
  }

  @Override
  LocalizableMessageDescriptor.Arg0 getStartServerLocalizableMessage() {
    return INFO_PROGRESS_STARTING_REPLICATION_SERVER;
  }

  @Override
  ReplicationServerSetup getThis() {
    return this;
  }

  private int getReplicationPort() {
    // Unboxes the port; callers run after validateSubCommand has rejected a missing one.
    return replicationPort;
  }

  /** Returns whether connections between replication servers must be encrypted. */
  private boolean secureReplicationConnections() {
    return secureConnections;
  }

}
