package org.braledex.opendj.setup.model;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.util.HostPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.Expressions;
import org.braledex.opendj.config.LdapProfile;
import org.braledex.opendj.config.ManagedObjectNotFoundException;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.config.client.ManagementContext;
import org.braledex.opendj.config.client.ldap.LdapManagementContext;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.ldif.ChangeRecordReader;
import org.braledex.opendj.ldif.Ldif;
import org.braledex.opendj.ldif.LdifChangeRecordReader;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.server.config.client.BackendCfgClient;
import org.braledex.opendj.server.config.client.BackendIndexCfgClient;
import org.braledex.opendj.server.config.client.LdifBackendCfgClient;
import org.braledex.opendj.server.config.client.MemoryBackendCfgClient;
import org.braledex.opendj.server.config.client.PluggableBackendCfgClient;
import org.braledex.opendj.server.config.client.ProxyBackendCfgClient;
import org.braledex.opendj.server.config.client.ReplicationSynchronizationProviderCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.meta.BackendIndexCfgDefn;
import org.braledex.opendj.server.config.meta.JeBackendCfgDefn;
import org.braledex.opendj.server.config.meta.LocalBackendCfgDefn;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.SetupMessages;
import org.evdevex.server.tools.upgrade.Upgrade;
import org.evdevex.server.types.InitializationException;
import org.evdevex.server.util.BuildVersion;
import org.evdevex.server.util.StaticUtils;

/** Utility methods used by setup. */
public final class SetupUtils {
    /** Logger for setup command. */
    private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

    // The string which stores secure cipher suites
    private static final String[] SECURE_CIPHER_SUITES = {
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };

    // Renegotiation signalling cipher suite, added to the secure cipher suites when supported
    private static final String TLS_EMPTY_RENEGOTIATION_CIPHER_SUITE = "TLS_EMPTY_RENEGOTIATION_INFO_SCSV";

    /**
     * Each default attribute gets both equality and substring indexes.
     */
    private static final CreateIndex[] DEFAULT_INDEXES = {
        CreateIndex.withEqualityAndSubstring("cn"),
        CreateIndex.withEqualityAndSubstring("givenName"),
        CreateIndex.withEqualityAndSubstring("mail"),
        CreateIndex.withEqualityAndSubstring("sn"),
        CreateIndex.withEqualityAndSubstring("telephoneNumber") };

    /** Validates that no instance location file points to an instance for the given install path. */
    public static void validateInstanceLocFileNotPresent(Path installPath) throws SetupException {
        // A non-null instance path means some instance location file was found. The message
        // depends on whether that instance already looks installed.
        Path instancePath = Installation.getInstancePathFromInstallPath(installPath);
        if (instancePath != null) {
            LocalizableMessage message = serverAlreadyInstalled(instancePath)
                    ? SetupMessages.ERR_SETUP_INSTANCE_INSTALLED_FROM_FILE.get(instancePath, installPath)
                    : SetupMessages.ERR_SETUP_INSTANCE_LOC_FILE_FOUND.get(
                            getActiveInstanceLocFile(installPath), instancePath, installPath, "instancePath");
            throw new SetupException(message);
        }
    }

    static Path getActiveInstanceLocFile(Path installPath) {
        // Candidates are checked in the order given, and the first existing one wins. If none
        // exists, the result is null.
        for (Path instanceLocCandidate : Installation.getSupportedInstanceLocFileLocation(installPath)) {
            if (instanceLocCandidate.toFile().exists()) {
                return instanceLocCandidate;
            }
        }
        return null;
    }

    /** Returns whether a server is already installed under given path. */
    public static boolean serverAlreadyInstalled(Path instancePath) {
        // A server counts as installed when config or db exists and has at least one child. Empty
        // directories do not count.
        return pathExistsWithChildren(instancePath, "config")
                || pathExistsWithChildren(instancePath, "db");
    }

