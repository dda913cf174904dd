package org.braledex.opendj.setup.model;

import static com.braledex.opendj.util.OperatingSystem.isWindows;
import static com.braledex.opendj.util.StaticUtils.getBytes;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Collections.singletonList;
import static org.braledex.opendj.ldap.ConnectionSecurity.NONE;
import static org.braledex.opendj.ldap.ConnectionSecurity.SSL;
import static org.braledex.opendj.ldif.Ldif.copyTo;
import static org.braledex.opendj.ldif.Ldif.patch;
import static org.braledex.opendj.setup.model.SetupConstants.KEYSTORE_PIN_FILE_RELATIVE_PATH;
import static org.braledex.opendj.setup.model.SetupUtils.copyNoOverwrite;
import static org.braledex.opendj.setup.model.SetupUtils.createFile;
import static org.braledex.opendj.setup.model.SetupUtils.validateDn;
import static org.braledex.opendj.setup.model.SetupUtils.validatePortIsInRange;
import static org.braledex.util.Reject.checkNotNull;
import static org.braledex.util.Reject.ifNull;
import static org.evdevex.messages.SetupMessages.*;
import static org.evdevex.messages.ToolMessages.ERR_CONFIGDS_CANNOT_ENABLE_KEYMANAGER;
import static org.evdevex.messages.ToolMessages.ERR_CONFIGDS_CANNOT_UPDATE_ADMIN_CONNECTOR_PORT;
import static org.evdevex.messages.ToolMessages.ERR_CONFIGDS_CANNOT_UPDATE_CRYPTO_MANAGER;
import static org.evdevex.messages.ToolMessages.ERR_CONFIGDS_CANNOT_UPDATE_ROOT_USER;
import static org.evdevex.messages.ToolMessages.ERR_INSTALLDS_CANNOT_BIND_TO_PORT;
import static org.evdevex.messages.ToolMessages.ERR_INSTALLDS_CANNOT_BIND_TO_PRIVILEGED_PORT;
import static org.evdevex.messages.ToolMessages.ERR_TOOL_CANNOT_WRITE_FILE;

import com.braledex.opendj.cli.ArgumentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.crypto.Cipher;

import org.braledex.guava.common.annotations.VisibleForTesting;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.ConfigurationFramework;
import org.braledex.opendj.config.DefaultBehaviorProvider;
import org.braledex.opendj.config.DefinedDefaultBehaviorProvider;
import org.braledex.opendj.config.StringPropertyDefinition;
import org.braledex.opendj.config.client.ManagementContext;
import org.braledex.opendj.config.client.ldap.LdapManagementContext;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldif.ChangeRecordReader;
import org.braledex.opendj.ldif.EntryReader;
import org.braledex.opendj.ldif.EntryWriter;
import org.braledex.opendj.ldif.LdifChangeRecordReader;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.server.config.client.AdministrationConnectorCfgClient;
import org.braledex.opendj.server.config.client.CryptoManagerCfgClient;
import org.braledex.opendj.server.config.client.DigestMd5SaslMechanismHandlerCfgClient;
import org.braledex.opendj.server.config.client.FileBasedKeyManagerProviderCfgClient;
import org.braledex.opendj.server.config.client.HttpConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.HttpEndpointCfgClient;
import org.braledex.opendj.server.config.client.LogPublisherCfgClient;
import org.braledex.opendj.server.config.client.Pkcs11KeyManagerProviderCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.client.RootDnUserCfgClient;
import org.braledex.opendj.server.config.meta.CryptoManagerCfgDefn;
import org.braledex.opendj.server.config.meta.FileBasedKeyManagerProviderCfgDefn;
import org.braledex.opendj.server.config.meta.HttpConnectionHandlerCfgDefn;
import org.braledex.opendj.server.config.meta.Pkcs11KeyManagerProviderCfgDefn;
import org.braledex.opendj.setup.model.Security.KeyStoreComponent;
import org.braledex.util.Utils;
import org.evdevex.server.extensions.PBKDF2PasswordStorageScheme;
import org.evdevex.server.tools.ConfigureWindowsService;
import org.evdevex.server.types.DirectoryException;

/** Base class for performing OpenDJ setup. */
public abstract class Setup<T extends Setup<T>> {
    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

    @VisibleForTesting
    public static final String JVM_TRUST_MANAGER_PROVIDER = "JVM Trust Manager";
    static final String BLIND_TRUST_MANAGER_PROVIDER = "Blind Trust";
    private static final String ROOT_USER_NAME = "Directory Manager";
    /**
     * DN of the root user entry in the configuration. This is distinct from rootUserDn, which is
     * only set as that entry's alternate bind DN.
     */
    private static final Dn ROOT_USER_DN =
            Dn.valueOf("cn=" + ROOT_USER_NAME + ",cn=Root DNs, cn=config", Schema.getCoreSchema());
    static final String DEFAULT_KEY_MANAGER_PROVIDER = "Default Key Manager";

    /**
     * No-op default, so progress reporting needs no null checks when no console is set.
     */
    private final class NullSetupConsole implements SetupConsole {
        @Override
        public void handleInfo(LocalizableMessage message) {
        }

        @Override
        public void handleStartTask(LocalizableMessage task) {
        }

        @Override
        public void successEndTask() {
        }

        @Override
        public void handleError(LocalizableMessage errorMessage) {
        }

    }

    /**
     * Maps each port assigned so far to the label of its connector, so two connectors cannot share
     * a port.
     */
    private final Map<Integer, String> portNumbers = new HashMap<>();

