/*
 * Turns a set of validated installation options into a configured, and optionally running, server
 * instance. Each fluent setter checks its input at once and stores it in an instance field, and
 * `setup()` later reads those fields in a fixed order. That order is: default the instance path,
 * check that mandatory options are present, copy the template and edit its configuration through
 * one LDIF-backed management context, run the Windows service and profile steps, then start the
 * server with an external tool. The port setters share one list of claimed ports, so no two
 * listeners can get the same port. A `SetupException` during configuration or profile runs deletes
 * the generated config and db directories so that a retry can start again.
 */
package org.braledex.opendj.setup.model;

import static org.braledex.opendj.config.ValueOrExpression.newValue;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.util.Host;
import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.OperatingSystem;
import com.braledex.opendj.util.StaticUtils;
import com.braledex.opendj.util.VersionMismatchException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg1;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg3;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.ConfigurationFramework;
import org.braledex.opendj.config.DefaultBehaviorProvider;
import org.braledex.opendj.config.DefinedDefaultBehaviorProvider;
import org.braledex.opendj.config.Expressions;
import org.braledex.opendj.config.StringPropertyDefinition;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.config.client.ManagementContext;
import org.braledex.opendj.config.client.ldap.LdapManagementContext;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldif.ChangeRecordReader;
import org.braledex.opendj.ldif.LdifChangeRecordReader;
import org.braledex.opendj.security.DeploymentId;
import org.braledex.opendj.server.config.client.AdministrationConnectorCfgClient;
import org.braledex.opendj.server.config.client.CryptoManagerCfgClient;
import org.braledex.opendj.server.config.client.GlobalCfgClient;
import org.braledex.opendj.server.config.client.HttpConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.LdapConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.LdifBackendCfgClient;
import org.braledex.opendj.server.config.client.LogPublisherCfgClient;
import org.braledex.opendj.server.config.client.PluginCfgClient;
import org.braledex.opendj.server.config.client.ReplicationDomainCfgClient;
import org.braledex.opendj.server.config.client.ReplicationServerCfgClient;
import org.braledex.opendj.server.config.client.ReplicationSynchronizationProviderCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.meta.CryptoManagerCfgDefn;
import org.braledex.opendj.server.config.meta.HttpConnectionHandlerCfgDefn;
import org.braledex.opendj.server.config.meta.LdapConnectionHandlerCfgDefn;
import org.braledex.opendj.server.config.meta.LdifBackendCfgDefn;
import org.braledex.opendj.server.config.meta.LocalBackendCfgDefn;
import org.braledex.opendj.server.config.meta.PluginCfgDefn;
import org.braledex.opendj.server.config.meta.ReplicationDomainCfgDefn;
import org.braledex.opendj.server.config.meta.ReplicationServerCfgDefn;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.server.extensions.PBKDF2HmacSHA256PasswordStorageScheme;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.tools.ConfigureWindowsService;
import org.evdevex.server.tools.upgrade.Upgrade;
import org.evdevex.server.types.InitializationException;
import org.evdevex.server.util.BuildVersion;
import org.evdevex.server.util.ServerConstants;

/**
 * Installs the server.
 * <ol>
 * <li>Validate user inputs.</li>
 * <li>Copy the template files into the instance directory.</li>
 * <li>Configure the certificates.</li>
 * <li>Configure the root user and the monitor user.</li>
 * <li>Configure the admin connector, the crypto manager and the listeners.</li>
 * <li>Configure replication.</li>
 * <li>Install the backup cloud extension.</li>
 * <li>Run the setup profiles and start the server.</li>
 * </ol>
 */
public final class Setup implements Profile.SetupConfiguration {

    /** Used only for tests. */
    @VisibleForTesting
    public static final String JVM_TRUST_MANAGER_PROVIDER = "JVM Trust Manager";
    static final String BLIND_TRUST_MANAGER_PROVIDER = "Blind Trust";

    /**
     * ID of an LDIF backend that must already exist in the template configuration.
     * `configureRootUserBackend` looks it up and casts it to an LDIF backend, so the template has
     * to define it with that type.
     */
    private static final String ROOT_USER_BACKEND_ID = "rootUser";
    /** Used only for tests. */
    @VisibleForTesting
    static final String ROOT_USER_BACKEND_FILE_NAME = ROOT_USER_BACKEND_ID + ".ldif";
    /**
     * Directory under the instance's db folder. Together with the file name it gives
     * db/rootUser/rootUser.ldif, resolved against the instance path by
     * `getBackendAbsoluteFilePath`.
     */
    static final String ROOT_USER_BACKEND_DIR = "rootUser";

    /**
     * Unlike the root user backend, this backend is created by `configureMonitorUserBackend`
     * rather than looked up, so this ID must not already exist in the template.
     */
    private static final String MONITOR_USER_BACKEND_ID = "monitorUser";
    /**
     * Combined with the directory below it gives db/monitorUser/monitorUser.ldif. That relative
     * path is stored in the backend's LDIF file property, while the absolute form is used to write
     * the entry.
     */
    private static final String MONITOR_USER_BACKEND_FILE_NAME = "monitorUser.ldif";
    private static final String MONITOR_USER_BACKEND_DIR = "monitorUser";

    /**
     * Protocol set given to the administration connector, to LDAP handlers whose security is not
     * NONE, and to the HTTPS handler.
     */
    private static final Collection<ValueOrExpression<String>> TLS_VERSIONS = Expressions.asSetOfValueOrExpression(
            "TLSv1.2", "TLSv1.3");

    /** Matches the characters that are unsafe in a server ID. */
    static final Pattern SERVER_ID_UNSAFE_CHARACTERS = Pattern.compile("[^0-9a-zA-Z]");

    /**
     * Default console, so that the setup steps can report progress without null checks when the
     * caller never supplies one. Every call is discarded.
     */
    private static final class NullSetupConsole implements SetupConsole {
        @Override
        public void println() {
            // Nothing to do
        }

        @Override
        public void handleInfo(LocalizableMessage localizableMessage) {
            // Nothing to do
        }

        @Override
        public void handleStartTask(LocalizableMessage task) {
            // Nothing to do
        }

        @Override
        public void successEndTask() {
            // Nothing to do
        }

        @Override
        public void handleError(LocalizableMessage message) {
            // Nothing to do
        }
    }

    /** Instances are created with {@link #newSetup()}. */
    private Setup() {
        // nothing to do
    }

    /**
     * Only way to get an instance. Every field starts with its declared default: the uid=admin and
     * uid=Monitor DNs, TLS from the deployment ID, server start enabled and cloud backups enabled.
     */
    public static Setup newSetup() {
        return new Setup();
    }

    /**
     * Holds a deployment ID fixed at construction. Certificate configuration and `getDeploymentId`
     * therefore both see the same instance, however often `get()` is called.
     */
    private static final class UseExistingDeploymentId implements Supplier<DeploymentId> {

        private final DeploymentId deploymentId;

        private UseExistingDeploymentId(DeploymentId deploymentId) {
            // A null ID fails here, when the setter is called, rather than later inside `setup()`.
            this.deploymentId = Objects.requireNonNull(deploymentId);
        }

        /**
         * Decodes the deployment ID eagerly, so a wrong key or password fails when the option is
         * set rather than during `setup()`. A blank key is rejected first, then the password
         * length is checked before it is turned into a char array.
         */
        private UseExistingDeploymentId(final String key, final String password,
                final Consumer<LocalizableMessage> warningHandler) throws ArgumentException {
            Reject.checkNotBlank(key, "Deployment ID must not be null nor blank");
            final char[] pwd = Utils.validatePasswordLength(password).toCharArray();
            try {
                // Both failure types are rethrown as `ArgumentException`, so callers handle a
                // single exception type. A missing security provider gets its own message, while
                // decode failures keep the original exception.
                this.deploymentId = DeploymentId.valueOf(key, pwd, warningHandler);
            } catch (final DecodeException e) {
                throw new ArgumentException(e);
            } catch (final NoSuchProviderException e) {
                throw new ArgumentException(ERR_SETUP_DEPLOYMENT_ID_PROVIDER_NOT_FOUND.get(), e);
            }
        }

        @Override
        public DeploymentId get() {
            return deploymentId;
        }
    }

    /**
     * Every port currently claimed by the admin, LDAP, LDAPS, HTTP, HTTPS or replication setter.
     * `validatePort` consults it to reject a port already given to another listener, and the
     * disable methods release entries.
     */
    private final Collection<Integer> portNumbers = new ArrayList<>();
    /**
     * Insertion-ordered, so `setupProfiles` runs profiles in the order they were added. The
     * duplicate check in `withProfiles` guards the contents.
     */
    private final Set<Profile> profiles = new LinkedHashSet<>();