    /**
     * Validates the password length.
     *
     * @param password
     *            Password to validate.
     * @return Valid password.
     * @throws ArgumentException
     *             Password is too short.
     */
    public static String validatePasswordLength(String password) throws ArgumentException {
        // Passwords of 7 characters or fewer are rejected, and null is rejected before the length
        // check.
        if (Reject.checkNotNull(password).length() < 8) {
            throw new ArgumentException(SetupMessages.ERR_SETUP_PASSWORD_TOO_SHORT.get(8));
        }
        return password;
    }

    /**
     * Validates a path is pointing to a writable file, throws an error message otherwise.
     *
     * @param path
     *            Path to validate.
     * @param error
     *            Error message to throw if path is not writable.
     * @return Writable path.
     * @throws ArgumentException
     *             Path is not writable.
     */
    static Path validatePathToWritableFile(Path path, LocalizableMessageDescriptor.Arg1<Object> error)
            throws ArgumentException {
        if (!Utils.canWrite(Reject.checkNotNull(path).toString())) {
            throw new ArgumentException(error.get(path));
        }
        return path;
    }

    private static boolean pathExistsWithChildren(Path parentPath, String folder) {
        File f = new File(parentPath.toFile(), folder);
        // listFiles returns null for a missing path or a non-directory, so either case gives
        // false.
        File[] childrenFiles = f.listFiles();
        return f.exists() && childrenFiles != null && childrenFiles.length > 0;
    }

    /** Copies a source file or directory to a target location without overwriting existing files. */
    static void copyNoOverwrite(File sourceLocation, File targetLocation) throws SetupException {
        if (sourceLocation.isDirectory()) {
            copyDirectory(sourceLocation, targetLocation);
        } else if (!targetLocation.exists()) {
            Path sourcePath = sourceLocation.toPath();
            Path targetPath = targetLocation.toPath();
            try {
                Files.copy(sourcePath, targetPath);

                // Keep the source permissions, making the copy writable by its owner.
                try {
                    Set<PosixFilePermission> sourcePerms =
                            Files.getPosixFilePermissions(sourcePath, LinkOption.NOFOLLOW_LINKS);
                    // The source permissions are copied with owner write added, so the copy stays
                    // writable by its owner even when the source is read-only.
                    sourcePerms.add(PosixFilePermission.OWNER_WRITE);
                    Files.setPosixFilePermissions(targetLocation.toPath(), sourcePerms);
                } catch (UnsupportedOperationException e) {
                    // Non-POSIX file systems reject POSIX permissions. The fallback only makes the
                    // file owner-writable and fails setup if that cannot be done.
                    setFileWritable(targetLocation);
                }
            } catch (IOException e) {
                throw new SetupException(SetupMessages.ERR_SETUP_COPY_FILE.get(sourceLocation.getAbsolutePath(),
                        targetLocation.getAbsolutePath(), e.getLocalizedMessage()));
            }
        }
    }

    static void copyNoOverwrite(Path sourceLocation, Path targetLocation) throws SetupException {
        copyNoOverwrite(sourceLocation.toFile(), targetLocation.toFile());
    }

    private static void copyDirectory(File source, File target) throws SetupException {
        if (!target.exists()) {
            target.mkdir();
        }
        for (String f : source.list()) {
            if (f != null) {
                File sourceFile = new File(source, f);
                File targetFile = new File(target, f);

                // An existing target entry is skipped as a whole. This includes an existing
                // subdirectory, whose missing children are then not copied. Only the top-level
                // target directory is merged.
                if (!targetFile.exists()) {
                    copyNoOverwrite(sourceFile, targetFile);
                }
            }
        }
    }

    private static void setFileWritable(File file) throws SetupException {
        LocalizableMessage errorMsg = SetupMessages.ERR_SETUP_COPY_FILE_CHANGE_RIGHTS.get(file);
        try {
            if (!file.setWritable(true, true)) {
                throw new SetupException(errorMsg);
            }
        } catch (SecurityException e) {
            throw new SetupException(errorMsg, e);
        }
    }