    private Integer adminPort;
    private boolean checkPortAvailability = true;
    private boolean enableWindowsService;
    private String fullyQualifiedHostName;
    private Integer httpPort;
    private Integer httpSecurePort;
    /**
     * Defaults to the absolute current working directory.
     */
    private Path installPath = Paths.get(".").toAbsolutePath();
    private Path instancePath;
    /**
     * Defaults to a self-signed certificate unless secureWith() replaces it.
     */
    private KeyStoreComponent keyStoreComponent = Security.selfSignedCertificate();
    private Dn rootUserDn = Dn.valueOf("cn=" + ROOT_USER_NAME);
    private String rootUserPassword;
    private boolean startServer = true;
    private boolean productionModeEnabled;
    private SetupConsole console = new NullSetupConsole();

    Setup() {
    }

    /**
     * Configure the instance admin connector port.
     *
     * @param adminPort
     *         The port number.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the value is invalid or if the port has been assigned to a different connection handler.
     */
    public final T adminPort(final int adminPort) throws ArgumentException {
        // The current value is passed in so that re-setting or moving this connector's port is not
        // reported as a conflict with itself.
        this.adminPort = validateFreePort(INFO_SETUP_ADMIN_CONNECTOR_PORT.get(), this.adminPort, adminPort);
        return getThis();
    }

    /**
     * Allows to disable the port checks when creating the server instance.
     * <p>
     * If port checks are disabled, a valid port number is still required for the HTTP, HTTPS and Administration
     * connectors.
     *
     * @param checkPorts
     *         {@code true} to enable port checks.
     * @return This {@link Setup} instance, used for chaining.
     */
    public final T checkPortAvailability(final boolean checkPorts) {
        // Takes effect only for ports set after this call, so call it before the port setters.
        this.checkPortAvailability = checkPorts;
        return getThis();
    }

    /**
     * Enable/disable the Windows service property.
     *
     * @param enableWindowsService
     *         Set to {@code true} to enable the Windows service.
     * @throws ArgumentException
     *         If {@code enableWindowsService} is set to {@code true} and the server is not being installed on
     *         Windows.
     */
    public final T enableWindowsService(final boolean enableWindowsService) throws ArgumentException {
        this.enableWindowsService = validateEnabledWindowsService(enableWindowsService);
        return getThis();
    }

    /**
     * Set the fully qualified host name to use for secure network communications.
     *
     * @param fullyQualifiedHostName
     *         The fully qualified host name.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the parameter is {@code null} or blank.
     */
    public final T fullyQualifiedHostName(final String fullyQualifiedHostName) throws ArgumentException {
        if (Utils.isBlank(checkNotNull(fullyQualifiedHostName))) {
            throw new ArgumentException(ERR_SETUP_BLANK_HOST_NAME.get());
        }
        this.fullyQualifiedHostName = fullyQualifiedHostName;
        return getThis();
    }

    /**
     * Enable an HTTP connection handler on the provided port.
     *
     * @param httpPort
     *         The port number.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the value is not between 0 and 65535 or if the port is already in use or if the port has been assigned
     *         to a different connection handler.
     */
    public final T httpPort(final int httpPort) throws ArgumentException {
        this.httpPort = validateFreePort(INFO_SETUP_HTTP_PORT.get(), this.httpPort, httpPort);
        return getThis();
    }

    /**
     * Disable the HTTP connection handler.
     *
     * @return This {@link Setup} instance, used for chaining.
     */
    public final T disableHttpConnectionHandler() {
        // Releases the port so another connector may claim it.
        removePort(httpPort);
        this.httpPort = null;
        return getThis();
    }

    /**
     * Enable an HTTPS connection handler on the provided port.
     *
     * @param httpSecurePort
     *         The port number.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the value is not between 0 and 65535 or if the port is already in use or if the port has been assigned
     *         to a different connection handler.
     */
    public final T httpSecurePort(final int httpSecurePort) throws ArgumentException {
        this.httpSecurePort = validateFreePort(INFO_SETUP_HTTPS_PORT.get(), this.httpSecurePort, httpSecurePort);
        return getThis();
    }

    /**
     * Disable the HTTPS connection handler.
     *
     * @return This {@link Setup} instance, used for chaining.
     */
    public final T disableHttpSecureConnectionHandler() {
        removePort(httpSecurePort);
        this.httpSecurePort = null;
        return getThis();
    }

    /**
     * Set the base installation directory to {@code installDirectory}.
     *
     * @param installDirectory
     *         The installation directory.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the installation directory is {@code null} or does not exist or is not a directory.
     * @see #instanceDirectory(java.lang.String)
     */
    public final T installDirectory(final String installDirectory) throws ArgumentException {
        return installDirectory(Paths.get(checkNotNull(installDirectory)).toAbsolutePath());
    }

    /**
     * Set the base installation directory to {@code installPath}.
     *
     * @param installPath
     *         The installation directory.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the installation directory is {@code null} or does not exist or is not a directory.
     * @see #instanceDirectory(java.nio.file.Path)
     */
    public final T installDirectory(final Path installPath) throws ArgumentException {
        this.installPath = validateExistingDirectory(installPath, ERR_SETUP_INVALID_INSTALL_PATH);
        return getThis();
    }

    /**
     * Set the directory containing the OpenDJ server configuration.
     * <p>
     * The parent directory of the {@code instanceDirectory} must exist.
     *
     * @param instanceDirectory
     *         The configuration directory.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the directory is {@code null} or if the parent directory of {@code instanceDirectory} does not exist
     *         or is not a directory or if the instanceDirectory exists but is not a directory or if the
     *         instanceDirectory does not exist and cannot be created.
     */
    public final T instanceDirectory(final String instanceDirectory) throws ArgumentException {
        return instanceDirectory(Paths.get(checkNotNull(instanceDirectory)).toAbsolutePath());
    }