    /**
     * Mandatory. `validate()` throws a `NullPointerException` with a message if this is still null
     * when `setup()` runs.
     */
    private Integer adminPort;
    /**
     * Read at the moment each port setter runs. Turning it off after a port was set does not undo
     * a bind check already performed, so call it before the port setters.
     */
    private boolean checkPortAvailability = true;
    private boolean enableWindowsService;
    /**
     * Mandatory. It is used for certificates, for the advertised listen address and, when no
     * bootstrap servers are given, to build this server's own replication address.
     */
    private String fullyQualifiedHostName;
    /**
     * A null value means no plain LDAP handler is created. The same holds for the secure LDAP,
     * HTTP and HTTPS ports below.
     */
    private Integer ldapPort;
    private boolean enableStartTls;
    private Integer ldapSecurePort;
    private Integer httpPort;
    private Integer httpSecurePort;
    /**
     * Defaults to the JVM working directory made absolute. The template, extensions archive and
     * start tool are all read from here.
     */
    private Path installPath = Path.of(".").toAbsolutePath();
    /**
     * Null until set. `setup()` replaces null with `installPath`, and `instancePath()` applies the
     * same fallback for callers that ask earlier.
     */
    private Path instancePath;
    /**
     * Has no default: `setup()` fails in `validate()` unless one of the `deploymentId` setters was
     * called.
     */
    private Supplier<DeploymentId> deploymentIdGenerationStrategy;
    /**
     * Decides which key and trust manager providers and certificate aliases every listener and
     * replication receive. It is also invoked once to configure certificates.
     */
    private Security.CommunicationSecurityStrategy securityStrategy = new Security.UseDeploymentId();
    private Dn rootUserDn = Dn.valueOf("uid=admin");
    /**
     * Mandatory and checked in `validate()`. Its length is checked when set, and it is encoded
     * only when the root user entry is written.
     */
    private String rootUserPassword;
    private Dn monitorUserDn = Dn.valueOf("uid=Monitor");
    /**
     * Null disables the monitor user. `monitorUserDisabled` looks only at this field, not at
     * `monitorUserDn`.
     */
    private String monitorUserPassword;
    private boolean startServer = true;
    /**
     * Null means no replication server is created. A non-null value also enables the replication
     * provider and can make this server its own bootstrap server.
     */
    private Integer replicationPort;
    /**
     * Accumulates across calls. The set drops addresses that are equal.
     */
    private final Set<HostPort> bootstrapReplicationServers = new LinkedHashSet<>();
    /**
     * Null makes `configureServerIdAndAdvertisedListenAddress` generate a new server ID.
     */
    private String serverId;
    private boolean enableCloudBackups = true;
    private SetupConsole console = new NullSetupConsole();

    /**
     * The current value is passed along so that setting the same port twice is a no-op, and
     * changing it releases the old port from `portNumbers`.
     */
    public Setup adminPort(final int adminPort) throws ArgumentException {
        this.adminPort = validateFreePort(ERR_SETUP_INVALID_ADMIN_PORT, this.adminPort, adminPort);
        return this;
    }

    /**
     * Affects only the port setters called after it, because the bind check runs inside each
     * setter.
     */
    public Setup checkPortAvailability(final boolean checkPortAvailability) {
        this.checkPortAvailability = checkPortAvailability;
        return this;
    }

    /**
     * Passing true on a platform other than Windows throws. Passing false is always accepted.
     */
    public Setup enableWindowsService(final boolean enableWindowsService) throws ArgumentException {
        this.enableWindowsService = validateEnabledWindowsService(enableWindowsService);
        return this;
    }

    public Setup fullyQualifiedHostName(final String fullyQualifiedHostName) throws ArgumentException {
        // A null name throws `NullPointerException` and a blank one throws `ArgumentException`. No
        // other syntax check is done at this point.
        if (Strings.isBlank(Objects.requireNonNull(fullyQualifiedHostName))) {
            throw new ArgumentException(ERR_SETUP_BLANK_HOST_NAME.get());
        }
        this.fullyQualifiedHostName = fullyQualifiedHostName;
        return this;
    }

    /**
     * The StartTLS flag only affects the plain LDAP handler. The LDAPS handler always uses SSL.
     */
    public Setup ldapPort(final int ldapPort, boolean enableStartTls) throws ArgumentException {
        this.ldapPort = validateFreePort(ERR_SETUP_INVALID_LDAP_PORT, this.ldapPort, ldapPort);
        this.enableStartTls = enableStartTls;
        return this;
    }

    /**
     * Keeps whatever StartTLS flag is already set.
     */
    public Setup ldapPort(final int ldapPort) throws ArgumentException {
        return ldapPort(ldapPort, this.enableStartTls);
    }

    /**
     * Can be called before or after the port is set, since the flag is read only when
     * `configureLdap` runs. It has no effect if no LDAP port is configured.
     */
    public Setup enableStartTls(boolean enableStartTls) {
        this.enableStartTls = enableStartTls;
        return this;
    }

    /**
     * Releases the port so another listener can claim it, then nulls the field so `configureLdap`
     * skips the handler. Calling this when no port was set does nothing, because `removePort`
     * ignores null.
     */
    public Setup disableLdapConnectionHandler() {
        removePort(this.ldapPort);
        this.ldapPort = null;
        return this;
    }

    /**
     * Same previous-value rule as the other port setters. The handler is created with SSL under
     * the name LDAPS.
     */
    public Setup ldapSecurePort(final int ldapSecurePort) throws ArgumentException {
        this.ldapSecurePort = validateFreePort(ERR_SETUP_INVALID_LDAPS_PORT, this.ldapSecurePort, ldapSecurePort);
        return this;
    }

    /**
     * Releases the port and nulls the field, so no LDAPS handler is created.
     */
    public Setup disableLdapSecureConnectionHandler() {
        removePort(this.ldapSecurePort);
        this.ldapSecurePort = null;
        return this;
    }

    /**
     * If this or the HTTPS port is set, `configureHttp` also enables the JSON HTTP access logger.
     */
    public Setup httpPort(final int httpPort) throws ArgumentException {
        this.httpPort = validateFreePort(ERR_SETUP_INVALID_HTTP_PORT, this.httpPort, httpPort);
        return this;
    }

    /**
     * If both HTTP ports end up null, `configureHttp` returns early and the HTTP access logger
     * stays as the template has it.
     */
    public Setup disableHttpConnectionHandler() {
        removePort(this.httpPort);
        this.httpPort = null;
        return this;
    }

    /**
     * Same port rule as the other setters. This handler receives the TLS protocols and cipher
     * suites.
     */
    public Setup httpSecurePort(final int httpSecurePort) throws ArgumentException {
        this.httpSecurePort = validateFreePort(ERR_SETUP_INVALID_HTTPS_PORT, this.httpSecurePort, httpSecurePort);
        return this;
    }

    /**
     * Releases the HTTPS port and nulls the field, so no HTTPS handler is created.
     */
    public Setup disableHttpSecureConnectionHandler() {
        removePort(this.httpSecurePort);
        this.httpSecurePort = null;
        return this;
    }

    public Setup installDirectory(final String installDirectory) throws ArgumentException {
        // A null string throws `NullPointerException` before any path handling.
        return installDirectory(Path.of(Objects.requireNonNull(installDirectory)));
    }

    public Setup installDirectory(final Path installPath) throws ArgumentException {
        // The directory must already exist and is never created here. The stored path is absolute.
        this.installPath = validateInstallPath(installPath).toAbsolutePath();
        return this;
    }

    public Setup instanceDirectory(final String instanceDirectory) throws ArgumentException {
        // A relative string is resolved against the working directory before validation.
        return instanceDirectory(Path.of(Objects.requireNonNull(instanceDirectory)).toAbsolutePath());
    }

    public Setup instanceDirectory(final Path instancePath) throws ArgumentException {
        // `validateInstancePath` may create the directory, so this setter changes the file system
        // even if `setup()` is never called.
        this.instancePath = validateInstancePath(instancePath).toAbsolutePath();
        return this;
    }

    public Setup deploymentId(DeploymentId deploymentId) {
        // Replaces any earlier deployment ID choice. A null ID is rejected at once by the
        // supplier's constructor.
        this.deploymentIdGenerationStrategy = new UseExistingDeploymentId(deploymentId);
        return this;
    }