    /**
     * Validate the contents of a set of string that are supposed to be DNs. Returns a list of valid DN objects or throws
     * an exception when strings format are not valid or a dn is empty.
     *
     * @param baseDns
     *            Array of strings to validate.
     * @param dnShouldBeNonNull
     *            The error message when a DN is empty.
     * @param invalidDnFormat
     *            The error message format when a DN has invalid syntax.
     * @return Valid Dn.
     * @throws ArgumentException
     *             A DN is empty or has invalid syntax.
     */
    static List<Dn> validateDns(String[] baseDns, LocalizableMessageDescriptor.Arg0 dnShouldBeNonNull,
            LocalizableMessageDescriptor.Arg2<Object, Object> invalidDnFormat) throws ArgumentException {
        List<Dn> validDns = new ArrayList<>();
        // Order is kept, an empty array gives an empty list, and the first invalid entry aborts
        // the whole call.
        for (String baseDn : Reject.checkNotNull(baseDns)) {
            validDns.add(validateDn(baseDn, dnShouldBeNonNull, invalidDnFormat));
        }
        return validDns;
    }

    static Dn validateDn(String dn, LocalizableMessageDescriptor.Arg0 dnShouldBeNonNull,
            LocalizableMessageDescriptor.Arg2<Object, Object> invalidDnFormat) throws ArgumentException {
        try {
            // Syntax errors report the input string and the parser message. A DN that parses to
            // the root DN is then rejected as empty.
            return validateDn(Dn.valueOf(dn), dnShouldBeNonNull);
        } catch (LocalizedIllegalArgumentException e) {
            throw new ArgumentException(invalidDnFormat.get(dn, e.getMessageObject()));
        }
    }

    /**
     * Validated a Dn which should not be empty.
     *
     * @param dn
     *            The dn to validate.
     * @param dnShouldBeNonNull
     *            The error message when a DN is empty.
     * @return Valid Dn.
     * @throws ArgumentException
     *             Dn is empty.
     */
    public static Dn validateDn(Dn dn, LocalizableMessageDescriptor.Arg0 dnShouldBeNonNull)
            throws ArgumentException {
        // size() counts RDNs, so only the root DN has size 0.
        if (dn.size() == 0) {
            throw new ArgumentException(dnShouldBeNonNull.get());
        }
        return dn;
    }