    /**
     * Set the directory containing the OpenDJ server configuration.
     * <p>
     * The parent directory of the {@code instanceDirectory} must exist.
     *
     * @param instancePath
     *         The configuration directory.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the directory is {@code null} or if the parent directory of {@code instanceDirectory} does not exist
     *         or is not a directory or if the instanceDirectory exists but is not a directory or if the
     *         instanceDirectory does not exist and cannot be created.
     */
    public final T instanceDirectory(final Path instancePath) throws ArgumentException {
        this.instancePath = validateInstancePath(instancePath);
        return getThis();
    }

    /**
     * Secure the various OpenDJ server connections with the provided keystore component.
     *
     * @param keyStoreComponent
     *         The component to use.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the component is {@code null} or cannot be validated (for example the keystore cannot be loaded, ..)
     */
    public final T secureWith(final KeyStoreComponent keyStoreComponent) throws ArgumentException {
        ifNull(keyStoreComponent, "security data can not be null");
        // Validation runs before assignment, so a rejected component leaves the previous one in
        // place.
        keyStoreComponent.validate();
        this.keyStoreComponent = keyStoreComponent;
        return getThis();
    }

    /**
     * Set the root user DN.
     *
     * @param rootUserDn
     *         The root user DN.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the DN is {@code null} or empty or cannot be parsed into a valid {@link Dn}.
     */
    public final T rootUserDn(final String rootUserDn) throws ArgumentException {
        return rootUserDn(validateDn(rootUserDn, ERR_SETUP_ROOT_USER_EMPTY_DN, ERR_SETUP_ROOT_USER_INVALID_DN));
    }

    /**
     * Set the root user DN.
     *
     * @param rootUserDn
     *         The root user DN.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the DN is {@code null} or empty.
     */
    public final T rootUserDn(final Dn rootUserDn) throws ArgumentException {
        this.rootUserDn = validateDn(rootUserDn, ERR_SETUP_ROOT_USER_EMPTY_DN);
        return getThis();
    }

    /**
     * Set the root user password.
     *
     * @param rootUserPassword
     *         The root user password.
     * @return This {@link Setup} instance, used for chaining.
     * @throws ArgumentException
     *         If the password is {@code null} or shorter than 8 characters long.
     */
    public final T rootUserPassword(final String rootUserPassword) throws ArgumentException {
        // The length counts UTF-16 chars: a 7-character password is rejected and an 8-character
        // one is accepted.
        if (checkNotNull(rootUserPassword).length() < 8) {
            throw new ArgumentException(ERR_SETUP_PASSWORD_TOO_SHORT.get(8));
        }
        this.rootUserPassword = rootUserPassword;
        return getThis();
    }

    /**
     * Start the server at the end of the configuration.
     *
     * @param startServer
     *         {@code true} means that the server will be started during the {@link #setup()} method.
     * @return This {@link Setup} instance, used for chaining.
     */
    public T startServer(final boolean startServer) throws ArgumentException {
        this.startServer = startServer;
        return getThis();
    }

    /**
     * Configure the new instance for production (ie disallow insecure behaviors).
     *
     * @param enableProductionMode
     *         {@code true} means that the instance will be configured for production (ie don't allow insecure
     *         behaviors).
     * @return This {@link Setup} instance, used for chaining.
     */
    public final T productionModeEnabled(final boolean enableProductionMode) {
        this.productionModeEnabled = enableProductionMode;
        return getThis();
    }

    /**
     * Set an interface allowing to provide "real-time" feedback of the setup progress.
     *
     * @param console
     *         An implementation of the {@link SetupConsole} interface.
     * @return This {@link Setup} instance, used for chaining.
     */
    public final T console(final SetupConsole console) {
        this.console = checkNotNull(console, "setup console can not be null");
        return getThis();
    }

    /**
     * Actually configure the server.
     *
     * @throws SetupException
     *         If an exception occurs while configuring the server (e.g. error while writing configuration file, ldif
     *         imports, ..) and cannot be fixed by setup.
     */
    public final void setup() throws SetupException {
        // The instance directory defaults to the install directory. This must happen before
        // validate(), which reads instancePath. When the two paths are equal, no instance.loc file
        // is written.
        if (instancePath == null) {
            instancePath = installPath;
        }
        // Order matters. Inputs are checked first, then the template is copied and configured.
        // Pre-start actions run before the server is started, and post-start actions only after a
        // successful start.
        validate();
        configure();
        preStartActions();
        startServer();
        postStartActions();
    }

    final int validateFreePort(final LocalizableMessage portName, final Integer previousValue, final int portNumber)
            throws ArgumentException {
        validatePort(portName, previousValue, portNumber);

        if (checkPortAvailability && !portIsFree(portNumber)) {
            throw new ArgumentException(isPrivilegedPort(portNumber)
                ? ERR_INSTALLDS_CANNOT_BIND_TO_PRIVILEGED_PORT.get(portNumber)
                : ERR_INSTALLDS_CANNOT_BIND_TO_PORT.get(portNumber));
        }
        return portNumber;
    }

    final void removePort(final Integer port) {
        if (port == null) {
            return;
        }
        portNumbers.remove(port);
    }