    public Setup deploymentId(final String key, final String password,
            final Consumer<LocalizableMessage> warningHandler) throws ArgumentException {
        // The key is decoded here, so decoding and provider errors surface as `ArgumentException`
        // from this call.
        this.deploymentIdGenerationStrategy = new UseExistingDeploymentId(key, password, warningHandler);
        return this;
    }

    public Setup useExistingCertificatesForTls(final Security.KeyStoreModel keyStore,
            final Security.TrustStoreModel trustStore) throws ArgumentException {
        // Replaces the default deployment-ID TLS strategy. From then on the given stores determine
        // the provider names and certificate aliases applied to every listener and to replication.
        this.securityStrategy = new Security.UseExistingCertificates(keyStore, trustStore);
        return this;
    }

    public Setup useDeploymentIdForTls() {
        // Restores the default strategy. This also resets provider names and aliases obtained from
        // any earlier existing-certificate choice.
        this.securityStrategy = new Security.UseDeploymentId();
        return this;
    }

    public Setup rootUserDn(final String rootUserDn) throws ArgumentException {
        // The string is parsed and checked first. Empty and unparseable input produce different
        // error messages before the `Dn` overload runs.
        return rootUserDn(SetupUtils.validateDn(
                rootUserDn, ERR_SETUP_ROOT_USER_EMPTY_DN, ERR_SETUP_ROOT_USER_INVALID_DN));
    }

    public Setup rootUserDn(final Dn rootUserDn) throws ArgumentException {
        // The `Dn` form only rejects an empty DN. The result becomes the base DN of the root user
        // backend and the target of the rename done in `configureRootUser`.
        this.rootUserDn = SetupUtils.validateDn(rootUserDn, ERR_SETUP_ROOT_USER_EMPTY_DN);
        return this;
    }

    public Setup rootUserPassword(final String rootUserPassword) throws ArgumentException {
        // Only the length is checked here. PBKDF2 encoding happens in `configureRootUser`.
        this.rootUserPassword = Utils.validatePasswordLength(rootUserPassword);
        return this;
    }

    public Setup monitorUserDn(final Dn monitorUserDn) throws ArgumentException {
        // Only an empty DN is rejected. The DN becomes both the monitor backend base DN and the
        // name of its replication domain.
        this.monitorUserDn = SetupUtils.validateDn(monitorUserDn, ERR_SETUP_MONITOR_USER_EMPTY_DN);
        return this;
    }

    public Setup monitorUserDn(final String monitorUserDn) throws ArgumentException {
        // Empty and unparseable strings get their own messages before delegating to the `Dn`
        // overload.
        return monitorUserDn(SetupUtils.validateDn(
                monitorUserDn, ERR_SETUP_MONITOR_USER_EMPTY_DN, ERR_SETUP_MONITOR_USER_INVALID_DN));
    }

    public Setup monitorUserPassword(final String monitorUserPassword) throws ArgumentException {
        // Setting a password is what enables the monitor user. Without one, neither the monitor
        // backend nor its entry is created.
        this.monitorUserPassword = Utils.validatePasswordLength(monitorUserPassword);
        return this;
    }

    public Setup disableMonitorUserCreation() {
        // Clearing the password is what actually disables creation, since `monitorUserDisabled`
        // tests only that field.
        this.monitorUserDn = null;
        this.monitorUserPassword = null;
        return this;
    }

    public Setup startServer(final boolean startServer) {
        // When false, `setup()` ends after profiles have run and leaves the instance stopped.
        this.startServer = startServer;
        return this;
    }

    /**
     * Adds bootstrap replication servers.
     *
     * @param bootstrapReplicationServers
     *            the address of the bootstrap replication servers
     * @return this setup
     * @throws ArgumentException
     *             if an invalid host:port is in bootstrapReplicationServers
     */
    public Setup bootstrapReplicationServers(final String... bootstrapReplicationServers) throws ArgumentException {
        // All strings are parsed before anything is added, so a single bad address aborts the call
        // and leaves the stored set unchanged. Collecting into a set drops duplicates, and
        // insertion order then follows that set's iteration rather than the argument order.
        return bootstrapReplicationServers(Arrays.stream(Objects.requireNonNull(bootstrapReplicationServers))
                .map(LambdaExceptionUtils.rethrowFunction(this::parseHostPort))
                .collect(Collectors.toSet()));
    }

    /**
     * Wraps the parse failure in the checked `ArgumentException` so it can pass through the stream
     * via `rethrowFunction`.
     */
    private HostPort parseHostPort(final String hostPortStr) throws ArgumentException {
        try {
            return HostPort.valueOf(hostPortStr);
        } catch (LocalizedIllegalArgumentException e) {
            throw new ArgumentException(e);
        }
    }

    /**
     * Remove bootstrap replication server config (including what was set using
     * {@link #bootstrapReplicationServers(String...)}).
     */
    public Setup clearBootstrapReplicationServers() {
        this.bootstrapReplicationServers.clear();
        return this;
    }

    /**
     * Adds bootstrap replication servers.
     *
     * @param bootstrapReplicationServers
     *            the address of the bootstrap replication servers
     * @return this setup
     */
    public Setup bootstrapReplicationServers(final HostPort... bootstrapReplicationServers) {
        // A null array throws `NullPointerException`. Duplicates are dropped later by the stored
        // set.
        return bootstrapReplicationServers(Arrays.asList(Objects.requireNonNull(bootstrapReplicationServers)));
    }

    /**
     * Adds bootstrap replication servers.
     *
     * @param bootstrapReplicationServers
     *            the address of the bootstrap replication servers
     * @return this setup
     */
    public Setup bootstrapReplicationServers(final Collection<HostPort> bootstrapReplicationServers) {
        // Null elements are rejected before anything is added, so a bad collection leaves the
        // stored set unchanged.
        Reject.ifTrue(Objects.requireNonNull(bootstrapReplicationServers).contains(null),
                "bootstrap replication server address cannot be null");
        this.bootstrapReplicationServers.addAll(bootstrapReplicationServers);
        return this;
    }

    /**
     * Sets the replication port that this instance will use.
     *
     * @param replicationPort
     *            the replication port
     * @return this setup
     * @throws ArgumentException
     *             if the port is invalid or cannot be used.
     */
    public Setup replicationPort(final int replicationPort) throws ArgumentException {
        // A non-null port makes `configureReplication` create a replication server and enable the
        // replication provider.
        this.replicationPort = validateFreePort(ERR_SETUP_INVALID_REPLICATION_PORT, this.replicationPort, replicationPort);
        return this;
    }

    /**
     * Sets the serverId written in the config file; a new one is generated when none is set.
     *
     * @param serverId
     *            the serverId to consider
     * @return this setup
     * @throws ArgumentException
     *             if the serverId has wrong syntax
     */
    public Setup serverId(final String serverId) throws ArgumentException {
        // Null passes validation, which brings back generation of a new server ID at setup time.
        validateServerId(serverId);
        this.serverId = serverId;
        return this;
    }

    private void validateServerId(String serverId) throws ArgumentException {
        // Only non-null values must match the whole pattern, because `matches()` requires the
        // entire string to match.
        if (serverId != null && !ServerConstants.SERVER_ID_PATTERN.matcher(serverId).matches()) {
            throw new ArgumentException(ERR_SETUP_SERVER_ID_SYNTAX.get(serverId));
        }
    }

    /**
     * @param console The console used to interact with the operator.
     *
     * @return this setup
     */
    public Setup console(SetupConsole console) {
        this.console = Objects.requireNonNull(console, "setup console can not be null");
        return this;
    }

    public Setup withProfiles(final Profile... profiles) throws ArgumentException {
        return withProfiles(Arrays.asList(Objects.requireNonNull(profiles)));
    }

    public Setup withProfiles(final Collection<Profile> profilesToAdd) throws ArgumentException {
        // The duplicate check runs on a copy that merges existing and new profiles. If it throws,
        // `this.profiles` is left unchanged.
        final Collection<Profile> profiles = new ArrayList<>(this.profiles);
        profiles.addAll(Objects.requireNonNull(profilesToAdd));
        Profile.rejectIfContainsDuplicatedProfiles(profiles);
        this.profiles.addAll(profilesToAdd);
        return this;
    }

    /**
     * Removes all previous {@link Profile setup profiles}.
     *
     * @return this setup
     */
    public Setup clearProfiles() {
        profiles.clear();
        return this;
    }