    /**
     * The content is written first, with a trailing line separator and replacing any existing
     * file. Access is then narrowed to owner read and write. On file systems without POSIX
     * permissions, the default permissions are kept silently.
     */
    static void createProtectedFile(File file, String content) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println(content);
        }
        try {
            Files.setPosixFilePermissions(file.toPath(),
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException e) {
            // Ignore
        }
    }

    static void createProtectedFile(Path file, String content) throws IOException {
        createProtectedFile(file.toFile(), content);
    }

    /** Creates a file with the lines specified, creating parent directories as needed. */
    static void createFile(Path path, List<String> lines) throws SetupException {
        Path absolutePath = path.toAbsolutePath();
        try {
            // toAbsolutePath guarantees a parent for any non-root path. Existing directories are
            // accepted, and an existing file is overwritten with one line per list element.
            Files.createDirectories(absolutePath.getParent());
            Files.write(absolutePath, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SetupException(
                    SetupMessages.ERR_SETUP_UNABLE_TO_WRITE_FILE.get(absolutePath, e.getLocalizedMessage()), e);
        }
    }

    /** Creates a temp LDIF file that is deleted on exit. */
    static Path tmpLdifFile(String prefix) throws IOException {
        File tmp = File.createTempFile(prefix, ".ldif");
        // Deletion happens only on normal JVM termination.
        tmp.deleteOnExit();
        return tmp.toPath();
    }

    /**
     * Validates a port number is between 1 and 65535 inclusive.
     *
     * @param portName
     *            Port name to validate.
     * @param portNumber
     *            Port number to validate.
     * @return Valid port number.
     * @throws ArgumentException
     *             Port number is not between 1 and 65535.
     */
    static int validatePortIsInRange(LocalizableMessage portName, int portNumber) throws ArgumentException {
        // Both ends are inclusive, so 0 and 65536 fail.
        if (portNumber < 1 || portNumber > 65535) {
            throw new ArgumentException(SetupMessages.ERR_SETUP_INVALID_PORT_NUMBER.get(portName, portNumber,
                    1, 65535));
        }
        return portNumber;
    }

    static int validatePortIsInRange(LocalizableMessageDescriptor.Arg3<Number, Number, Number> invalidPort,
            int portNumber) throws ArgumentException {
        if (portNumber < 1 || portNumber > 65535) {
            throw new ArgumentException(invalidPort.get(portNumber, 1, 65535));
        }
        return portNumber;
    }

    /**
     * Runs a tool in an external process and returns the process exit code. The output and error streams of the
     * process are logged.
     *
     * @param installPath
     *            Installation path.
     * @param tool
     *            Tool to run.
     * @param toolArguments
     *            List of arguments to pass to the tool.
     * @return The return code of the process, or -1 if interrupted.
     * @throws IOException
     *             If the process cannot be started.
     */
    static int runToolInExternalProcess(Path installPath, String tool, String... toolArguments) throws IOException {
        final List<String> args = new ArrayList<>();
        args.add(Installation.getToolPath(installPath, tool).toString());
        args.addAll(Arrays.asList(toolArguments));

        logger.info(SetupMessages.INFO_EXTERNAL_PROCESS_START.get(Strings.joinAsString(" ", args)));

        final ProcessBuilder processBuilder = new ProcessBuilder(args.toArray(new String[0]));
        final Map<String, String> env = processBuilder.environment();
        // These variables are removed so the child tool does not inherit the caller's JVM
        // arguments, instance root or classpath.
        env.remove("OPENDJ_JAVA_ARGS");
        env.remove("INSTANCE_ROOT");
        env.remove("CLASSPATH");
        // The tool runs with the install directory as its working directory.
        processBuilder.directory(installPath.toFile());

        Process process = null;
        try {
            process = processBuilder.start();
            // Output is read while the process runs, stderr in a separate thread. Stderr is logged
            // as a warning when non-empty, and stdout is always logged as info.
            final BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            final AtomicReference<String> errorsRef = new AtomicReference<>("");
            final Thread errReader = new Thread(() -> {
                try (BufferedReader r = err) {
                    errorsRef.set(readerToString(r));
                } catch (IOException ignored) {
                    // ignore
                }
            });
            errReader.setDaemon(true);
            errReader.start();
            final String output;
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                output = readerToString(out);
            }
            final int retCode = process.waitFor();
            errReader.join();

            String errors = errorsRef.get();
            if (!errors.isEmpty()) {
                logger.warn(SetupMessages.ERR_EXTERNAL_PROCESS_STDERR.get(errors));
            }
            logger.info(SetupMessages.INFO_EXTERNAL_PROCESS_STDOUT.get(output));
            return retCode;
        } catch (InterruptedException e) {
            logger.error(SetupMessages.ERR_EXTERNAL_PROCESS_INTERRUPTED.get(e.getLocalizedMessage()));
            // An interrupt is reported as -1, which the caller cannot tell apart from a tool exit
            // code of -1.
            return -1;
        } finally {
            // process streams are closed
            if (process != null) {
                // Runs on every path, including interruption and stream read failures.
                process.destroy();
            }
        }
    }

    private static String readerToString(BufferedReader reader) {
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            String line;
            // Every line, including the last, ends with the platform separator. A read error ends
            // reading and keeps what was already read.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append(System.lineSeparator());
            }
        } catch (IOException ignored) {
            // ignore
        }
        return stringBuilder.toString();
    }

    static String getDefaultHostName() {
        // Try to find a FQDN if possible.
        String defaultHostName = findHostNameInNetworkInterfaces();
        if (defaultHostName != null) {
            return defaultHostName;
        }
        try {
            // Used only when no qualified interface name was found in time. Any failure here falls
            // back to localhost.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    private static String findHostNameInNetworkInterfaces() {
        // The result is handed across threads through an AtomicReference. It is only ever set to a
        // final choice, so a timed-out read sees either that choice or null.
        final AtomicReference<String> defaultHostName = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        // lookup runs in a daemon thread so that it can be abandoned after a timeout
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // to be able to sort interfaces, store host names in sorted map
                    final SortedMap<String, String> hostNames = new TreeMap<>();
                    // Interfaces are visited in enumeration order. The first eth-prefixed
                    // interface with a qualified name wins, for example eth0, and the remaining
                    // interfaces are then skipped.
                    for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (ni.isLoopback()) {
                            continue;
                        }
                        String ipv4HostName = null;
                        String ipv6HostName = null;
                        for (final InetAddress address : Collections.list(ni.getInetAddresses())) {
                            final String hostName = address.getCanonicalHostName();
                            // A canonical name equal to the literal address means reverse lookup
                            // gave no name, so that address is ignored. Within one interface, the
                            // last named address of each family wins.
                            if (!address.getHostAddress().equals(hostName)) {
                                if (address instanceof Inet4Address) {
                                    ipv4HostName = hostName;
                                } else if (address instanceof Inet6Address) {
                                    ipv6HostName = hostName;
                                }
                            }
                        }
                        String fqHostName = null;
                        // Only a name containing a dot counts as qualified. IPv4 is chosen before
                        // IPv6, so an interface with only unqualified names is skipped.
                        if (ipv4HostName != null && ipv4HostName.contains(".")) {
                            fqHostName = ipv4HostName; // prefer IPV4 host name
                        } else if (ipv6HostName != null && ipv6HostName.contains(".")) {
                            fqHostName = ipv6HostName;
                        }
                        if (fqHostName == null) {
                            continue;
                        }

                        final String interfaceName = ni.getName();
                        hostNames.put(interfaceName, fqHostName);

                        // prefer eth interfaces
                        if (interfaceName.startsWith("eth")) {
                            defaultHostName.set(fqHostName);
                            break;
                        }
                    }

                    // If no eth interface qualified, the TreeMap yields the name for the
                    // alphabetically first interface. For example, en0 and wlan0 give the en0
                    // name.
                    if (defaultHostName.get() == null) {
                        if (!hostNames.isEmpty()) {
                            defaultHostName.set(hostNames.values().iterator().next());
                        }
                    }
                } catch (Exception ignored) { // ignore
                }
                // This runs after the catch, so a lookup that throws an Exception still releases
                // the waiting caller at once instead of after the timeout.
                latch.countDown();
            }
        });
        try {
            t.setDaemon(true);
            t.start();
            // Waits at most one second for the lookup thread. The await result is ignored, so a
            // slow lookup yields null and the caller falls back to InetAddress. The daemon flag
            // means an abandoned lookup never keeps the JVM alive.
            latch.await(1, TimeUnit.SECONDS);

            return defaultHostName.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Returns a Collection of supported secure cipher suites. */
    static Collection<String> getSupportedSecureCipherSuites() {
        // Suites keep array order, with the signalling suite last. Suites the runtime does not
        // support are dropped, so the result may be empty.
        final List<String> cipherSuites = new ArrayList<>();
        addSupportedCipherSuites(cipherSuites, SECURE_CIPHER_SUITES);
        addSupportedCipherSuites(cipherSuites, TLS_EMPTY_RENEGOTIATION_CIPHER_SUITE);
        return cipherSuites;
    }

    private static void addSupportedCipherSuites(List<String> cipherSuites, String... suitesToTest) {
        for (String suiteToTest : suitesToTest) {
            if (SslOptions.supportedCipherSuites().contains(suiteToTest)) {
                cipherSuites.add(suiteToTest);
            }
        }
    }

    /** Creates a temp LDIF file with entries corresponding to the base DNs provided. */
    public static Path createBaseEntryTempFileToImport(List<Dn> baseDns) throws SetupException {
        try {
            Path tmpFile = tmpLdifFile("opendj-base-entry");
            // The writer is closed before the path is returned, so the file is complete when read.
            // Each base DN gets one entry built from the core schema.
            try (LdifEntryWriter writer = new LdifEntryWriter(new FileWriter(tmpFile.toFile()))) {
                for (Dn baseDn : baseDns) {
                    writer.writeEntry(StaticUtils.createEntry(baseDn, Schema.getCoreSchema()));
                }
            }
            return tmpFile;
        } catch (IOException e) {
            throw new SetupException(SetupMessages.INFO_ERROR_CREATING_TEMP_FILE.get(), e);
        }
    }

    /**
     * Converts a string to a HostPort object.
     *
     * @param hostPortStr
     *            String to convert.
     * @return HostPort object.
     * @throws ArgumentException
     *             Error while converting {@code hostPortStr}
     */
    static HostPort hostPort(String hostPortStr) throws ArgumentException {
        try {
            final HostPort hostPort = HostPort.valueOf(Reject.checkNotNull(hostPortStr));
            // The parsed host and port are passed through the two-argument form, so a parsed
            // string is also held to the 1 to 65535 port range. Parse errors become
            // ArgumentException.
            return hostPort(hostPort.getHost(), hostPort.getPort());
        } catch (IllegalArgumentException e) {
            throw new ArgumentException(LocalizableMessage.raw(e.getLocalizedMessage()));
        }
    }

    /**
     * Creates a HostPort object.
     *
     * @param host
     *            Hostname or IP address.
     * @param port
     *            Port number.
     * @return HostPort object.
     * @throws ArgumentException
     *             A HostPort cannot be created with host and port.
     */
    public static HostPort hostPort(String host, int port) throws ArgumentException {
        // The empty port name is used because no argument name is known at this point.
        return new HostPort(
                Reject.checkNotBlank(host, "server host name must be a non blank string"),
                validatePortIsInRange(LocalizableMessage.EMPTY, port));
    }

    /**
     * Validates that it is possible to connect to the remote replication server and returns the replication port of the
     * remote server.
     *
     * @param rs
     *            Replication server to connect to.
     * @param options
     *            Options.
     * @param password
     *            Password of the administrator of the replication server.
     * @return The replication port of the remote server.
     * @throws SetupException
     *             Problem connecting to the replication server or reading its configuration.
     */
    public static int validateReplicationServer(HostPort rs, Options options, String password) throws SetupException {
        // The factory and connection are closed in reverse order on every path. Bind and
        // configuration failures are rewrapped with the replication server's host and port.
        try (final ConnectionFactory factory = new LdapConnectionFactory(rs.getHost(), rs.getPort(), options);
                final Connection connection = factory.getConnection()) {
            bindToReplicationServer(connection, password);
            return readReplicationPortFromConfig(connection);
        } catch (LdapException | SetupException e) {
            throw new SetupException(
                    SetupMessages.ERR_REPLICATION_SETUP_CONNECT_TO_RS.get(rs, e.getLocalizedMessage()), e);
        }
    }

    private static void bindToReplicationServer(Connection connection, String password) throws SetupException {
        try {
            // Binds as the administrator named admin with the given password.
            connection.bind(Requests.newSimpleBindRequest(Utils.getAdministratorDN("admin"), password));
        } catch (LdapException e) {
            throw new SetupException(
                    SetupMessages.ERR_REPLICATION_SETUP_BIND_RS.get("admin", e.getLocalizedMessage()), e);
        }
    }

    private static int readReplicationPortFromConfig(Connection connection) throws SetupException {
        // Read the remote replication port
        try (ManagementContext context = LdapManagementContext.newManagementContext(connection, LdapProfile.getInstance())) {
            return getRsReplicationPort(context);
        } catch (AdminException | IOException e) {
            throw new SetupException(
                    SetupMessages.ERR_REPLICATION_SETUP_READING_RS_CONF.get(e.getLocalizedMessage()), e);
        }
    }

    @VisibleForTesting
    static int getRsReplicationPort(ManagementContext context)
            throws AdminException, LdapException, SetupException {
        final ReplicationSynchronizationProviderCfgClient replicationConfig =
                getReplicationConfig(context.getRootConfiguration());
        // getReplicationServer throws ManagedObjectNotFoundException if there is no replicationServer
        // configuration entry in server.
        try {
            // A missing replicationServer entry is reported as a setup error instead of the
            // management exception.
            return replicationConfig.getReplicationServer().getReplicationPort().getValue();
        } catch (ManagedObjectNotFoundException e) {
            throw new SetupException(SetupMessages.ERR_REPLICATION_SETUP_RS_CONFIG_NOT_SET.get());
        }
    }

    static ReplicationSynchronizationProviderCfgClient getReplicationConfig(
            final RootCfgClient config) throws LdapException, AdminException {
        // Looks the provider up by this exact name and assumes it is a replication provider. A
        // provider of another type under that name fails the cast.
        return (ReplicationSynchronizationProviderCfgClient) config
                .getSynchronizationProvider("Multimaster Synchronization");
    }

    static void recursivelyDeleteDirectoryWithContent(Path dir) throws SetupException {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse ordering puts every path after its children, since a path sorts before
            // anything under it. For example, d, d/a and d/a/f become f, a, d, so each directory
            // is empty when deleted. The first failing delete is rethrown as IOException and stops
            // the walk, leaving the rest in place.
            files
                .sorted(Comparator.reverseOrder()) // order bottom-up
                .forEach(LambdaExceptionUtils.rethrowConsumer(Files::delete));
        } catch (IOException e) {
            throw new SetupException(SetupMessages.ERR_SETUP_DELETE_DIRECTORY.get(dir, e), e);
        }
    }

    static void recursivelyDeleteDirectoryIfExists(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(LambdaExceptionUtils.rethrowConsumer(Files::delete));
            }
        }
    }

    /**
     * Applies the changes to the entries of the LDIF file. The result is written to a temporary
     * file first, which then replaces the original.
     */
    static void patchLdifFile(Path ldif, ChangeRecordReader patch) throws IOException {
        final Path tmpLdif = tmpLdifFile("opendj-patch");
        try (LdifEntryReader reader = new LdifEntryReader(Files.newInputStream(ldif));
                LdifEntryWriter writer = new LdifEntryWriter(Files.newOutputStream(tmpLdif))) {
            Ldif.copyTo(Ldif.patch(reader, patch), writer);
        }
        Files.copy(tmpLdif, ldif, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Records the versions of the configuration and of the upgrade steps in the root entry of config.ldif. */
    static void writeVersionsInConfigFile(Path configFile) throws IOException {
        try {
            patchLdifFile(configFile, new LdifChangeRecordReader(
                    "dn: cn=config",
                    "changetype: modify",
                    "replace: ds-cfg-config-version",
                    "ds-cfg-config-version: " + BuildVersion.configVersion(),
                    "-",
                    "replace: ds-cfg-upgrade-version",
                    "ds-cfg-upgrade-version: " + Upgrade.upgradeVersionNumber()));
        } catch (InitializationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Returns a new server ID: eight letters and digits drawn at random. */
    public static String getNewServerId() {
        return Setup.SERVER_ID_UNSAFE_CHARACTERS.matcher(UUID.randomUUID().toString()).replaceAll("").substring(0, 8);
    }

    public static void createBackend(RootCfgClient rootConfiguration, String backendName, Collection<Dn> baseDNs,
            boolean withProtection) throws Exception {
        createBackend0(rootConfiguration, backendName, baseDNs, withProtection, false);
    }

    public static void createBackendWithDefaultIndexes(RootCfgClient rootConfiguration, String backendName,
            Collection<Dn> baseDNs, boolean withProtection) throws Exception {
        createBackend0(rootConfiguration, backendName, baseDNs, withProtection, true);
    }

    private static void createBackend0(RootCfgClient rootConfiguration, String backendName, Collection<Dn> baseDNs,
            boolean withProtection, boolean withDefaultIndexes) throws Exception {
        // FIXME only JE backend is supported here. Throw exception on attempt to configure
        // install with another backend?
        PluggableBackendCfgClient backendCfgClient =
                rootConfiguration.createBackend(JeBackendCfgDefn.getInstance(), backendName, null);
        backendCfgClient.setEnabled(ValueOrExpression.newValue(true));

        setBaseDn(backendCfgClient, baseDNs);
        backendCfgClient.setWritabilityMode(ValueOrExpression.newValue(LocalBackendCfgDefn.WritabilityMode.ENABLED));
        // When protection is off, the backend keeps its default confidentiality, while each index
        // is set explicitly to false in addBackendIndexes.
        if (withProtection) {
            backendCfgClient.setConfidentialityEnabled(ValueOrExpression.newValue(true));
        }
        backendCfgClient.commit();

        // The backend is committed before its indexes are created as its children. uid, member and
        // uniqueMember always get equality indexes, and the five default attributes are added only
        // on request.
        addBackendIndexes(backendCfgClient, withProtection,
                CreateIndex.withEquality("uid"),
                CreateIndex.withEquality("member"),
                CreateIndex.withEquality("uniqueMember"));
        if (withDefaultIndexes) {
            addBackendIndexes(backendCfgClient, withProtection, DEFAULT_INDEXES);
        }
    }

    /**
     * Base DNs are set per concrete type because each backend client type declares its own setter.
     * Any other type is rejected with IllegalArgumentException.
     */
    private static void setBaseDn(BackendCfgClient backendCfgClient, Collection<Dn> baseDNs) {
        Collection<ValueOrExpression<Dn>> allBaseDns = Expressions.asSetOfValueOrExpression(baseDNs);
        if (backendCfgClient instanceof PluggableBackendCfgClient) {
            ((PluggableBackendCfgClient) backendCfgClient).setBaseDn(allBaseDns);
        } else if (backendCfgClient instanceof LdifBackendCfgClient) {
            ((LdifBackendCfgClient) backendCfgClient).setBaseDn(allBaseDns);
        } else if (backendCfgClient instanceof MemoryBackendCfgClient) {
            ((MemoryBackendCfgClient) backendCfgClient).setBaseDn(allBaseDns);
        } else if (backendCfgClient instanceof ProxyBackendCfgClient) {
            ((ProxyBackendCfgClient) backendCfgClient).setBaseDn(allBaseDns);
        } else {
            throw new IllegalArgumentException("Cannot setBaseDN() on " + backendCfgClient.getClass());
        }
    }

    /**
     * Describes one attribute index. Equality is always created, and substring only when
     * requested.
     */
    private static final class CreateIndex {
        private final String name;
        private final boolean shouldCreateSubstringIndex;

        private static CreateIndex withEqualityAndSubstring(String name) {
            return new CreateIndex(name, true);
        }
        private static CreateIndex withEquality(String name) {
            return new CreateIndex(name, false);
        }

        private CreateIndex(String name, boolean substringIndex) {
            this.name = name;
            shouldCreateSubstringIndex = substringIndex;
        }

        @Override
        public String toString() {
            final String className = getClass().getSimpleName();
            if (shouldCreateSubstringIndex) {
                // For example, cn with substring gives CreateIndex(cn.equality, cn.substring).
                return className + "(" + name + ".equality, " + name + ".substring)";
            }
            return className + "(" + name + ".equality)";
        }
    }

    private static void addBackendIndexes(PluggableBackendCfgClient backendCfgClient, boolean withProtection,
            CreateIndex... indexes) throws Exception {
        for (CreateIndex index : indexes) {
            BackendIndexCfgClient indexCfg =
                backendCfgClient.createBackendIndex(BackendIndexCfgDefn.getInstance(), index.name, null);
            final List<BackendIndexCfgDefn.IndexType> indexTypes = new LinkedList<>();
            indexTypes.add(BackendIndexCfgDefn.IndexType.EQUALITY);
            if (index.shouldCreateSubstringIndex) {
                indexTypes.add(BackendIndexCfgDefn.IndexType.SUBSTRING);
            }
            indexCfg.setIndexType(Expressions.asSetOfValueOrExpression(indexTypes));
            // The index confidentiality always matches withProtection, true or false.
            indexCfg.setConfidentialityEnabled(ValueOrExpression.newValue(withProtection));
            indexCfg.commit();
        }
    }

    private SetupUtils() {
        // private constructor.
    }
}