    private void validatePort(final LocalizableMessage portName, final Integer previousValue, final int portNumber)
            throws ArgumentException {
        // Setting a connector to the port it already holds skips the range and conflict checks, so
        // setters can be repeated with the same value. validateFreePort still runs the
        // availability check afterwards.
        if (previousValue != null && previousValue == portNumber) {
            return;
        }

        validatePortIsInRange(portName, portNumber);

        final String conflictingPortName = portNumbers.get(portNumber);
        if (conflictingPortName != null) {
            throw new ArgumentException(ERR_SETUP_PORT_ALREADY_SPECIFIED.get(portName, portNumber, conflictingPortName));
        }

        // The new port is recorded before the previous one is released, and only after the
        // conflict check passes. Moving the admin port from 4444 to 5444 therefore leaves only
        // 5444 mapped to the admin label. HashMap.remove(null) is a no-op on the first assignment.
        portNumbers.put(portNumber, portName.toString());
        portNumbers.remove(previousValue);
    }

    private boolean isPrivilegedPort(final int portNumber) {
        // Port 1024 itself counts as privileged here. On Windows no port is privileged, so the
        // plain bind error is reported there.
        return portNumber <= 1024 && !isWindows();
    }

    /**
     * A port counts as free only if a wildcard bind succeeds and a connect to it then fails within
     * 1000 ms. A successful connect means something is still accepting on that port.
     */
    private boolean portIsFree(final int port) {
        final InetSocketAddress socketAddress = new InetSocketAddress(port);
        // Check that we are able to bind.
        try (ServerSocket s = new ServerSocket()) {
            // SO_REUSEADDR lets a port held only by sockets in TIME_WAIT be bound, avoiding a
            // false "in use" result. It is skipped on Windows because there the option allows
            // binding over a port another process is actively using.
            if (!isWindows()) {
                s.setReuseAddress(true);
            }
            s.bind(socketAddress);
        } catch (IOException e1) {
            return false;
        }

        // Let's try to connect (instead of listening) using a Socket.
        try (Socket s = new Socket()) {
            s.connect(socketAddress, 1000);
        } catch (IOException e) {
            return true;
        }
        return false;
    }

    private Path validateExistingDirectory(final Path path,
            final LocalizableMessageDescriptor.Arg1<Object> errorMessage) throws ArgumentException {
        final File folder = checkNotNull(path.toFile());
        if (!folder.exists() || !folder.isDirectory()) {
            throw new ArgumentException(errorMessage.get(path));
        }
        return path;
    }

    /**
     * The parent must already exist. A missing instance directory is created with a single mkdir
     * while the argument is being set, not during setup().
     */
    private Path validateInstancePath(final Path instancePath) throws ArgumentException {
        ifNull(instancePath, "instance path cannot be null");

        final File instancePathFile = instancePath.toAbsolutePath().toFile();
        final File parent = instancePath.toAbsolutePath().getParent().toFile();
        if (!parent.exists() || !parent.isDirectory()) {
            throw new ArgumentException(ERR_SETUP_INSTANCE_PARENT_PATH_NOT_VALID_DIRECTORY.get(parent.toString()));
        }

        if (instancePathFile.exists()) {
            if (!instancePathFile.isDirectory()) {
                throw new ArgumentException(ERR_SETUP_INSTANCE_PATH_MUST_BE_A_DIRECTORY.get());
            }
        } else if (!instancePathFile.mkdir()) {
            throw new ArgumentException(ERR_SETUP_CREATING_INSTANCE_DIRECTORY.get(instancePath));
        }
        return instancePath;
    }

    private boolean validateEnabledWindowsService(final boolean enableWindowsService) throws ArgumentException {
        if (enableWindowsService && !isWindows()) {
            throw new ArgumentException(ERR_SETUP_ENABLE_WINDOWS_SERVICE.get());
        }
        return enableWindowsService;
    }

    // here is the code once the parameters have been parsed and saved in memory
    private void validate() throws SetupException {
        console.handleStartTask(INFO_SETUP_VALIDATE_INPUTS_START.get());
        checkNotNull(adminPort, "The mandatory administration port is missing");
        checkNotNull(fullyQualifiedHostName, "The mandatory fully qualified host name is missing");
        checkNotNull(rootUserPassword, "The mandatory root user password is missing");

        // Both the install location and the instance directory must be free of an earlier
        // installation.
        SetupUtils.validateInstanceLocFileNotPresent(installPath);
        if (SetupUtils.serverAlreadyInstalled(instancePath)) {
            throw new SetupException(ERR_SETUP_INSTANCE_ALREADY_CONFIGURED.get());
        }
        validateSubCommand();
        console.successEndTask();
    }

    private void configure() throws SetupException {
        try {
            // Existing files in the instance directory are kept. Every later configuration step
            // edits the config.ldif and java.properties that this copy provides.
            copyNoOverwrite(new File(installPath.toFile(), "template"), instancePath.toFile());
            secureDefaultConfigurationIfNeeded();
            configureCertificate();
            createInstanceLocFile();
            configureServer();
            markLicenseAsAccepted();
        } catch (SetupException e) {
            removeFilesAfterConfigurationError();
            throw e;
        }
    }

    private void removeFilesAfterConfigurationError() {
        final Path instanceLocPath = SetupUtils.getActiveInstanceLocFile(installPath);
        // An active instance.loc means the instance lives apart from the install directory.
        final boolean splitInstallInstance = instanceLocPath != null;
        try {
            SetupUtils.recursivelyDeleteDirectoryIfExists(instancePath.resolve("config"));
            SetupUtils.recursivelyDeleteDirectoryIfExists(instancePath.resolve("db"));
            if (splitInstallInstance) {
                Files.delete(instanceLocPath);
            }
        } catch (IOException e) {
            console.handleInfo(splitInstallInstance
                    ? WARN_SETUP_REMOVING_FILES_AFTER_FAILURE_WITH_INSTANCE_LOC.get(instanceLocPath)
                    : WARN_SETUP_REMOVING_FILES_AFTER_FAILURE.get());
        }
    }