    /**
     * Enables the Cloud Storage plugin. This option is enabled by default.
     *
     * @param enableCloudBackups to enable or disable the Cloud Storage Plugin
     *
     * @return this setup
     */
    public Setup enableCloudBackups(final boolean enableCloudBackups) {
        this.enableCloudBackups = enableCloudBackups;
        return this;
    }

    /**
     * Performs the DJ setup using the provided arguments.
     *
     * @throws SetupException
     *             when an error occurred during the setup.
     */
    public void setup() throws SetupException {
        // Defaulting here lets `instanceDirectory` be optional. With both paths equal, the
        // template is copied into the install directory and `createInstanceLocFile` skips its
        // work.
        if (instancePath == null) {
            instancePath = installPath;
        }
        // Validation runs before anything is written. Configuration then writes the files,
        // profiles need that configuration, and the server is started last. A `SetupException` at
        // any step stops the steps after it.
        validate();
        configure();
        preStartActions();
        startServer();
    }

    /**
     * Checks range and duplicates first, then optionally whether the port can be bound. For
     * example, on a non-Windows host port 1024 failing the bind check reports the privileged-port
     * message, while 1025 reports the generic one.
     */
    private int validateFreePort(final Arg3<Number, Number, Number> usage, final Integer previousValue, final int portNumber)
            throws ArgumentException {
        validatePort(usage, previousValue, portNumber);
        if (checkPortAvailability && !Utils.canUseAsPort(portNumber)) {
            throw new ArgumentException(isPrivilegedPort(portNumber)
                    ? ERR_SETUP_CANNOT_BIND_TO_PRIVILEGED_PORT.get(portNumber)
                    : ERR_SETUP_CANNOT_BIND_TO_PORT.get(portNumber));
        }
        return portNumber;
    }

    /**
     * Null means the listener never had a port, so there is nothing to release.
     */
    private void removePort(final Integer port) {
        if (port == null) {
            return;
        }
        portNumbers.remove(port);
    }

    private void validatePort(final Arg3<Number, Number, Number> errorMsg, final Integer previousValue, final int portNumber)
            throws ArgumentException {
        // Setting a listener to its current port is accepted without checks; otherwise it would
        // collide with its own entry in `portNumbers`. The null check comes first because the
        // comparison unboxes the `Integer`.
        if (previousValue != null && previousValue == portNumber) {
            return;
        }
        SetupUtils.validatePortIsInRange(errorMsg, portNumber);
        // The port belongs to another listener. For example, using 4444 for both admin and LDAP
        // fails on the second call.
        if (portNumbers.contains(portNumber)) {
            throw new ArgumentException(ERR_SETUP_PORT_ALREADY_SPECIFIED.get(portNumber));
        }
        // The new port is recorded before the old one is released. On a first assignment
        // `previousValue` is null, and removing null from the list changes nothing because nulls
        // are never added.
        portNumbers.add(portNumber);
        portNumbers.remove(previousValue);
    }

    private boolean isPrivilegedPort(final int portNumber) {
        // Treats ports up to and including 1024 as privileged on non-Windows systems. This only
        // chooses which bind-failure message is shown.
        return portNumber <= 1024 && !OperatingSystem.isWindows();
    }

    /**
     * The install directory is never created, unlike the instance directory.
     */
    private Path validateInstallPath(final Path path) throws ArgumentException {
        final Path folder = Objects.requireNonNull(path);
        if (!Files.isDirectory(folder)) {
            throw new ArgumentException(ERR_SETUP_INVALID_INSTALL_PATH.get(path));
        }
        return path;
    }

    /**
     * The parent must already be a directory. A missing instance directory is created one level
     * deep, and an existing one is accepted even if it is not empty. For example, /data/ds is
     * created when /data exists but fails when /data does not. The original, possibly relative,
     * path is returned and the caller makes it absolute.
     */
    private Path validateInstancePath(final Path instancePath) throws ArgumentException {
        Reject.ifNull(instancePath, "instance path cannot be null");
        final Path instancePathFile = instancePath.toAbsolutePath();

        final Path parent = instancePathFile.getParent();
        if (!Files.isDirectory(parent)) {
            throw new ArgumentException(ERR_SETUP_INSTANCE_PARENT_PATH_NOT_VALID_DIRECTORY.get(parent));
        }

        if (Files.exists(instancePathFile)) {
            if (!Files.isDirectory(instancePathFile)) {
                throw new ArgumentException(ERR_SETUP_INSTANCE_PATH_MUST_BE_A_DIRECTORY.get());
            }
        } else if (!instancePathFile.toFile().mkdir()) {
            throw new ArgumentException(ERR_SETUP_CREATING_INSTANCE_DIRECTORY.get(instancePath));
        }
        return instancePath;
    }

    private boolean validateEnabledWindowsService(final boolean enableWindowsService) throws ArgumentException {
        // False is accepted everywhere, so only an explicit request on another platform fails.
        if (enableWindowsService && !OperatingSystem.isWindows()) {
            throw new ArgumentException(ERR_SETUP_ENABLE_WINDOWS_SERVICE.get());
        }
        return enableWindowsService;
    }

    private void validate() throws SetupException {
        console.handleStartTask(INFO_SETUP_VALIDATE_INPUTS_START.get());
        // Missing mandatory options throw `NullPointerException` with a message rather than
        // `SetupException`.
        Objects.requireNonNull(deploymentIdGenerationStrategy, "The mandatory deployment ID is missing");
        Objects.requireNonNull(adminPort, "The mandatory administration port is missing");
        Objects.requireNonNull(fullyQualifiedHostName, "The mandatory fully qualified host name is missing");
        Objects.requireNonNull(rootUserPassword, "The mandatory root user password is missing");
        Objects.requireNonNull(securityStrategy, "The mandatory security method is missing");
        // The install directory must not already have an instance location file. An instance that
        // already holds a configured server is rejected, so setup never overwrites one.
        SetupUtils.validateInstanceLocFileNotPresent(installPath);
        if (SetupUtils.serverAlreadyInstalled(this.instancePath)) {
            throw new SetupException(ERR_SETUP_INSTANCE_ALREADY_CONFIGURED.get(instancePath));
        }
        validateProfilesCompatibility();
        console.successEndTask();
    }

    private void validateProfilesCompatibility() {
        // Only prints a notice, never fails. It triggers when there is more than one profile and
        // any profile name contains "eval" as a substring.
        if (profiles.size() > 1 && profiles.stream().anyMatch(p -> p.getName().contains("eval"))) {
            console.handleInfo(System.lineSeparator());
            console.handleInfo(INFO_SETUP_EVAL_PROFILE_COMBINED_WITH_NON_EVAL_PROFILE.get());
        }
    }

    private void configure() throws SetupException {
        try {
            // Files already in the instance directory are kept, which matters when the instance
            // path existed before setup.
            SetupUtils.copyNoOverwrite(installPath.resolve("template"), instancePath);
            // Must run before the configuration edits, since it refreshes the paths that
            // `Installation` resolves for the new instance.
            createInstanceLocFile();
            writeVersionsInConfig();
            createDataVersionFile();
            configureServer();
            markLicenseAsAccepted();
        } catch (SetupException e) {
            // Only a `SetupException` triggers cleanup. Runtime exceptions leave the written files
            // in place.
            removeFilesAfterErrorToAllowRetry();
            throw e;
        }
    }

    /**
     * Records version information in the instance config file. An I/O failure becomes a
     * `SetupException`, so `configure()` still cleans up.
     */
    private void writeVersionsInConfig() throws SetupException {
        try {
            SetupUtils.writeVersionsInConfigFile(configFilePath());
        } catch (IOException e) {
            throw new SetupException(ERR_SETUP_ADD_UPGRADE_VERSION_IN_CONFIG.get(configFilePath(), e), e);
        }
    }

    private void createDataVersionFile() throws SetupException {
        // Writes var/data.version with two lines: the configuration version, then the upgrade
        // version number.
        final Path dataInfoPath = instancePath.resolve("var").resolve("data.version");
        try {
            SetupUtils.createFile(dataInfoPath, Arrays.asList(
                    BuildVersion.configVersion().toString(),
                    Integer.toString(Upgrade.upgradeVersionNumber())));
        } catch (final InitializationException e) {
            throw new SetupException(ERR_SETUP_DATA_VERSION_FROM_CONFIG_VERSION.get(configFilePath(), dataInfoPath), e);
        }
    }