    private void secureDefaultConfigurationIfNeeded() throws SetupException {
        // Outside production mode the secure configuration patch is not applied. Its file is still
        // removed in preStartActions().
        if (!productionModeEnabled) {
            return;
        }
        try {
            patchConfiguration(instancePath.resolve(SetupConstants.SECURE_CONFIG_LDIF_PATCH));
        } catch (IOException e) {
            throw new SetupException(ERR_SETUP_PATCH_CONFIG_LDIF.get(e.getLocalizedMessage()), e);
        }
    }

    final void patchConfiguration(final Path configPatch) throws IOException {
        try (final ChangeRecordReader changeReader =
                new LdifChangeRecordReader(new FileInputStream(configPatch.toFile()))) {
            patchConfiguration(changeReader);
        }
    }

    /**
     * The patch is written to a temporary LDIF file and copied over config.ldif only after both
     * streams are closed. An exception while patching therefore leaves config.ldif unchanged.
     */
    private void patchConfiguration(final ChangeRecordReader patch) throws IOException {
        final File configFile = instancePath.resolve("config").resolve("config.ldif").toFile();
        final Path tmpConfig = SetupUtils.tmpLdifFile("opendj-config");
        try (final EntryReader reader = new LdifEntryReader(new FileInputStream(configFile));
                final EntryWriter writer = new LdifEntryWriter(new FileOutputStream(tmpConfig.toFile()))) {
            copyTo(patch(reader, patch), writer);
        }
        // REPLACE_EXISTING is required because config.ldif already exists from the template.
        Files.copy(tmpConfig, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void configureCertificate() throws SetupException {
        console.handleStartTask(INFO_PROGRESS_UPDATING_CERTIFICATES.get());
        try {
            keyStoreComponent.configureSecurity(instancePath, fullyQualifiedHostName);
        } catch (Exception e) {
            throw new SetupException(INFO_ERROR_CONFIGURING_CERTIFICATE.get(), e);
        }
        console.successEndTask();
    }

    private void configureServer() throws SetupException {
        console.handleStartTask(INFO_SETUP_CONFIGURE_SERVER.get());

        // These two steps edit files directly and run before the LDIF management context is opened
        // on config.ldif.
        writeJavaHomeProperty();
        configureRootUserBindPassword();
        final Path configFile = instancePath.resolve("config").resolve("config.ldif");
        // The configuration framework is initialised before any management context is created from
        // the LDIF file.
        ConfigurationFramework.getInstance().initializeSilently();
        // The steps below all act through one context on the same config.ldif. Each commits its
        // own changes, so an earlier commit has already been applied when a later step throws.
        try (final ManagementContext context = LdapManagementContext.newLdifManagementContext(configFile)) {
            final RootCfgClient config = context.getRootConfiguration();
            configureKeyManager(config);
            configureRootUserBindDn(config);
            configureAdministrationConnector(config);
            configureSaslDigestMd5HostName(config);
            configureCryptoCipher(config);
            configureHttp(config);
            configureSubCommand(config);
        } catch (IOException e) {
            throw new SetupException(ERR_SETUP_MANAGEMENT_CONTEXT_FROM_CONFIG.get(configFile,
                    e.getLocalizedMessage()), e);
        }

        console.successEndTask();
    }

    private void createInstanceLocFile() throws SetupException {
        // No instance.loc is needed when the instance lives inside the install directory.
        if (installPath.equals(instancePath)) {
            return;
        }

        // The first candidate location that does not exist yet and whose parent directory exists
        // and is writable wins. If none qualifies, the error lists every candidate.
        final List<Path> instanceLocLocations = Installation.getSupportedInstanceLocFileLocation(installPath);
        for (Path instanceLoc : instanceLocLocations) {
            final File instanceLocFile = instanceLoc.toFile();
            if (writableNonExistingFile(instanceLocFile)) {
                try {
                    createFile(instanceLoc, singletonList(instancePath.toString()));
                    // Paths are refreshed so Installation resolves the instance through the newly
                    // written instance.loc.
                    Installation.getInstance().refreshPaths();
                    return;
                } catch (SetupException e) {
                    throw new SetupException(ERR_SETUP_CREATE_INSTANCE_LOC_FILE.get(e.getLocalizedMessage()), e);
                }
            }
        }
        throw new SetupException(ERR_TOOL_CANNOT_WRITE_FILE.get("setup", Utils.joinAsString(", ", instanceLocLocations)));
    }

    private boolean writableNonExistingFile(final File f) {
        return !f.exists() && f.getParentFile().exists() && f.getParentFile().canWrite();
    }

    /**
     * The java.home system property takes precedence over the OPENDJ_JAVA_HOME environment
     * variable. If both are null or empty, java.properties is left untouched.
     */
    private void writeJavaHomeProperty() throws SetupException {
        String javaHome;
        final String javaHomeSystem = System.getProperty("java.home");
        if (javaHomeSystem != null && !javaHomeSystem.isEmpty()) {
            javaHome = javaHomeSystem;
        } else {
            javaHome = System.getenv("OPENDJ_JAVA_HOME");
        }
        if (javaHome == null || javaHome.isEmpty()) {
            return;
        }

        final Path javaPropertiesPath = Paths.get(instancePath.toString(), "config", "java.properties");
        List<String> lines;
        try {
            lines = Files.readAllLines(javaPropertiesPath, UTF_8);
        } catch (IOException e) {
            throw new SetupException(ERR_SETUP_UNABLE_TO_EDIT_JAVA_HOME.get(e.getLocalizedMessage()), e);
        }
        final ListIterator<String> it = lines.listIterator();
        while (it.hasNext()) {
            final String line = it.next();
            // Only a line exactly equal to this text is rewritten. With java.home=/opt/jdk it
            // becomes "default.java-home=/opt/jdk". Lines with other spacing or values stay as
            // they are.
            if (line.equals("default.java-home=$JAVA_HOME")) {
                it.set(line.replace("$JAVA_HOME", javaHome));
            }
        }
        createFile(javaPropertiesPath, lines);
    }

    private void configureRootUserBindDn(final RootCfgClient config) throws SetupException {
        try {
            final RootDnUserCfgClient rootUser = config.getRootDn().getRootDnUser(ROOT_USER_NAME);
            // rootUserDn defaults to "cn=Directory Manager". Whatever value is set becomes the
            // alternate bind DN of the fixed root entry.
            rootUser.setAlternateBindDn(Collections.singletonList(rootUserDn));
            rootUser.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_CONFIGDS_CANNOT_UPDATE_ROOT_USER.get(e.getLocalizedMessage()), e);
        }
    }

    private void configureRootUserBindPassword() throws SetupException {
        try {
            // The password hash goes onto the fixed root entry under cn=config. The user-chosen
            // root DN is attached to that same entry later, as its alternate bind DN.
            final String encodedPassword = PBKDF2PasswordStorageScheme.encodeOffline(getBytes(rootUserPassword));
            patchConfiguration(new LdifChangeRecordReader(
                    "dn: " + ROOT_USER_DN,
                    "changetype: modify",
                    "replace: userPassword",
                    "userPassword: " + encodedPassword));
        } catch (DirectoryException e) {
            throw new SetupException(ERR_SETUP_ENCODING_PASSWORD.get(e.getLocalizedMessage()), e);
        } catch (IOException e) {
            throw new SetupException(ERR_SETUP_CONFIGURING_PASSWORD.get(e.getLocalizedMessage()), e);
        }
    }

    private void configureKeyManager(final RootCfgClient config) throws SetupException {
        // Key store types not listed here create no key manager provider.
        switch (keyStoreComponent.keyStoreType) {
        case PKCS11:
            configurePkcs11KeyStore(config);
            break;
        case JKS:
        case JCEKS:
        case PKCS12:
            configureFileBasedKeyStore(config);
            break;
        }
    }

    private void configurePkcs11KeyStore(final RootCfgClient config) throws SetupException {
        try {
            final Pkcs11KeyManagerProviderCfgClient pkcs11StoreProvider =
                    config.createKeyManagerProvider(Pkcs11KeyManagerProviderCfgDefn.getInstance(),
                            DEFAULT_KEY_MANAGER_PROVIDER, null);
            pkcs11StoreProvider.setEnabled(true);
            // The password provider calls back setPasswordFile, which sets the pin file property.
            // This must happen before commit() so the property is saved.
            keyStoreComponent.getPasswordProvider().configure(instancePath,
                    new Security.PasswordFileConfig(KEYSTORE_PIN_FILE_RELATIVE_PATH) {
                @Override
                void setPasswordFile(final String filePath) {
                    pkcs11StoreProvider.setKeyStorePinFile(filePath);
                }
            });
            pkcs11StoreProvider.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_CANNOT_CREATE_PKCS11_KEYMANAGER.get(e.getLocalizedMessage()), e);
        }
    }

    private void configureFileBasedKeyStore(final RootCfgClient config) throws SetupException {
        try {
            final FileBasedKeyManagerProviderCfgClient fileBasedStoreProvider =
                    config.createKeyManagerProvider(FileBasedKeyManagerProviderCfgDefn.getInstance(),
                            DEFAULT_KEY_MANAGER_PROVIDER, null);
            fileBasedStoreProvider.setEnabled(true);

            fileBasedStoreProvider.setKeyStoreType(keyStoreComponent.getKeyStoreType());
            fileBasedStoreProvider.setKeyStoreFile(keyStoreComponent.getKeyStoreFilePath().toString());
            // Same ordering rule as for PKCS#11: the pin file property is set by the callback
            // before commit().
            keyStoreComponent.getPasswordProvider().configure(instancePath,
                    new Security.PasswordFileConfig(KEYSTORE_PIN_FILE_RELATIVE_PATH) {
                @Override
                void setPasswordFile(final String filePath) {
                    fileBasedStoreProvider.setKeyStorePinFile(filePath);
                }
            });
            fileBasedStoreProvider.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_CONFIGDS_CANNOT_ENABLE_KEYMANAGER.get(e.getLocalizedMessage()), e);
        }
    }

    private void configureAdministrationConnector(final RootCfgClient config) throws SetupException {
        try {
            final AdministrationConnectorCfgClient adminConnector = config.getAdministrationConnector();
            adminConnector.setListenPort(adminPort);
            adminConnector.setKeyManagerProvider(DEFAULT_KEY_MANAGER_PROVIDER);
            adminConnector.setTrustManagerProvider(JVM_TRUST_MANAGER_PROVIDER);
            if (certificateAliasesProvided()) {
                adminConnector.setSslCertNickname(getCertificateAliases());
            }
            adminConnector.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_CONFIGDS_CANNOT_UPDATE_ADMIN_CONNECTOR_PORT.get(e.getLocalizedMessage()), e);
        }
    }

    private void configureSaslDigestMd5HostName(final RootCfgClient config) throws SetupException {
        try {
            // The cast requires the template's DIGEST-MD5 handler to be of the DIGEST-MD5 handler
            // type.
            final DigestMd5SaslMechanismHandlerCfgClient digestMd5Sasl =
                    (DigestMd5SaslMechanismHandlerCfgClient) config.getSaslMechanismHandler("DIGEST-MD5");
            digestMd5Sasl.setServerFqdn(fullyQualifiedHostName);
            // In production mode the handler is disabled, but its FQDN is still written.
            if (productionModeEnabled) {
                digestMd5Sasl.setEnabled(false);
            }
            digestMd5Sasl.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_CANNOT_UPDATE_DIGEST_MD5_FQDN.get(e.getLocalizedMessage()), e);
        }
    }

    /**
     * Only the first default value of the key wrapping transformation is checked. If the JVM
     * cannot create that cipher, the first available alternative is set. If none is available, the
     * default stays.
     */
    private void configureCryptoCipher(final RootCfgClient config) throws SetupException {
        final CryptoManagerCfgDefn cryptoManager = CryptoManagerCfgDefn.getInstance();
        final StringPropertyDefinition prop = cryptoManager.getKeyWrappingTransformationPropertyDefinition();
        String defaultCipher = null;
        @SuppressWarnings("unchecked")
        final DefaultBehaviorProvider<String> p = (DefaultBehaviorProvider<String>) prop.getDefaultBehaviorProvider();
        if (p instanceof DefinedDefaultBehaviorProvider) {
            final Collection<String> defaultValues =
                    ((DefinedDefaultBehaviorProvider<String>) p).getDefaultValues();
            if (!defaultValues.isEmpty()) {
                defaultCipher = defaultValues.iterator().next();
            }
        }
        if (defaultCipher == null) {
            return;
        }

        try {
            Cipher.getInstance(defaultCipher);
        } catch (final GeneralSecurityException ex) {
            final String alternativeCipher = getAlternativeCipher();
            if (alternativeCipher != null) {
                try {
                    final CryptoManagerCfgClient cryptoManagerClient = config.getCryptoManager();
                    cryptoManagerClient.setKeyWrappingTransformation(alternativeCipher);
                    cryptoManagerClient.commit();
                } catch (LdapException | AdminException e) {
                    throw new SetupException(
                            ERR_CONFIGDS_CANNOT_UPDATE_CRYPTO_MANAGER.get(e.getLocalizedMessage()), e);
                }
            }
        }
    }

    private String getAlternativeCipher() {
        // Alternatives are tried in order, and any Throwable from Cipher.getInstance moves on to
        // the next one.
        for (final String cipher : new String[] {
            "RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING",
            "RSA/ECB/PKCS1Padding",
        }) {
            try {
                Cipher.getInstance(cipher);
                return cipher;
            } catch (final Throwable t) {
                continue;
            }
        }
        return null;
    }

    private void configureHttp(final RootCfgClient config) throws SetupException {
        // The HTTP access logger is enabled and the /api endpoint is disabled only when at least
        // one HTTP or HTTPS port was set.
        if (httpPort == null && httpSecurePort == null) {
            return;
        }

        createHttpConnectionHandler(config, NONE, httpPort, ERR_SETUP_UPDATING_HTTP_PORT);
        createHttpConnectionHandler(config, SSL, httpSecurePort, ERR_SETUP_UPDATING_HTTPS_PORT);
        enableHttpLogger(config, "Json File-Based HTTP Access Logger");
        disableHttpApiEndpoint(config);
    }

    private void createHttpConnectionHandler(final RootCfgClient config, final ConnectionSecurity security,
            final Integer listenPort, final LocalizableMessageDescriptor.Arg1<Object> creationFailedMessage)
                    throws SetupException {
        // A null port means this handler was not requested or was disabled, so no handler entry is
        // created.
        if (listenPort == null) {
            return;
        }

        try {
            final boolean useSsl = SSL.equals(security);
            final String name = useSsl ? "HTTPS Connection Handler" : "HTTP Connection Handler";
            final HttpConnectionHandlerCfgClient httpListener = config.createConnectionHandler(
                    HttpConnectionHandlerCfgDefn.getInstance(), name, null);

            httpListener.setEnabled(true);
            httpListener.setUseSsl(useSsl);
            httpListener.setListenPort(listenPort);
            // Key and trust manager providers and certificate aliases apply only to the SSL
            // handler.
            if (!NONE.equals(security)) {
                httpListener.setKeyManagerProvider(DEFAULT_KEY_MANAGER_PROVIDER);
                httpListener.setTrustManagerProvider(JVM_TRUST_MANAGER_PROVIDER);
                if (certificateAliasesProvided()) {
                    httpListener.setSslCertNickname(getCertificateAliases());
                }
            }

            // Production mode hides the API descriptor on both handlers. It also limits HTTPS to
            // TLSv1.2 and to the cipher suites returned by getSupportedSecureCipherSuites().
            if (productionModeEnabled) {
                httpListener.setApiDescriptorEnabled(false);
                if (useSsl) {
                    httpListener.setSslProtocol(Collections.singleton("TLSv1.2"));
                    httpListener.setSslCipherSuite(SetupUtils.getSupportedSecureCipherSuites());
                }
            }

            httpListener.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(creationFailedMessage.get(e.getLocalizedMessage()), e);
        }
    }

    private void enableHttpLogger(final RootCfgClient config, final String loggerName) throws SetupException {
        try {
            final LogPublisherCfgClient httpAccessLogger = config.getLogPublisher(loggerName);
            httpAccessLogger.setEnabled(true);
            httpAccessLogger.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_ENABLING_HTTP_ACCESS_LOGGER.get(e.getLocalizedMessage()), e);
        }
    }

    private void disableHttpApiEndpoint(final RootCfgClient config) throws SetupException {
        try {
            final HttpEndpointCfgClient httpApiEndpoint = config.getHttpEndpoint("/api");
            httpApiEndpoint.setEnabled(false);
            httpApiEndpoint.commit();
        } catch (LdapException | AdminException e) {
            throw new SetupException(ERR_SETUP_DISABLE_API_ENDPOINT.get(e.getLocalizedMessage()), e);
        }
    }

    private void markLicenseAsAccepted() {
        final LicenseFile licenseFile = new LicenseFile();
        if (licenseFile.exists()) {
            licenseFile.markAsApproved();
            licenseFile.createLicenseApprovedFile();
        }
    }

    /**
     * Subcommand post-configuration actions run while the LDIF patch files are still present. The
     * patches are deleted afterwards, and deletion errors are ignored.
     */
    private void preStartActions() throws SetupException {
        setupWindowsService();
        runSubCommandPostConfigurationActions(console);
        removeFilesFromInstance(
            SetupConstants.SECURE_CONFIG_LDIF_PATCH,
            SetupConstants.DEFAULT_ACCESS_LDIF_PATCH,
            SetupConstants.SECURE_ACCESS_LDIF_PATCH);
    }

    private void setupWindowsService() throws SetupException {
        // The isWindows() check repeats the setter's validation. Output from the service tool is
        // captured and logged rather than printed.
        if (enableWindowsService && isWindows()) {
            console.handleStartTask(INFO_PROGRESS_ENABLING_WINDOWS_SERVICE.get());
            final ByteStringBuilder out = new ByteStringBuilder();
            final ByteStringBuilder err = new ByteStringBuilder();
            try (final PrintStream outStream = new PrintStream(out.asOutputStream());
                    final PrintStream errStream = new PrintStream(err.asOutputStream())) {
                final ConfigureWindowsService servicesTool = new ConfigureWindowsService(outStream, errStream);
                final ConfigureWindowsService.EnableServiceReturnCode result = servicesTool.enableService();
                // The logged code is the enum ordinal. Only SERVICE_ENABLE_SUCCESS and
                // SERVICE_ALREADY_ENABLED let setup continue.
                final int resultCode = result.ordinal();
                if (!err.isEmpty()) {
                    logger.warn(ERR_SETUP_ENABLING_WINDOWS_SERVICE.get(resultCode, err));
                }
                logger.info(INFO_SETUP_ENABLING_WINDOWS_SERVICE_OUTPUT.get(resultCode, out));
                switch (result) {
                case SERVICE_ENABLE_SUCCESS:
                case SERVICE_ALREADY_ENABLED:
                    break;
                default:
                    throw new SetupException(INFO_ERROR_ENABLING_WINDOWS_SERVICE.get());
                }
            }
            console.successEndTask();
        }
    }


    /**
     * Paths are resolved against the instance directory, and missing files are skipped.
     */
    private void removeFilesFromInstance(final Path... paths) {
        for (Path path : paths) {
            try {
                Files.deleteIfExists(instancePath.resolve(path));
            } catch (IOException ignored) {
            }
        }
    }

    private void startServer() throws SetupException {
        if (!startServer) {
            return;
        }
        try {
            console.handleStartTask(getStartServerLocalizableMessage().get());
            final int retCode = SetupUtils.runToolInExternalProcess(installPath, "start-ds", "--timeout", "0");
            // Any non-zero exit code from start-ds fails the setup.
            if (retCode != 0) {
                throw new SetupException(INFO_ERROR_STARTING_SERVER.get());
            }
            console.successEndTask();
        } catch (IOException e) {
            throw new SetupException(INFO_ERROR_STARTING_SERVER_CODE.get(e.getLocalizedMessage()), e);
        }
    }

    private void postStartActions() throws SetupException {
        runSubCommandPostStartActions(console);
    }

    final Collection<String> getCertificateAliases() {
        return keyStoreComponent.getCertificateAliases();
    }

    final boolean certificateAliasesProvided() {
        return !getCertificateAliases().isEmpty();
    }

    final Path getInstallPath() {
        return installPath;
    }

    final Path getInstancePath() {
        return instancePath;
    }

    final Dn getRootUserDn() {
        return rootUserDn;
    }

    final String getRootUserPassword() {
        return rootUserPassword;
    }

    final boolean productionModeEnabled() {
        return productionModeEnabled;
    }

    final String getFullyQualifiedHostName() {
        return fullyQualifiedHostName;
    }

    /**
     * Unboxing throws NullPointerException if the admin port was never set. validate() checks for
     * this before configuration starts.
     */
    final int getAdminPort() {
        return adminPort;
    }

    final boolean serverShouldBeStarted() {
        return startServer;
    }

    /*
     * Subclass contract methods
     */
    abstract T getThis();

    abstract void validateSubCommand() throws SetupException;

    abstract void configureSubCommand(RootCfgClient config) throws SetupException;

    abstract void runSubCommandPostConfigurationActions(SetupConsole console) throws SetupException;

    abstract void runSubCommandPostStartActions(SetupConsole console) throws SetupException;

    abstract LocalizableMessageDescriptor.Arg0 getStartServerLocalizableMessage();
}