    /**
     * Deletes the instance's config and db directories and, for a split install and instance, the
     * instance location file in the install directory. All deletions share one try, so the first
     * I/O failure skips the rest and only prints a warning; the caller still rethrows the original
     * error.
     */
    private void removeFilesAfterErrorToAllowRetry() {
        final Path instanceLocPath = SetupUtils.getActiveInstanceLocFile(this.installPath);
        final boolean splitInstallInstance = instanceLocPath != null;
        try {
            SetupUtils.recursivelyDeleteDirectoryIfExists(instancePath.resolve("config"));
            SetupUtils.recursivelyDeleteDirectoryIfExists(instancePath.resolve("db"));
            if (splitInstallInstance) {
                Files.delete(instanceLocPath);
            }
        } catch (final IOException e) {
            console.handleInfo(splitInstallInstance
                    ? WARN_SETUP_REMOVING_FILES_AFTER_FAILURE_WITH_INSTANCE_LOC.get(instanceLocPath)
                    : WARN_SETUP_REMOVING_FILES_AFTER_FAILURE.get());
        }
    }

    /**
     * Applies change records to the root user backend's LDIF file, which the template provides.
     */
    private void patchRootUserBackend(final ChangeRecordReader patch) throws IOException {
        SetupUtils.patchLdifFile(getBackendAbsoluteFilePath(ROOT_USER_BACKEND_DIR, ROOT_USER_BACKEND_FILE_NAME), patch);
    }

    private void populateMonitorUserBackend(final ChangeRecordReader ldif) throws IOException {
        // Expects the file to exist already; `configureMonitorUser` creates it empty just before
        // calling this.
        SetupUtils.patchLdifFile(getMonitorBackendAbsolutePath(), ldif);
    }

    private Path getMonitorBackendAbsolutePath() {
        return getBackendAbsoluteFilePath(MONITOR_USER_BACKEND_DIR, MONITOR_USER_BACKEND_FILE_NAME);
    }

    private Path getBackendAbsoluteFilePath(final String backendDir, final String backendFileName) {
        // Absolute path used to write the file, as opposed to the relative path stored in the
        // backend configuration.
        return instancePath.resolve(getBackendRelativePath(backendDir, backendFileName));
    }

    private Path getBackendRelativePath(final String backendDir, final String backendFileName) {
        // Relative to the instance directory. For example, "monitorUser" and "monitorUser.ldif"
        // give db/monitorUser/monitorUser.ldif.
        return Path.of("db", backendDir, backendFileName);
    }

    /**
     * Opens one management context over the config LDIF and passes its root configuration to every
     * step. Each configuration client is committed on its own, and try-with-resources closes the
     * context even when a step throws.
     */
    private void configureServer() throws SetupException {
        // Runs before the management context is opened over the instance's config file.
        forceConfigurationFrameworkInitialization();
        final Path configFile = configFilePath();
        try (final ManagementContext context = LdapManagementContext.newLdifManagementContext(configFile)) {
            final RootCfgClient config = context.getRootConfiguration();
            // Certificates form a separate console task that ends before the general configuration
            // task starts.
            configureCertificates(config);
            console.handleStartTask(INFO_SETUP_CONFIGURE_SERVER.get());
            // Writing both users' LDIF data before their backends are configured means the monitor
            // backend's file already exists when the backend pointing to it is committed.
            writeJavaHomeProperty();
            configureRootUser();
            configureMonitorUser();
            configureServerIdAndAdvertisedListenAddress(config);
            configureRootUserBackend(config);
            configureMonitorUserBackend(config);
            configureAdministrationConnector(config);
            configureCryptoManager(config);
            configureLdap(config);
            configureHttp(config);
            configureReplication(config);

            // Runs inside the open context, so the cloud plugin is registered through the same
            // configuration client as the other settings.
            if (enableCloudBackups) {
                setupBackupCloudExtension(config);
            }
        } catch (final IOException | VersionMismatchException e) {
            throw new SetupException(ERR_SETUP_MANAGEMENT_CONTEXT_FROM_CONFIG.get(configFile, e), e);
        }
        console.successEndTask();
    }

    private void forceConfigurationFrameworkInitialization() throws SetupException {
        try {
            // Uses the install and instance paths chosen for this setup. A configuration error
            // becomes a `SetupException`.
            ConfigurationFramework.getInstance().forceInitialize(
                    ConfigurationFramework.InitParameters.initParameters(installPath, instancePath, true));
        } catch (final ConfigException e) {
            throw new SetupException(ERR_SETUP_CONFIG_FRAMEWORK_INIT.get(e), e);
        }
    }

    private Path configFilePath() {
        // Always resolved against the instance directory, so it points into the copied template.
        return instancePath.resolve(Installation.CONFIG_FILE_RELATIVE_PATH);
    }

    /**
     * Calls the deployment ID supplier here. Any exception from the security strategy, runtime
     * ones included, becomes a `SetupException`.
     */
    private void configureCertificates(final RootCfgClient config) throws SetupException {
        console.handleStartTask(INFO_PROGRESS_UPDATING_CERTIFICATES.get());
        final DeploymentId deploymentId = deploymentIdGenerationStrategy.get();
        try {
            securityStrategy.configure(config, instancePath, fullyQualifiedHostName, deploymentId);
        } catch (Exception e) {
            throw new SetupException(INFO_ERROR_CONFIGURING_CERTIFICATE.get(e), e);
        }
        console.successEndTask();
    }

    private void configureServerIdAndAdvertisedListenAddress(final RootCfgClient config) throws SetupException {
        try {
            GlobalCfgClient globalConf = config.getGlobalConfiguration();
            // Generates a new server ID only when none was set. A value given through `serverId()`
            // has already been checked against the pattern.
            globalConf.setServerId(newValue(serverId == null ? SetupUtils.getNewServerId() : serverId));
            // The advertised listen address is set to exactly one host, the configured fully
            // qualified name.
            globalConf.setAdvertisedListenAddress(Expressions.asSetOfValueOrExpression(Host.valueOf(fullyQualifiedHostName)));
            globalConf.commit();
        } catch (AdminException | LdapException | IllegalArgumentException e) {
            throw new SetupException(ERR_SETUP_CANNOT_CONFIGURE_GLOBAL_CONFIG_PROPERTY.get(e), e);
        }
    }

    /**
     * Does nothing when install and instance paths are equal. Otherwise it writes the instance
     * path into the first supported location that does not exist yet and has an existing, writable
     * parent, then refreshes `Installation` paths. If no location qualifies, the error lists every
     * candidate.
     */
    private void createInstanceLocFile() throws SetupException {
        if (installPath.equals(instancePath)) {
            // Don't create locFile for a traditional install
            return;
        }
        final List<Path> instanceLocLocations = Installation.getSupportedInstanceLocFileLocation(installPath);
        for (final Path instanceLoc : instanceLocLocations) {
            if (writableNonExistingFile(instanceLoc)) {
                try {
                    SetupUtils.createFile(instanceLoc, Collections.singletonList(instancePath.toString()));
                    Installation.getInstance().refreshPaths();
                    return;
                } catch (final SetupException e) {
                    throw new SetupException(ERR_SETUP_CREATE_INSTANCE_LOC_FILE.get(e), e);
                }
            }
        }
        throw new SetupException(ERR_SETUP_CANNOT_WRITE_FILE.get("setup", instanceLocLocations));
    }

    private boolean writableNonExistingFile(final Path f) {
        // False when the file already exists, when its parent is missing, or when the parent
        // cannot be written.
        return !Files.exists(f) && Files.exists(f.getParent()) && f.getParent().toFile().canWrite();
    }

    private void writeJavaHomeProperty() throws SetupException {
        // The running JVM's java.home wins. The OPENDJ_JAVA_HOME environment variable is used only
        // when that property is null or empty.
        final String javaHomeSystem = System.getProperty("java.home");
        final String javaHome = javaHomeSystem != null && !javaHomeSystem.isEmpty()
                ? javaHomeSystem
                : System.getenv("OPENDJ_JAVA_HOME");
        // With no Java home found, java.properties is left untouched.
        if (javaHome == null || javaHome.isEmpty()) {
            return;
        }
        final Path javaPropertiesPath = instancePath.resolve("config").resolve("java.properties");
        List<String> lines;
        try {
            lines = Files.readAllLines(javaPropertiesPath);
        } catch (final IOException e) {
            throw new SetupException(ERR_SETUP_UNABLE_TO_EDIT_JAVA_HOME.get(e), e);
        }
        final ListIterator<String> it = lines.listIterator();
        while (it.hasNext()) {
            final String line = it.next();
            // Only this exact line is rewritten. For example, with a Java home of /opt/java it
            // becomes default.java-home=/opt/java, and every other line is kept as is.
            if (line.equals("default.java-home=$JAVA_HOME")) {
                it.set(line.replace("$JAVA_HOME", javaHome));
            }
        }
        // Writes the whole file again with the edited lines.
        SetupUtils.createFile(javaPropertiesPath, lines);
    }

    private void configureRootUserBackend(final RootCfgClient config) throws SetupException {
        try {
            // The template must hold a backend with this ID of LDIF type, or the cast fails.
            LdifBackendCfgClient rootUserBackend = (LdifBackendCfgClient) config.getBackend(ROOT_USER_BACKEND_ID);
            // Moves the backend's base DN to the configured root DN so that it holds the entry
            // renamed by `configureRootUser`.
            rootUserBackend.setBaseDn(Expressions.asSetOfValueOrExpression(rootUserDn));
            rootUserBackend.commit();
        } catch (final LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_CANNOT_UPDATE_ROOT_USER.get(e), e);
        }
    }

    /**
     * Patches the template root entry with two change records. The first is a modrdn that moves
     * the default root DN to the configured one, keeping the old RDN values because deleteoldrdn
     * is false. For cn=Manager,dc=example,dc=com the new RDN is cn=Manager and the new superior is
     * dc=example,dc=com. The second replaces userPassword on the new DN with the PBKDF2-encoded
     * password.
     */
    private void configureRootUser() throws SetupException {
        try {
            final String encodedPassword =
                    PBKDF2HmacSHA256PasswordStorageScheme.encodeOffline(StaticUtils.getBytes(rootUserPassword));
            patchRootUserBackend(new LdifChangeRecordReader(
                new String[] {
                    "dn: " + SetupConstants.DEFAULT_ROOT_DN,
                    "changetype: modrdn",
                    "newrdn: " + rootUserDn.rdn(),
                    "deleteoldrdn: false",
                    "newsuperior: " + rootUserDn.parent(),
                    "",
                    "dn: " + rootUserDn,
                    "changetype: modify",
                    "replace: userPassword",
                    "userPassword: " + encodedPassword}));
        } catch (final LdapException e) {
            throw new SetupException(ERR_SETUP_ENCODING_PASSWORD.get(e), e);
        } catch (final IOException e) {
            throw new SetupException(ERR_SETUP_CONFIGURING_PASSWORD.get(e), e);
        }
    }

    private void configureMonitorUserBackend(final RootCfgClient config) throws SetupException {
        // Does nothing when there is no monitor password, matching the check in
        // `configureMonitorUser`.
        if (monitorUserDisabled()) {
            return;
        }
        try {
            // Creates a new, enabled, writable LDIF backend whose base DN is the monitor DN and
            // whose file path is stored relative to the instance.
            LdifBackendCfgClient monitorUserBackend =
                    config.createBackend(LdifBackendCfgDefn.getInstance(), MONITOR_USER_BACKEND_ID, null);
            monitorUserBackend.setBaseDn(Expressions.asSetOfValueOrExpression(monitorUserDn));
            monitorUserBackend.setEnabled(newValue(true));
            monitorUserBackend.setWritabilityMode(newValue(LocalBackendCfgDefn.WritabilityMode.ENABLED));
            monitorUserBackend.setLdifFile(newValue(getBackendRelativePath(
                    MONITOR_USER_BACKEND_DIR, MONITOR_USER_BACKEND_FILE_NAME).toString()));
            monitorUserBackend.commit();
            // Also registers a replication domain named after the monitor DN, with that DN as
            // base, under the provider that `configureReplication` later enables or disables.
            final ReplicationSynchronizationProviderCfgClient replicationCfg =
                    (ReplicationSynchronizationProviderCfgClient) config.getSynchronizationProvider(
                            "Multimaster Synchronization");
            final ReplicationDomainCfgClient monitorUserDomain =
                    replicationCfg.createReplicationDomain(
                            ReplicationDomainCfgDefn.getInstance(), monitorUserDn.toString(), null);
            monitorUserDomain.setBaseDn(newValue(monitorUserDn));
            monitorUserDomain.setEnabled(newValue(true));
            monitorUserDomain.commit();
        } catch (final LdapException | AdminException e) {
            throw new SetupException(ERR_CONFIGDS_CANNOT_CREATE_MONITOR_USER_BACKEND.get(e), e);
        }
    }

    /**
     * Creates an empty LDIF file, then adds a single inetOrgPerson entry with the monitor-read and
     * jmx-read privileges and the PBKDF2-encoded password.
     */
    private void configureMonitorUser() throws SetupException {
        if (monitorUserDisabled()) {
            return;
        }
        try {
            SetupUtils.createFile(getMonitorBackendAbsolutePath(), Collections.emptyList());
            final String encodedPassword =
                    PBKDF2HmacSHA256PasswordStorageScheme.encodeOffline(StaticUtils.getBytes(monitorUserPassword));
            populateMonitorUserBackend(new LdifChangeRecordReader(
                    new String[] {
                            "dn: " + monitorUserDn,
                            "objectClass: top",
                            "objectClass: person",
                            "objectClass: organizationalPerson",
                            "objectClass: inetOrgPerson",
                            "sn: User",
                            "cn: Monitor",
                            "ds-privilege-name: monitor-read",
                            "ds-privilege-name: jmx-read",
                            "userPassword: " + encodedPassword
            }));
        } catch (final LdapException e) {
            throw new SetupException(ERR_SETUP_ENCODING_PASSWORD.get(e), e);
        } catch (final IOException e) {
            throw new SetupException(ERR_CONFIGDS_CANNOT_CREATE_MONITOR_USER.get(e), e);
        }
    }

    private boolean monitorUserDisabled() {
        // The monitor DN is ignored here, so only clearing the password disables the monitor user.
        return monitorUserPassword == null;
    }

    /**
     * The key and trust manager providers come from the security strategy, along with the shared
     * TLS versions and supported cipher suites. The certificate nickname is set only when the
     * strategy provides aliases; otherwise the template value is kept.
     */
    private void configureAdministrationConnector(final RootCfgClient config) throws SetupException {
        try {
            AdministrationConnectorCfgClient adminConnector = config.getAdministrationConnector();

            adminConnector.setListenPort(newValue(adminPort));
            adminConnector.setKeyManagerProvider(newValue(keyManagerProviderName()));
            adminConnector.setTrustManagerProvider(Expressions.asSetOfValueOrExpression(trustManagerProviderName()));
            adminConnector.setSslProtocol(TLS_VERSIONS);
            adminConnector.setSslCipherSuite(Expressions.asSetOfValueOrExpression(SetupUtils.getSupportedSecureCipherSuites()));
            if (certificateAliasesProvided()) {
                adminConnector.setSslCertNickname(Expressions.asSetOfValueOrExpression(getCertificateAliases()));
            }
            adminConnector.commit();
        } catch (final LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_CANNOT_UPDATE_ADMIN_CONNECTOR_PORT.get(e), e);
        }
    }

    private void configureCryptoManager(RootCfgClient config) throws SetupException {
        try {
            final CryptoManagerCfgClient cryptoManager = config.getCryptoManager();
            // Uses the strategy's crypto-manager-specific key manager provider, which may differ
            // from the one used by the listeners.
            cryptoManager.setKeyManagerProvider(
                    ValueOrExpression.newValue(securityStrategy.getCryptoManagerKeyManagerProviderName()));
            cryptoManager.setMasterKeyAlias(newValue("master-key"));

            // Ensure desired cipher transformation is available.
            final CryptoManagerCfgDefn cryptoManagerDefn = CryptoManagerCfgDefn.getInstance();
            final StringPropertyDefinition prop =
                    cryptoManagerDefn.getKeyWrappingTransformationPropertyDefinition();
            String defaultCipher = null;

            @SuppressWarnings("unchecked")
            final DefaultBehaviorProvider<String> p =
                    (DefaultBehaviorProvider<String>) prop.getDefaultBehaviorProvider();

            // Only a defined default counts, and only its first value is tested.
            if (p instanceof DefinedDefaultBehaviorProvider) {
                final Collection<String> defaultValues =
                        ((DefinedDefaultBehaviorProvider<String>) p).getDefaultValues();
                if (!defaultValues.isEmpty()) {
                    defaultCipher = defaultValues.iterator().next();
                }
            }
            // If the JVM cannot create the default transformation, the first alternative it
            // supports is set. When the default works, or no alternative does, the property stays
            // unset and the default applies.
            if (defaultCipher != null) {
                try {
                    Cipher.getInstance(defaultCipher);
                } catch (final GeneralSecurityException ex) {
                    // We could not use the default transformation. Try to find
                    // an alternative.
                    final String alternativeCipher = getAlternativeCipher();
                    if (alternativeCipher != null) {
                        cryptoManager.setKeyWrappingTransformation(newValue(alternativeCipher));
                    }
                }
            }

            cryptoManager.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_CANNOT_UPDATE_CRYPTO_MANAGER.get(e), e);
        }
    }

    /**
     * Tries the candidates in order and returns the first one the JVM can instantiate. It catches
     * `Throwable` so that any failure moves on to the next candidate, and returns null if none
     * work.
     */
    private String getAlternativeCipher() {
        for (final String cipher : new String[] {
                "RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING",
                "RSA/ECB/PKCS1Padding" }) {
            try {
                Cipher.getInstance(cipher);
                return cipher;
            } catch (final Throwable t) {
                // Try next one.
            }
        }
        return null;
    }

    private void configureLdap(final RootCfgClient config) throws SetupException {
        // When StartTLS is enabled, the plain LDAP handler is created with STARTTLS security, so it
        // allows StartTLS and receives the TLS protocol, cipher suite, key and trust manager
        // settings. A null port skips that handler.
        createLdapConnectionHandler(config, enableStartTls ? ConnectionSecurity.STARTTLS : ConnectionSecurity.NONE,
                ldapPort, ERR_SETUP_CANNOT_UPDATE_LDAP_PORT);
        // The secure handler always uses SSL, whatever the StartTLS flag says.
        createLdapConnectionHandler(config, ConnectionSecurity.SSL, ldapSecurePort, ERR_SETUP_CANNOT_UPDATE_LDAPS_PORT);
    }

    /**
     * Builds one LDAP handler, named LDAPS for SSL and LDAP otherwise. SSL sets use-ssl with
     * StartTLS off, STARTTLS clears use-ssl and allows StartTLS, and NONE clears both and adds no
     * TLS settings.
     */
    private void createLdapConnectionHandler(RootCfgClient config, ConnectionSecurity security, Integer listenPort,
            Arg1<Object> creationFailedMessage) throws SetupException {
        if (listenPort == null) {
            return;
        }
        try {
            final boolean useSsl = ConnectionSecurity.SSL.equals(security);
            final String name = useSsl ? "LDAPS" : "LDAP";
            final LdapConnectionHandlerCfgClient ldapHandler =
                    config.createConnectionHandler(LdapConnectionHandlerCfgDefn.getInstance(), name, null);
            ldapHandler.setEnabled(newValue(true));
            ldapHandler.setListenPort(newValue(listenPort));
            ldapHandler.setUseSsl(newValue(useSsl));
            ldapHandler.setAllowStartTls(newValue(ConnectionSecurity.STARTTLS.equals(security)));
            // TLS-related settings are applied both to SSL and to StartTLS handlers.
            if (!ConnectionSecurity.NONE.equals(security)) {
                ldapHandler.setSslCipherSuite(Expressions.asSetOfValueOrExpression(SetupUtils.getSupportedSecureCipherSuites()));
                ldapHandler.setSslProtocol(TLS_VERSIONS);
                ldapHandler.setKeyManagerProvider(newValue(keyManagerProviderName()));
                ldapHandler.setTrustManagerProvider(Expressions.asSetOfValueOrExpression(trustManagerProviderName()));
                if (certificateAliasesProvided()) {
                    ldapHandler.setSslCertNickname(Expressions.asSetOfValueOrExpression(getCertificateAliases()));
                }
            }
            ldapHandler.commit();
        } catch (final LdapException | AdminException e) {
            throw new SetupException(creationFailedMessage.get(e), e);
        }
    }

    /**
     * Returns early when neither HTTP port is set. Otherwise each configured handler is created,
     * and the JSON HTTP access logger is enabled once for both.
     */
    private void configureHttp(final RootCfgClient config) throws SetupException {
        if (httpPort == null && httpSecurePort == null) {
            return;
        }
        createHttpConnectionHandler(config, ConnectionSecurity.NONE, httpPort, ERR_SETUP_UPDATING_HTTP_PORT);
        createHttpConnectionHandler(config, ConnectionSecurity.SSL, httpSecurePort, ERR_SETUP_UPDATING_HTTPS_PORT);
        enableJsonFileBasedHttpAccessLogger(config);
    }

    /**
     * Names the handler HTTPS for SSL and HTTP otherwise. The API descriptor is disabled on both.
     * Key and trust providers depend on security not being NONE, while protocols and ciphers
     * depend on SSL; for the two values passed in here these conditions coincide.
     */
    private void createHttpConnectionHandler(final RootCfgClient config, ConnectionSecurity security, Integer listenPort,
            Arg1<Object> creationFailedMessage) throws SetupException {
        if (listenPort == null) {
            return;
        }
        try {
            final boolean useSsl = ConnectionSecurity.SSL.equals(security);
            final String name = useSsl ? "HTTPS" : "HTTP";
            final HttpConnectionHandlerCfgClient httpListener =
                    config.createConnectionHandler(HttpConnectionHandlerCfgDefn.getInstance(), name, null);
            httpListener.setEnabled(newValue(true));
            httpListener.setUseSsl(newValue(useSsl));
            httpListener.setListenPort(newValue(listenPort));
            if (!ConnectionSecurity.NONE.equals(security)) {
                httpListener.setKeyManagerProvider(newValue(keyManagerProviderName()));
                httpListener.setTrustManagerProvider(Expressions.asSetOfValueOrExpression(trustManagerProviderName()));
                if (certificateAliasesProvided()) {
                    httpListener.setSslCertNickname(Expressions.asSetOfValueOrExpression(getCertificateAliases()));
                }
            }
            httpListener.setApiDescriptorEnabled(newValue(false));
            if (useSsl) {
                httpListener.setSslProtocol(TLS_VERSIONS);
                httpListener.setSslCipherSuite(Expressions.asSetOfValueOrExpression(SetupUtils.getSupportedSecureCipherSuites()));
            }
            httpListener.commit();
        } catch (final LdapException | AdminException e) {
            throw new SetupException(creationFailedMessage.get(e), e);
        }
    }

    private void enableJsonFileBasedHttpAccessLogger(final RootCfgClient config) throws SetupException {
        try {
            // The publisher must already exist in the template under this name; this step only
            // enables it.
            final LogPublisherCfgClient loggerCfg =
                    config.getLogPublisher("Json File-Based HTTP Access Logger");
            loggerCfg.setEnabled(newValue(true));
            loggerCfg.commit();
        } catch (final LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_ENABLING_HTTP_ACCESS_LOGGER.get(e), e);
        }
    }

    /**
     * Takes the replication provider from the template and always applies the security settings.
     * The provider is enabled only if bootstrap servers were given or a replication port is set.
     * For example, port 8989 with no bootstrap servers enables it, creates a server on 8989 and
     * uses host:8989 as bootstrap.
     */
    private void configureReplication(final RootCfgClient config) throws SetupException {
        try {
            final ReplicationSynchronizationProviderCfgClient replicationCfg =
                    (ReplicationSynchronizationProviderCfgClient) config.getSynchronizationProvider(
                            "Multimaster Synchronization");
            configureReplicationSecurity(replicationCfg);
            configureBootstrapReplicationServers(replicationCfg);
            replicationCfg.setEnabled(newValue(!bootstrapReplicationServers.isEmpty() || replicationServerMustBeConfigured()));
            // The provider is committed before the replication server is created beneath it.
            replicationCfg.commit();

            if (replicationServerMustBeConfigured()) {
                final ReplicationServerCfgClient rsConf =
                        replicationCfg.createReplicationServer(ReplicationServerCfgDefn.getInstance(), null);
                rsConf.setReplicationPort(newValue(replicationPort));
                rsConf.commit();
            }
        } catch (final LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_REPLICATION_CONFIGURATION.get(e), e);
        }
    }

    /**
     * Applied even when replication stays disabled, so enabling it later finds the providers
     * already set.
     */
    private void configureReplicationSecurity(final ReplicationSynchronizationProviderCfgClient replicationCfg) {
        replicationCfg.setKeyManagerProvider(newValue(keyManagerProviderName()));
        if (certificateAliasesProvided()) {
            replicationCfg.setSslCertNickname(Expressions.asSetOfValueOrExpression(getCertificateAliases()));
        }
        replicationCfg.setTrustManagerProvider(Expressions.asSetOfValueOrExpression(trustManagerProviderName()));
    }

    private void configureBootstrapReplicationServers(final ReplicationSynchronizationProviderCfgClient replicationCfg) {
        // Explicit bootstrap servers take precedence over the local replication server. With
        // neither, the bootstrap property is left unchanged.
        if (!bootstrapReplicationServers.isEmpty()) {
            replicationCfg.setBootstrapReplicationServer(Expressions.asSetOfValueOrExpression(bootstrapReplicationServers));
        } else if (replicationServerMustBeConfigured()) {
            // No bootstrap servers given: this server's own replication server is the bootstrap server.
            HostPort dsToSetupHp = HostPort.valueOf(fullyQualifiedHostName + ":" + replicationPort);
            replicationCfg.setBootstrapReplicationServer(Expressions.asSetOfValueOrExpression(dsToSetupHp));
        }
    }

    /**
     * Acts only when the license file exists; otherwise nothing is marked as approved.
     */
    private void markLicenseAsAccepted() {
        final LicenseFile licenseFile = new LicenseFile();
        if (licenseFile.exists()) {
            licenseFile.markAsApproved();
            licenseFile.createLicenseApprovedFile();
        }
    }

    /**
     * Runs the Windows service step and the profiles, then removes the setup profiles directory
     * from the instance. If that deletion fails it is only logged as a warning.
     */
    private void preStartActions() throws SetupException {
        setupWindowsService();
        setupProfiles(console);
        final Path setupProfilesDir = instancePath.resolve(SetupConstants.SETUP_PROFILE_DIR_RELATIVE_PATH);
        try {
            SetupUtils.recursivelyDeleteDirectoryIfExists(setupProfilesDir);
        } catch (final IOException e) {
            ServerLoggers.TOOLS.warn(WARN_SETUP_DELETE_DIRECTORY, setupProfilesDir, e);
        }
    }

    private void setupWindowsService() throws SetupException {
        // Checks the platform again even though the setter already rejects enabling the service
        // elsewhere.
        if (enableWindowsService && OperatingSystem.isWindows()) {
            console.handleStartTask(INFO_PROGRESS_ENABLING_WINDOWS_SERVICE.get());
            final ByteStringBuilder out = new ByteStringBuilder();
            final ByteStringBuilder err = new ByteStringBuilder();
            // Captures the tool's output in memory. Standard error is logged as a warning and
            // standard output as a note, both tagged with the result's ordinal.
            try (final PrintStream outStream = new PrintStream(out);
                    final PrintStream errStream = new PrintStream(err);) {
                final ConfigureWindowsService configureService = new ConfigureWindowsService(outStream, errStream);
                final ConfigureWindowsService.EnableServiceReturnCode result = configureService.enableService();
                final int resultCode = result.ordinal();

                if (!err.isEmpty()) {
                    ServerLoggers.TOOLS.warn(ERR_SETUP_ENABLING_WINDOWS_SERVICE, resultCode, err);
                }
                ServerLoggers.TOOLS.note(INFO_SETUP_ENABLING_WINDOWS_SERVICE_OUTPUT, resultCode, out);

                // Success and already enabled both continue. Any other result fails setup, and the
                // task is left without a success end.
                switch (result) {
                case SERVICE_ENABLE_SUCCESS:
                case SERVICE_ALREADY_ENABLED:
                    // everything went fine; continue
                    break;

                default:
                    throw new SetupException(INFO_ERROR_ENABLING_WINDOWS_SERVICE.get());
                }
            }
            console.successEndTask();
        }
    }

    /**
     * Runs each profile in insertion order as its own console task, against the instance config
     * file. The profile version file is written only after all profiles succeed. A
     * `SetupException` removes the config and db directories, just as in `configure()`.
     */
    private void setupProfiles(final SetupConsole console) throws SetupException {
        if (profiles.isEmpty()) {
            return;
        }
        try {
            for (final Profile profile : profiles) {
                console.handleStartTask(INFO_SETUP_RUN_PROFILE.get(profile.getUserFriendlyName()));
                profile.run(instancePath().resolve(Installation.CONFIG_FILE_RELATIVE_PATH), console);
                console.successEndTask();
            }
            Profile.createProfileVersionFile(profiles, instancePath);
        } catch (SetupException e) {
            removeFilesAfterErrorToAllowRetry();
            throw e;
        }
    }

    /**
     * The archive is extracted before the plugin is registered in the configuration.
     */
    private void setupBackupCloudExtension(final RootCfgClient config) throws SetupException {
        unzipBackupCloudExtension();
        setupBackupCloudPlugin(config);
    }

    private void unzipBackupCloudExtension() throws SetupException {
        try {
            // The archive is read from the install directory's extensions folder and extracted
            // into the instance root.
            final File backupCloudExtensionZip = installPath
                    .resolve(SetupConstants.EXTENSIONS_DIR_RELATIVE_PATH)
                    .resolve("backup-cloud-extension.zip")
                    .toFile();

            org.evdevex.server.util.StaticUtils.extractZipArchive(backupCloudExtensionZip, instancePath.toFile(),
                    List.of(), List.of());
        } catch (final IOException e) {
            throw new SetupException(INFO_ERROR_INSTALLING_BACKUP_CLOUD_EXTENSIONS.get(e));
        }
    }

    /**
     * Creates an enabled initialization plugin named "Cloud Storage Plugin" with a fixed Java
     * class. Any exception is reported with the config-file message.
     */
    private void setupBackupCloudPlugin(final RootCfgClient config) throws SetupException {
        final Path configFile = configFilePath();
        try {
            final PluginCfgClient backupCloudPlugin = config.getPluginRoot().createPlugin(
                    PluginCfgDefn.getInstance(), "Cloud Storage Plugin", new ArrayList<>());
            backupCloudPlugin.setEnabled(newValue(true));
            backupCloudPlugin.setJavaClass(newValue("com.braledex.opendj.server.backup.cloud.CloudStoragePlugin"));
            backupCloudPlugin.setPluginType(List.of(newValue(PluginCfgDefn.PluginType.INITIALIZATION)));
            backupCloudPlugin.commit();
        } catch (final Exception e) {
            throw new SetupException(ERR_SETUP_MANAGEMENT_CONTEXT_FROM_CONFIG.get(configFile, e), e);
        }
    }

    /**
     * Does nothing when server start is off. Otherwise it runs start-ds from the install directory
     * as an external process with --timeout 0. A non-zero exit code and a failure to launch
     * produce different errors.
     */
    private void startServer() throws SetupException {
        if (!startServer) {
            return;
        }
        try {
            console.handleStartTask(INFO_PROGRESS_STARTING_NON_VERBOSE.get());
            final int retCode = SetupUtils.runToolInExternalProcess(installPath, "start-ds", "--timeout", "0");
            if (retCode != 0) {
                throw new SetupException(INFO_ERROR_STARTING_SERVER.get());
            }
            console.successEndTask();
        } catch (final IOException e) {
            throw new SetupException(INFO_ERROR_STARTING_SERVER_CODE.get(e), e);
        }
    }

    @Override
    public Path installPath() {
        return installPath;
    }

    @Override
    public Path instancePath() {
        // Gives the same fallback that `setup()` applies, so callers get a usable path before
        // `setup()` runs.
        return instancePath != null ? instancePath : installPath;
    }

    @Override
    public String keyManagerProviderName() {
        // Delegates to the current strategy, so the result follows whichever TLS setter was called
        // last.
        return securityStrategy.getKeyManagerProviderName();
    }

    @Override
    public String trustManagerProviderName() {
        return securityStrategy.getTrustManagerProviderName();
    }

    private Collection<String> getCertificateAliases() {
        return securityStrategy.getCertificateAliases();
    }

    private boolean certificateAliasesProvided() {
        // An empty alias collection leaves certificate nicknames at their template values on every
        // listener and on replication.
        return !getCertificateAliases().isEmpty();
    }

    private boolean replicationServerMustBeConfigured() {
        // The replication port alone decides whether a local replication server is created.
        return replicationPort != null;
    }

    public DeploymentId getDeploymentId() {
        // Throws `NullPointerException` if no deployment ID was set. Otherwise it returns the ID
        // held by the supplier.
        return deploymentIdGenerationStrategy.get();
    }

    public Integer getReplicationPort() {
        // Null when no local replication server is configured.
        return replicationPort;
    }
}
