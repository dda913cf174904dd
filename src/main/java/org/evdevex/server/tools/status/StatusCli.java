/*
 * Implements the status command. It parses arguments and picks a provider that builds a Status
 * snapshot, either from the server's cn=monitor entries over LDAP or, with the offline argument,
 * from the local configuration. It then prints the snapshot once, or again after every refresh
 * period. Each kind of information (general, JVM, connection handlers, backends with their base
 * DNs, disks) keeps its values in a StatusKeyValues map keyed by StatusKey, and the order in which
 * keys are created fixes the order of fields and columns. Each StatusValue holds a raw value plus
 * a script-friendly and a user-friendly mapper, so the same data can become pretty-printed JSON or
 * text tables in which null shows as a dash. The remote provider reads the whole monitor subtree
 * with one search, and every later lookup is an in-memory search over that list.
 */
package org.evdevex.server.tools.status;

import static com.braledex.opendj.cli.ClientException.newClientException;
import static com.braledex.opendj.cli.Utils.parseConnectionArguments;
import static com.braledex.opendj.cli.Utils.runTool;
import static com.braledex.opendj.cli.Utils.runToolAndExit;
import static com.braledex.opendj.dsconfig.DsconfigMessages.ERR_ERROR_PARSING_ARGS;
import static com.braledex.opendj.util.Version.binaryVersion;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toList;
import static org.braledex.http.util.Json.readJson;
import static org.braledex.json.JsonValue.json;
import static org.braledex.opendj.ldap.SearchScope.SUBORDINATES;
import static org.braledex.opendj.ldap.messages.Requests.newSearchRequest;
import static org.braledex.opendj.ldif.Ldif.newEntryReader;
import static org.braledex.opendj.ldif.Ldif.search;
import static org.evdevex.messages.ServerMessages.*;
import static org.evdevex.server.tools.status.StatusCli.BackendInformation.BackendType.JE;
import static org.evdevex.server.tools.status.StatusCli.BackendInformation.BackendType.OTHER;
import static org.evdevex.server.tools.status.StatusCli.BackendInformation.BackendType.PROXY;
import static org.evdevex.server.tools.status.StatusCli.StatusKey.newNumberKey;
import static org.evdevex.server.tools.status.StatusCli.StatusKey.newStatusKey;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.CommonArguments;
import com.braledex.opendj.cli.IntegerArgument;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.TableBuilder;
import com.braledex.opendj.cli.TextTablePrinter;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.cli.WrongUsageException;
import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.Version;
import com.braledex.opendj.util.VersionMismatchException;

import java.io.IOException;
import java.io.PrintStream;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.json.JsonValue;
import org.braledex.opendj.config.ConfigurationFramework;
import org.braledex.opendj.config.SizeUnit;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entries;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.EntryNotFoundException;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.Functions;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldif.EntryReader;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.ConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.HttpConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.JeBackendCfg;
import org.braledex.opendj.server.config.server.JmxConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.LdapConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.LdifConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.ProxyBackendCfg;
import org.braledex.opendj.server.config.server.ReplicationSynchronizationProviderCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.braledex.opendj.server.core.ProductInformation;
import org.braledex.opendj.setup.model.Installation;
import org.braledex.opendj.setup.model.SetupUtils;
import org.braledex.util.Supplier;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.DirectoryServer.DirectoryServerVersionHandler;
import org.evdevex.server.core.DirectoryServer.InitializationBuilder;
import org.evdevex.server.tools.BackendToolUtils;
import org.evdevex.server.tools.status.StatusCli.BackendInformation.BackendType;
import org.evdevex.server.tools.status.StatusCli.BackendInformation.BaseDnInformation;
import org.evdevex.server.tools.status.StatusCli.ConnectionHandlerInformation.ConnectionHandlerType;
import org.evdevex.server.types.DirectoryEnvironmentConfig;
import org.evdevex.server.types.InitializationException;
import org.evdevex.server.util.StaticUtils;

/** Command line interface to display the server status. */
public final class StatusCli extends Tool {
    /**
     * Value not available is represented by a dash instead of nulls or empty
     * string.
     */
    private static final LocalizableMessage NOT_APPLICABLE = LocalizableMessage.raw("-");
    /**
     * Root of the monitor tree; every remote lookup builds its child DNs from this value.
     */
    private static final Dn MONITOR_DN = Dn.valueOf("cn=monitor");

    /**
     * Assigned in run when the arguments are registered, so isScriptFriendly can only be called
     * after run has built the parser.
     */
    private BooleanArgument scriptFriendlyArg;

    /** Value not available is represented by null; it is displayed as a dash. */
    private static <T> T notAvailable() {
        // Typed to any T so it can stand in for any missing value; StatusValue later turns the
        // null into NOT_APPLICABLE for text output, and asScriptFriendlyObject leaves the key out
        // of the JSON.
        return null;
    }

    /**
     * Represents the server status. The data in this container can differ
     * depending
     * on if has been retrieved from a local or remote server.
     */
    static final class Status {
        /**
         * Sections are filled by one provider and then printed; print only reads them, so a Status
         * is built fresh for every refresh.
         */
        private final GeneralInformation generalInformation;
        private final JvmInformation jvmInformation;
        private final Collection<ConnectionHandlerInformation> connectionHandlers;
        private final Collection<BackendInformation> backends;
        private final Collection<DiskInformation> disks;
        /**
         * Set only when addDisks receives an empty collection. The offline provider never calls
         * addDisks, so an empty disk list with this flag false means no disk data was requested,
         * and printDisksSection picks a different empty message for that case.
         */
        private boolean noDisksWereFound;

        Status() {
            generalInformation = new GeneralInformation();
            jvmInformation = new JvmInformation();
            connectionHandlers = new ArrayList<>();
            backends = new ArrayList<>();
            disks = new ArrayList<>();
        }

        /**
         * Used by both providers to append every handler they found; the replication handler is
         * added separately.
         */
        void addConnectionHandlers(Collection<ConnectionHandlerInformation> connectionHandlers) {
            this.connectionHandlers.addAll(connectionHandlers);
        }

        /**
         * Used by the offline provider for the single replication handler, which it adds only when
         * the configuration has a replication server.
         */
        void addConnectionHandler(ConnectionHandlerInformation connectionHandler) {
            connectionHandlers.add(connectionHandler);
        }

        void addBackends(Collection<BackendInformation> backends) {
            // Private backends are dropped here, before storage, so neither the JSON nor the
            // tables ever list tasks, schema, config, changelog, monitor or adminRoot.
            backends.stream().filter(BackendInformation::isPublicBackend).forEach(this.backends::add);
        }

        void addDisks(Collection<DiskInformation> disks) {
            if (disks.isEmpty()) {
                noDisksWereFound = true;
            } else {
                this.disks.addAll(disks);
            }
        }

        GeneralInformation getGeneralInformation() {
            return generalInformation;
        }

        JvmInformation getJvmInformation() {
            return jvmInformation;
        }

        /**
         * Chooses JSON or text tables; both render the same stored values through different
         * mappers.
         */
        void print(Tool printer, boolean isScriptFriendly) {
            if (isScriptFriendly) {
                printScriptFriendly(printer);
            } else {
                printUserFriendly(printer.getOutputStream());
            }
        }

        /**
         * Builds the JSON with Jackson; a serialization failure is reported on the error stream
         * and nothing is written to the output stream.
         */
        private void printScriptFriendly(Tool printer) {
            final ObjectMapper mapper = new ObjectMapper();
            try {
                // getObject unwraps the JsonValue to plain maps and lists that Jackson can
                // serialize, and the default pretty printer indents the result over several lines.
                final String json = mapper.writer().withDefaultPrettyPrinter() //
                        .writeValueAsString(getStatusAsJson().getObject());
                printer.printlnNoWrap(LocalizableMessage.raw(json));
            } catch (JsonProcessingException e) {
                // The exception is swallowed after the message is printed, so run still reaches
                // its normal return.
                printer.errPrintln(ERR_STATUS_PRINT_SCRIPT_FRIENDLY_OUTPUT.get(e.getMessage()));
            }
        }

        /**
         * Builds a flat top-level object plus three arrays, for example {"version":...,
         * "javaVersion":..., "connectionHandlers":[...], "backends":[{..., "baseDNs":[...]}],
         * "disks":[...]}.
         */
        private JsonValue getStatusAsJson() {
            // merge works on a copy, so the general and JVM values themselves are untouched. The
            // merged keys keep StatusKey order, and null values are left out by
            // asScriptFriendlyObject.
            final Map<String, Object> jsonMap = generalInformation.asStatusObject() //
                    .merge(jvmInformation.asStatusObject()) //
                    .asScriptFriendlyObject();
            jsonMap.put("connectionHandlers", StatusKeyValues.toScriptFriendlyArray(
                    connectionHandlers.stream().map(ConnectionHandlerInformation::asStatusObject).collect(toList())));
            // Backends use their own mapping because each one nests its base DNs under "baseDNs"
            // instead of being a flat key/value object.
            jsonMap.put("backends",
                    backends.stream().map(BackendInformation::asScriptFriendlyObject).collect(toList()));
            jsonMap.put("disks", StatusKeyValues.toScriptFriendlyArray(
                    disks.stream().map(DiskInformation::asStatusObject).collect(toList())));
            return json(jsonMap);
        }

        /**
         * Sections print in a fixed order: general, JVM, connection handlers, local backends,
         * proxy backends, disks. Both backend tables receive the full list and filter it
         * themselves.
         */
        private void printUserFriendly(PrintStream printStream) {
            printStream.println();
            generalInformation.printUserFriendly(printStream);
            jvmInformation.printUserFriendly(printStream);
            ConnectionHandlerInformation.printConnectionHandlersSection(connectionHandlers, printStream);
            BackendInformation.printLocalBackendsSection(backends, printStream);
            BackendInformation.printProxyBackendsSection(backends, printStream);
            DiskInformation.printDisksSection(disks, noDisksWereFound, printStream);
        }
    }

    /** Information the status command can display about the server in general. */
    private static final class GeneralInformation {
        /**
         * All keys are created during static initialization of this class. Because StatusKey
         * numbers keys by a shared counter, the declaration order below is the order of rows in
         * the text output and of fields in the JSON.
         */
        private static final StatusKey SERVER_VERSION = newStatusKey(INFO_STATUS_VERSION_LABEL.get(), "version");
        /**
         * This key is added only to the user-friendly copy built by asUserFriendlyStatusObject.
         * Its script-friendly name therefore never reaches the JSON, and because it is declared
         * between the version and the install path, the combined row sits where the two path rows
         * would be.
         */
        private static final StatusKey INSTALL_AND_INSTANCE_PATH = newStatusKey(
                INFO_STATUS_INSTALL_AND_INSTANCE_PATH_LABEL.get(), "");
        private static final StatusKey INSTALL_PATH = newStatusKey(INFO_STATUS_INSTALL_PATH_LABEL.get(),
                "installPath");
        private static final StatusKey INSTANCE_PATH = newStatusKey(INFO_STATUS_INSTANCE_PATH_LABEL.get(),
                "instancePath");
        private static final StatusKey IS_SERVER_RUNNING = newStatusKey(INFO_STATUS_SERVER_IS_RUNNING_LABEL.get(),
                "isRunning");
        private static final StatusKey HOST_NAME = newStatusKey(INFO_STATUS_HOSTNAME_LABEL.get(), "hostname");
        private static final StatusKey SERVER_ID = newStatusKey(INFO_STATUS_SERVER_ID_LABEL.get(), "serverId");
        private static final StatusKey ADMIN_PORT = newNumberKey(INFO_STATUS_ADMIN_CONNECTOR_LABEL.get(),
                "adminConnectorPort");
        private static final StatusKey NB_OPEN_CONNECTIONS = newNumberKey(
                INFO_STATUS_NB_OPEN_CONNECTIONS_LABEL.get(), "openConnections");

        /**
         * Each setter overwrites any earlier value for its key and returns this so the providers
         * can chain calls.
         */
        private final StatusKeyValues generalInfoKeyValues = new StatusKeyValues();

        GeneralInformation setServerVersion(String version) {
            generalInfoKeyValues.addValue(SERVER_VERSION, version);
            return this;
        }

        GeneralInformation setInstallPath(Path installPath) {
            generalInfoKeyValues.addValue(INSTALL_PATH, installPath);
            return this;
        }

        GeneralInformation setInstancePath(Path instancePath) {
            generalInfoKeyValues.addValue(INSTANCE_PATH, instancePath);
            return this;
        }

        GeneralInformation setServerIsRunning(boolean isServerRunning) {
            // The raw Boolean goes to the JSON as true or false, while the mapper turns it into
            // the started or stopped message for text output.
            generalInfoKeyValues.addValue(IS_SERVER_RUNNING, isServerRunning,
                    GeneralInformation::convertServerRunStatusToUserFriendlyValue);
            return this;
        }

        /**
         * A null Boolean gives null from booleanToMsg, which convertNullToDash then shows as a
         * dash.
         */
        private static Object convertServerRunStatusToUserFriendlyValue(Boolean isServerRunning) {
            return booleanToMsg(isServerRunning, INFO_STATUS_SERVER_STARTED.get(),
                    INFO_STATUS_SERVER_STOPPED.get());
        }

        GeneralInformation setHostName(String hostName) {
            generalInfoKeyValues.addValue(HOST_NAME, hostName);
            return this;
        }

        GeneralInformation setServerId(String serverId) {
            generalInfoKeyValues.addValue(SERVER_ID, serverId);
            return this;
        }

        GeneralInformation setAdminPort(Integer adminPort) {
            generalInfoKeyValues.addValue(ADMIN_PORT, adminPort);
            return this;
        }

        GeneralInformation setNbOpenConnection(Long nbOpenConnection) {
            generalInfoKeyValues.addValue(NB_OPEN_CONNECTIONS, nbOpenConnection);
            return this;
        }

        /**
         * Returns the live map rather than a copy; getStatusAsJson merges it into a new object and
         * leaves it unchanged.
         */
        StatusKeyValues asStatusObject() {
            return generalInfoKeyValues;
        }

        /**
         * Prints the general section as two columns; there is no empty message because both
         * providers always set several general values.
         */
        void printUserFriendly(PrintStream printStream) {
            printKeyValueList(asUserFriendlyStatusObject(),
                    INFO_STATUS_GENERAL_DETAILS_TITLE.get(), LocalizableMessage.EMPTY, printStream);
        }

        /**
         * When install and instance paths are equal by Path.equals, a copy replaces the two rows
         * with a single combined row. The stored map is left as is, so the JSON still has both
         * "installPath" and "instancePath".
         */
        private StatusKeyValues asUserFriendlyStatusObject() {
            final Path installPath = generalInfoKeyValues.getValue(INSTALL_PATH);
            if (installPath != null && installPath.equals(generalInfoKeyValues.getValue(INSTANCE_PATH))) {
                return generalInfoKeyValues.copy() //
                        .removeKey(INSTALL_PATH) //
                        .removeKey(INSTANCE_PATH) //
                        .addValue(INSTALL_AND_INSTANCE_PATH, installPath);
            }
            return generalInfoKeyValues;
        }
    }

    /** Information the status command can display about the server Java. */
    private static final class JvmInformation {
        private static final StatusKey JAVA_VERSION = newStatusKey(INFO_STATUS_JAVA_VERSION_LABEL.get(),
                "javaVersion");
        private static final StatusKey JAVA_VENDOR = newStatusKey(INFO_STATUS_JAVA_VENDOR_LABEL.get(),
                "javaVendor");
        private static final StatusKey NB_CPU = newNumberKey(INFO_STATUS_JVM_PROCESSORS_LABEL.get(),
                "jvmCpus");
        private static final StatusKey MAX_HEAP_SIZE = newNumberKey(
                INFO_STATUS_JVM_MAX_HEAP_SIZE_LABEL.get(), "jvmMaxHeapSizeBytes");

        /**
         * Only the remote provider fills these values. With the offline provider the map stays
         * empty, and printUserFriendly shows the connect-to-server message instead of a table.
         */
        private final StatusKeyValues jvmInfoKeyValues = new StatusKeyValues();

        JvmInformation setJavaVersion(String javaVersion) {
            jvmInfoKeyValues.addValue(JAVA_VERSION, javaVersion);
            return this;
        }

        JvmInformation setJavaVendor(String javaVendor) {
            jvmInfoKeyValues.addValue(JAVA_VENDOR, javaVendor);
            return this;
        }

        JvmInformation setNbCpu(Long nbCpu) {
            jvmInfoKeyValues.addValue(NB_CPU, nbCpu);
            return this;
        }

        /**
         * The JSON keeps the raw byte count, while text output goes through
         * printWithBestFitSizeUnit and shows the value in a unit with at most two decimals.
         */
        JvmInformation setMaxHeapSize(Long maxHeapSizeByte) {
            jvmInfoKeyValues.addValue(MAX_HEAP_SIZE, maxHeapSizeByte, StatusCli::printWithBestFitSizeUnit);
            return this;
        }

        StatusKeyValues asStatusObject() {
            return jvmInfoKeyValues;
        }

        void printUserFriendly(PrintStream printStream) {
            printKeyValueList(asStatusObject(),
                    INFO_STATUS_RUNNING_SERVER_JAVA_DETAILS_TITLE.get(),
                    INFO_STATUS_CONNECT_TO_SERVER_FOR_JVM_INFO.get(), printStream);
        }
    }

    /** Information the status command can display about a server connection handler. */
    static final class ConnectionHandlerInformation {
        /**
         * Wraps a protocol label; toString returns the label as is, so the table and JSON show
         * exactly the string given here.
         */
        static final class ConnectionHandlerType {
            private static final String HTTPS = "HTTPS";
            private static final String HTTP = "HTTP";
            private static final String LDAPS = "LDAPS";
            private static final String LDAP = "LDAP";
            private final String type;

            static ConnectionHandlerType newHttpHandlerType(boolean isUseSsl) {
                return isUseSsl ? new ConnectionHandlerType(HTTPS) : new ConnectionHandlerType(HTTP);
            }

            static ConnectionHandlerType newLdapHandlerType(boolean isUseSsl) {
                return isUseSsl ? new ConnectionHandlerType(LDAPS) : new ConnectionHandlerType(LDAP);
            }

            static ConnectionHandlerType newJmxHandlerType(boolean isUseSsl) {
                // JMX labels are built inline, so neither isHttp nor isLdap is ever true for them.
                return isUseSsl ? new ConnectionHandlerType("JMX+SSL") : new ConnectionHandlerType("JMX");
            }

            ConnectionHandlerType(String type) {
                // A null label fails at once, so later calls to isHttp, isLdap and toString never
                // see null.
                this.type = Objects.requireNonNull(type);
            }

            /**
             * The comparison is exact and case-sensitive. A label that differs only in case is
             * neither HTTP nor LDAP, so it gets no request types and its rates stay null.
             */
            boolean isHttp() {
                return HTTP.equals(type) || HTTPS.equals(type);
            }

            boolean isLdap() {
                return LDAP.equals(type) || LDAPS.equals(type);
            }

            @Override
            public String toString() {
                return type;
            }
        }

        /**
         * These keys define the handler table columns in this order: name, port, type, then the
         * two rate columns.
         */
        private static final StatusKey NAME = newStatusKey(INFO_STATUS_CH_NAME_TITLE.get(), "name");
        private static final StatusKey PORT = newNumberKey(INFO_STATUS_CH_PORT_TITLE.get(), "port");
        private static final StatusKey TYPE = newStatusKey(INFO_STATUS_CH_TYPE_TITLE.get(), "type");
        private static final StatusKey M1_RATE = newNumberKey(INFO_STATUS_CH_M1_RATE_TITLE.get(),
                "avgLoadM1Rate");
        private static final StatusKey M5_RATE = newNumberKey(INFO_STATUS_CH_M5_RATE_TITLE.get(),
                "avgLoadM5Rate");

        /**
         * Name and type are both "Replication", so this handler never by itself keeps the type
         * column in the table.
         */
        static ConnectionHandlerInformation newReplicationHandlerInformation(Integer port) {
            return new ConnectionHandlerInformation().setName("Replication")
                    .setType(new ConnectionHandlerType("Replication")).setPort(port);
        }

        /** Prints the connection handlers as a table sorted by name. */
        static void printConnectionHandlersSection(Collection<ConnectionHandlerInformation> connectionHandlers,
                PrintStream printStream) {
            final List<StatusKeyValues> connectionHandlerObjects = new ArrayList<>();
            // Starts true and becomes false as soon as one handler's name differs from its type
            // label; an empty collection leaves it true, but the table then prints only its empty
            // message.
            boolean nameAndTypeAreAllTheSame = true;
            for (ConnectionHandlerInformation connectionHandlerInfo : connectionHandlers) {
                // getName("") avoids a null when a handler has no name. Example: handlers named
                // "LDAP" (type LDAP) and "HTTPS" (type HTTPS) keep the flag true, while one named
                // "LDAP Connection Handler" clears it.
                if (!connectionHandlerInfo.getName("").equals(connectionHandlerInfo.getType().toString())) {
                    nameAndTypeAreAllTheSame = false;
                }
                connectionHandlerObjects.add(connectionHandlerInfo.asStatusObject());
            }

            // Only keys present in at least one row become columns. The remote provider always
            // sets both rates, even to null, so those columns appear there; offline handlers never
            // set them, so the columns are absent. The set is a new TreeSet, so the remove below
            // does not touch the rows.
            final Set<StatusKey> headers = StatusKeyValues.existingUserFriendlyKeys(connectionHandlerObjects);
            if (nameAndTypeAreAllTheSame) {
                // The type column is redundant when every handler is named after its type
                headers.remove(TYPE);
            }

            new TableFromCollection(printStream) //
                    .withTitle(INFO_STATUS_CONNECTION_HANDLERS_TITLE.get()) //
                    .withHeaders(headers) //
                    .withRows(connectionHandlerObjects) //
                    .messageIfEmpty(INFO_STATUS_CONNECTION_HANDLER_TABLE_EMPTY_MSG.get()) //
                    .sortRowsBy(NAME) //
                    .print();
        }

        /**
         * Holds the values of this handler; the fluent setters let both providers build one
         * handler in a single expression.
         */
        private final StatusKeyValues connectionHandlerKeyValues = new StatusKeyValues();

        ConnectionHandlerInformation setName(String name) {
            connectionHandlerKeyValues.addValue(NAME, name);
            return this;
        }

        /**
         * The default applies only when the name key is absent; a name that was set to null still
         * returns null.
         */
        String getName(String defaultValue) {
            return connectionHandlerKeyValues.getValue(NAME, defaultValue);
        }

        ConnectionHandlerInformation setPort(Integer port) {
            connectionHandlerKeyValues.addValue(PORT, port);
            return this;
        }

        ConnectionHandlerInformation setType(ConnectionHandlerType type) {
            connectionHandlerKeyValues.addValue(TYPE, type);
            return this;
        }

        ConnectionHandlerType getType() {
            // Unchecked generic read: the stored raw value must be a ConnectionHandlerType, which
            // setType guarantees.
            return connectionHandlerKeyValues.getValue(TYPE);
        }

        ConnectionHandlerInformation setAverageLoadM1Rate(Double averageLoadM1Rate) {
            connectionHandlerKeyValues.addValue(M1_RATE, averageLoadM1Rate);
            return this;
        }

        ConnectionHandlerInformation setAverageLoadM5Rate(Double averageLoadM5Rate) {
            connectionHandlerKeyValues.addValue(M5_RATE, averageLoadM5Rate);
            return this;
        }

        StatusKeyValues asStatusObject() {
            return connectionHandlerKeyValues;
        }
    }

    /**
     * Information the status command can display about a backend.
     */
    static final class BackendInformation {
        /**
         * The display label differs from the constant name: JE prints as "DB" in both the table
         * and the JSON, because non-primitive values are serialized with toString.
         */
        enum BackendType {
            JE("DB"), PROXY("Proxy"), OTHER("Other");
            private final String name;

            BackendType(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return name;
            }
        }

        /**
         * Because keys are ordered by creation, the base DN columns come before the backend name,
         * type and cache size columns in the backend tables.
         */
        private static final StatusKey BASE_DN = newStatusKey(INFO_STATUS_DN_TITLE.get(), "dn");
        private static final StatusKey NB_ENTRIES = newNumberKey(INFO_STATUS_DN_NB_ENTRIES_TITLE.get(),
                "entryCount");
        private static final StatusKey REPLICATION_STATUS = newStatusKey(
                INFO_STATUS_DN_REPLICATION_STATUS_TITLE.get(), "replicationStatus");
        private static final StatusKey REPLICATION_RECEIVE_DELAY = newNumberKey(
                INFO_STATUS_DN_REPLICATION_RECEIVE_DELAY_TITLE.get(), "replicationReceiveDelayMs");
        private static final StatusKey REPLICATION_REPLAY_DELAY = newNumberKey(
                INFO_STATUS_DN_REPLICATION_REPLAY_DELAY_TITLE.get(), "replicationReplayDelayMs");
        private static final StatusKey BACKEND_NAME = newStatusKey(INFO_STATUS_BACKEND_NAME_TITLE.get(),
                "name");
        private static final StatusKey BACKEND_TYPE = newStatusKey(INFO_STATUS_BACKEND_TYPE_TITLE.get(),
                "type");
        private static final StatusKey CACHE_SIZE = newNumberKey(
                INFO_STATUS_BACKEND_DB_TYPE_CACHE_SIZE_TITLE.get(), "dbCacheSizeBytes");

        /** Prints one row per base DN of the local backends, sorted by backend name. */
        static void printLocalBackendsSection(Collection<BackendInformation> backends, PrintStream printStream) {
            // Local means anything not typed PROXY, which includes JE, OTHER and backends with no
            // type set.
            List<BackendInformation> localBackends = backends.stream()
                    .filter(BackendInformation::isLocalBackend).collect(Collectors.toList());
            // Rows are per base DN, so a local backend with no base DN adds no row and does not
            // appear in the table.
            Collection<StatusKeyValues> localBackendRows = getBackendRows(localBackends);
            new TableFromCollection(printStream) //
                    .withTitle(INFO_STATUS_LOCAL_BACKENDS_TITLE.get()) //
                    .withHeaders(StatusKeyValues.existingUserFriendlyKeys(localBackendRows)) //
                    .withRows(localBackendRows) //
                    .messageIfEmpty(INFO_STATUS_LOCAL_BACKEND_TABLE_EMPTY_MSG.get()) //
                    .sortRowsBy(BACKEND_NAME) //
                    .print();
        }

        /**
         * Prints one row per base DN of the proxy backends, sorted by backend name, without the type,
         * entry count and replication status columns.
         */
        static void printProxyBackendsSection(Collection<BackendInformation> backends, PrintStream printStream) {
            Collection<BackendInformation> proxyBackends = backends.stream()
                    .filter(BackendInformation::isProxyBackend).collect(Collectors.toList());
            Collection<StatusKeyValues> proxyBackendRows = getBackendRows(proxyBackends);
            // The headers are a fresh set, so removing three columns changes only what this table
            // shows; the rows still hold those values.
            final Set<StatusKey> proxyBackendHeaders = StatusKeyValues.existingUserFriendlyKeys(proxyBackendRows);
            proxyBackendHeaders.remove(BACKEND_TYPE);
            proxyBackendHeaders.remove(NB_ENTRIES);
            proxyBackendHeaders.remove(REPLICATION_STATUS);

            // Uses the same column order and sorting as the local table, minus the three removed
            // columns.
            new TableFromCollection(printStream) //
                    .withTitle(INFO_STATUS_PROXY_BACKENDS_TITLE.get()) //
                    .withHeaders(proxyBackendHeaders) //
                    .withRows(proxyBackendRows) //
                    .messageIfEmpty(INFO_STATUS_PROXY_BACKEND_TABLE_EMPTY_MSG.get()) //
                    .sortRowsBy(BACKEND_NAME) //
                    .print();
        }

        /**
         * Flattens backends into table rows, each base DN of each backend becoming one row.
         */
        private static Collection<StatusKeyValues> getBackendRows(Collection<BackendInformation> backends) {
            final Collection<StatusKeyValues> backendRows = new ArrayList<>();
            for (BackendInformation backend : backends) {
                backendRows.addAll(backend.combineBaseDnAndBackendInformation());
            }
            return backendRows;
        }

        private final StatusKeyValues backendKeyValues = new StatusKeyValues();
        /**
         * A TreeSet ordered by BaseDnInformation.compareTo, so base DNs are kept in Dn order and a
         * second entry with an equal DN is silently dropped.
         */
        private final Collection<BaseDnInformation> baseDnInformation = new TreeSet<>();

        /**
         * Each row is a copy of the backend values overlaid with one base DN's values. Example:
         * backend "userRoot" with base DNs dc=a and dc=b gives two rows, each also carrying name
         * "userRoot", its type and its cache size.
         */
        private Collection<StatusKeyValues> combineBaseDnAndBackendInformation() {
            final Collection<StatusKeyValues> baseDnAndBackendInformation = new ArrayList<>();
            for (BaseDnInformation baseDnInformation : this.baseDnInformation) {
                // merge copies backendKeyValues first, so the backend map is never changed, and a
                // base DN value would win over a backend value with the same key.
                baseDnAndBackendInformation.add(backendKeyValues.merge(baseDnInformation.asStatusObject()));
            }
            return baseDnAndBackendInformation;
        }

        BackendInformation setName(String backendName) {
            backendKeyValues.addValue(BACKEND_NAME, backendName);
            return this;
        }

        String getName() {
            return backendKeyValues.getValue(BACKEND_NAME);
        }

        BackendInformation setType(BackendType backendType) {
            backendKeyValues.addValue(BACKEND_TYPE, backendType);
            return this;
        }

        BackendInformation setCacheSize(Long cacheSizeByte) {
            backendKeyValues.addValue(CACHE_SIZE, cacheSizeByte, StatusCli::printWithBestFitSizeUnit);
            return this;
        }

        BackendInformation addBaseDnInformation(BaseDnInformation baseDnInformation) {
            this.baseDnInformation.add(baseDnInformation);
            return this;
        }

        BackendInformation addBaseDnInformation(Collection<BaseDnInformation> baseDnInformation) {
            this.baseDnInformation.addAll(baseDnInformation);
            return this;
        }

        /**
         * A backend whose type was never set returns null here, so it is not a proxy and counts as
         * local.
         */
        private boolean isProxyBackend() {
            return BackendType.PROXY.equals(backendKeyValues.getValue(BACKEND_TYPE));
        }

        boolean isLocalBackend() {
            return !isProxyBackend();
        }

        boolean isPublicBackend() {
            return !isPrivateBackend();
        }

        /** Hides backends which data are generated internally. */
        private boolean isPrivateBackend() {
            final String backendName = getName();
            // Names match case-insensitively; for example "Schema" and "SCHEMA" are both hidden.
            return "tasks".equalsIgnoreCase(backendName) //
                    || "schema".equalsIgnoreCase(backendName) //
                    || "__config.ldif__".equalsIgnoreCase(backendName) //
                    || "changelog".equalsIgnoreCase(backendName) //
                    || "monitor".equalsIgnoreCase(backendName) //
                    || "adminRoot".equalsIgnoreCase(backendName);
        }

        /**
         * Produces the backend's own fields plus a "baseDNs" array in Dn order. Unlike the table,
         * a backend without base DNs still appears here, with an empty array.
         */
        Map<String, Object> asScriptFriendlyObject() {
            Map<String, Object> scriptFriendlyBackendObject = backendKeyValues.asScriptFriendlyObject();
            final List<StatusKeyValues> baseDnInformationKeyValues = baseDnInformation.stream()
                    .map(BaseDnInformation::asStatusObject).collect(Collectors.toList());
            scriptFriendlyBackendObject.put("baseDNs",
                    StatusKeyValues.toScriptFriendlyArray(baseDnInformationKeyValues));
            return scriptFriendlyBackendObject;
        }

        /** Information the status command can display about a backend base DN. */
        static final class BaseDnInformation implements Comparable<BaseDnInformation> {
            private final StatusKeyValues baseDnKeyValues = new StatusKeyValues();

            BaseDnInformation(Dn baseDn) {
                // The DN is required and set once here, so getBaseDn never returns null and
                // compareTo, equals and hashCode can use it directly.
                baseDnKeyValues.addValue(BASE_DN, Objects.requireNonNull(baseDn));
            }

            Dn getBaseDn() {
                return baseDnKeyValues.getValue(BASE_DN);
            }

            BaseDnInformation setNbEntries(Long nbEntries) {
                baseDnKeyValues.addValue(NB_ENTRIES, nbEntries);
                return this;
            }

            BaseDnInformation setReplicationStatus(String replicationStatus) {
                baseDnKeyValues.addValue(REPLICATION_STATUS, replicationStatus);
                return this;
            }

            BaseDnInformation setReceiveDelay(Long receiveDelayMs) {
                // The JSON keeps the raw millisecond count, while the text table appends " ms",
                // for example 250 becomes "250 ms".
                baseDnKeyValues.addValue(REPLICATION_RECEIVE_DELAY, receiveDelayMs,
                        StatusCli::printWithMsUnit);
                return this;
            }

            BaseDnInformation setReplayDelay(Long replayDelayMs) {
                baseDnKeyValues.addValue(REPLICATION_REPLAY_DELAY, replayDelayMs,
                        StatusCli::printWithMsUnit);
                return this;
            }

            StatusKeyValues asStatusObject() {
                return baseDnKeyValues;
            }

            @Override
            public int compareTo(BaseDnInformation other) {
                return getBaseDn().compareTo(other.getBaseDn());
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof BaseDnInformation && getBaseDn().equals(((BaseDnInformation) o).getBaseDn());
            }

            @Override
            public int hashCode() {
                return Objects.hash(getBaseDn());
            }
        }
    }

    /** Information the status command can display about server disks. */
    static final class DiskInformation {
        /**
         * Disk rows are sorted by root path, shown as text through toString in both outputs.
         */
        private static final StatusKey DISK_ROOT = newStatusKey(
                INFO_STATUS_DISK_ROOT_TITLE.get(), "root");
        private static final StatusKey DISK_STATE = newStatusKey(
                INFO_STATUS_DISK_STATE_TITLE.get(), "state");
        private static final StatusKey DISK_FREE_SPACE = newNumberKey(
                INFO_STATUS_DISK_REMAINING_SPACE_TITLE.get(), "freeSpaceRemainingBytes");

        /** Prints the monitored disks as a table sorted by disk root. */
        static void printDisksSection(Collection<DiskInformation> disks, boolean noDisksWereFound,
                PrintStream printStream) {
            // Converts each disk into a row; header and row order follow key creation order: root,
            // state, free space.
            final List<StatusKeyValues> diskObjects = disks.stream().map(DiskInformation::asStatusObject)
                    .collect(Collectors.toList());
            new TableFromCollection(printStream) //
                    .withTitle(INFO_STATUS_DISK_ROOT_TITLE.get()) //
                    .withHeaders(StatusKeyValues.existingUserFriendlyKeys(diskObjects)) //
                    .withRows(diskObjects) //
                    .messageIfEmpty(noDisksWereFound ? INFO_STATUS_DISK_SPACE_TABLE_EMPTY_MSG.get()
                            : INFO_STATUS_CONNECT_TO_SERVER_FOR_DISKS_INFO.get()) //
                    .sortRowsBy(DISK_ROOT) //
                    .print();
        }

        private final StatusKeyValues diskKeyValues = new StatusKeyValues();

        DiskInformation setDiskRoot(Path diskRoot) {
            diskKeyValues.addValue(DISK_ROOT, diskRoot);
            return this;
        }

        DiskInformation setDiskState(String diskState) {
            diskKeyValues.addValue(DISK_STATE, diskState);
            return this;
        }

        DiskInformation setDiskFreeSpace(Long freeSpaceRemainingBytes) {
            // Free space keeps raw bytes for JSON and a best-fit unit for text.
            diskKeyValues.addValue(DISK_FREE_SPACE, freeSpaceRemainingBytes,
                    StatusCli::printWithBestFitSizeUnit);
            return this;
        }

        StatusKeyValues asStatusObject() {
            return diskKeyValues;
        }
    }

    /**
     * Stores the values a status command can give for a specific element (e.g. for a
     * server).
     */
    static final class StatusKeyValues {
        /**
         * Converts each element, keeping list order; null values are left out of each element by
         * asScriptFriendlyObject.
         */
        static List<Map<String, Object>> toScriptFriendlyArray(Collection<StatusKeyValues> statusKeyValues) {
            return statusKeyValues.stream().map(StatusKeyValues::asScriptFriendlyObject).collect(toList());
        }

        /**
         * Collects the union of keys that have a user-facing label across all rows, without
         * duplicates, into a new TreeSet. Callers can therefore remove columns freely, and the
         * result is ordered by key creation.
         */
        static Set<StatusKey> existingUserFriendlyKeys(Collection<StatusKeyValues> statusKeyValues) {
            return statusKeyValues.stream().map(StatusKeyValues::getKeys)
                    .flatMap(Collection::stream)
                    .filter(StatusKey::isUserFriendlyKey)
                    .collect(toCollection(TreeSet::new));
        }

        /**
         * A TreeMap, so iteration, JSON field order and single-object table rows all follow
         * StatusKey creation order, whatever order the setters ran in.
         */
        private final Map<StatusKey, StatusValue> keyToValue = new TreeMap<>();

        <T> StatusKeyValues addValue(StatusKey statusKey, T value) {
            return addValue(statusKey, StatusValue.newStatusValue(value));
        }

        <T> StatusKeyValues addValue(StatusKey statusKey, T value, Function<T, Object> userFriendlyMapper) {
            return addValue(statusKey, StatusValue.newStatusValue(value, userFriendlyMapper));
        }

        private <T> StatusKeyValues addValue(StatusKey statusKey, StatusValue<T> statusValue) {
            keyToValue.put(statusKey, statusValue);
            return this;
        }

        StatusKeyValues removeKey(StatusKey statusKey) {
            keyToValue.remove(statusKey);
            return this;
        }

        /**
         * Returns the live key set of the map; existingUserFriendlyKeys only reads it.
         */
        private Set<StatusKey> getKeys() {
            return keyToValue.keySet();
        }

        @SuppressWarnings("unchecked")
        <E> E getValue(StatusKey key) {
            return (E) getValue(key, null);
        }

        @SuppressWarnings("unchecked")
        <E> E getValue(StatusKey key, E defaultValue) {
            // The default is wrapped on every call but used only when the key is absent; a key
            // stored with a null value returns null, not the default.
            final StatusValue<E> statusValue = keyToValue.getOrDefault(key,
                    StatusValue.newStatusValue(defaultValue));
            return statusValue.getRawValue();
        }

        boolean isEmpty() {
            return keyToValue.isEmpty();
        }

        /**
         * Returns a new map in which the argument's values override this one's on shared keys;
         * neither input is changed.
         */
        StatusKeyValues merge(StatusKeyValues anotherStatusKeyValues) {
            final StatusKeyValues mergeResult = copy();
            mergeResult.keyToValue.putAll(anotherStatusKeyValues.keyToValue);
            return mergeResult;
        }

        /**
         * Copies the map only. StatusValue instances are shared, but their fields are final, so
         * changes to the copy's keys never reach the original.
         */
        StatusKeyValues copy() {
            final StatusKeyValues copy = new StatusKeyValues();
            copy.keyToValue.putAll(keyToValue);
            return copy;
        }

        /**
         * Uses a LinkedHashMap so the JSON keeps TreeMap order. Keys whose value maps to null are
         * left out, so for example an unset admin port gives no "adminConnectorPort" field rather
         * than a null field.
         */
        Map<String, Object> asScriptFriendlyObject() {
            Map<String, Object> scriptFriendlyKeyToValue = new LinkedHashMap<>();
            for (Map.Entry<StatusKey, StatusValue> keyAndValue : keyToValue.entrySet()) {
                final StatusKey key = keyAndValue.getKey();
                final Object scriptFriendlyValue = keyAndValue.getValue().asScriptFriendlyValue();
                if (scriptFriendlyValue != null) {
                    scriptFriendlyKeyToValue.put(key.asScriptFriendlyKey(), scriptFriendlyValue);
                }
            }
            return scriptFriendlyKeyToValue;
        }

        Map<StatusKey, Object> asUserFriendlyObject() {
            return asUserFriendlyObject(keyToValue.keySet());
        }

        /**
         * Builds a row in the order of the given keys, typically table headers. A key this element
         * lacks gets a null value that shows as a dash, so every row has a cell for every column.
         */
        Map<StatusKey, Object> asUserFriendlyObject(Collection<StatusKey> keysToIncludeInTheUserFriendlyObject) {
            Map<StatusKey, Object> keyToUserFriendlyValue = new LinkedHashMap<>();
            for (StatusKey keyToBeIncluded : keysToIncludeInTheUserFriendlyObject) {
                StatusValue value = keyToValue.getOrDefault(keyToBeIncluded, StatusValue.newNullValue());
                keyToUserFriendlyValue.put(keyToBeIncluded, value.asUserFriendlyValue());
            }
            return keyToUserFriendlyValue;
        }
    }

    /** Stores the value a status command can give for a specific key. */
    static final class StatusValue<E> {
        @SuppressWarnings("rawtypes")
        static StatusValue newNullValue() {
            return newStatusValue(null);
        }

        static <E> StatusValue<E> newStatusValue(E rawValue) {
            return newStatusValue(rawValue, Functions::identity);
        }

        static <E> StatusValue<E> newStatusValue(E rawValue, Function<E, Object> userFriendlyValueMapper) {
            // The dash conversion runs after the custom mapper, so both a null raw value and a
            // mapper that returns null end up as NOT_APPLICABLE.
            return new StatusValue<>(rawValue, userFriendlyValueMapper.andThen(StatusValue::convertNullToDash));
        }

        private static Object convertNullToDash(Object rawValue) {
            return rawValue == null ? NOT_APPLICABLE : rawValue;
        }

        final E rawValue;
        /**
         * Chosen from the runtime type of the raw value in the constructor; it is never applied to
         * null.
         */
        final Function<E, Object> scriptFriendlyValueMapper;
        final Function<E, Object> userFriendlyValueMapper;

        private StatusValue(E rawValue, Function<E, Object> userFriendlyValueMapper) {
            this.rawValue = rawValue;
            // Wrapper types and strings go to Jackson as they are, so numbers and booleans stay
            // JSON numbers and booleans. Anything else, such as Path, Dn, ConnectionHandlerType or
            // BackendType, is turned into a string; for example BackendType.JE becomes "DB".
            if (rawValue instanceof Byte //
                    || rawValue instanceof Short //
                    || rawValue instanceof Integer //
                    || rawValue instanceof Long //
                    || rawValue instanceof Float //
                    || rawValue instanceof Double //
                    || rawValue instanceof Boolean //
                    || rawValue instanceof Character //
                    || rawValue instanceof String) {
                this.scriptFriendlyValueMapper = Functions::identity;
            } else {
                this.scriptFriendlyValueMapper = Object::toString;
            }
            this.userFriendlyValueMapper = userFriendlyValueMapper;
        }

        E getRawValue() {
            return rawValue;
        }

        /**
         * Returns null for a null raw value so that asScriptFriendlyObject drops the key.
         */
        Object asScriptFriendlyValue() {
            if (rawValue == null) {
                return null;
            }
            return scriptFriendlyValueMapper.apply(rawValue);
        }

        /**
         * The mapper always includes the dash conversion, so this never returns null.
         */
        Object asUserFriendlyValue() {
            return userFriendlyValueMapper.apply(rawValue);
        }
    }

    /** A status key can be used to access different values depending on the output format. */
    static final class StatusKey implements Comparable<StatusKey> {
        /**
         * Shared by every key in the program; each factory call takes the current value and then
         * increments it, so keys are numbered in the order their classes initialize and, within a
         * class, in declaration order.
         */
        private static int relativeOrderCounter;

        static StatusKey newStatusKey(LocalizableMessage userFriendlyKey, String scriptFriendlyKey) {
            return newStatusKey(userFriendlyKey, scriptFriendlyKey, TextTablePrinter.Justify.LEFT);
        }

        /**
         * Number keys differ only by right justification, which lines up figures in table columns.
         */
        static StatusKey newNumberKey(LocalizableMessage userFriendlyKey, String scriptFriendlyKey) {
            return newStatusKey(userFriendlyKey, scriptFriendlyKey, TextTablePrinter.Justify.RIGHT);
        }

        private static StatusKey newStatusKey(LocalizableMessage userFriendlyKey, String scriptFriendlyKey,
                TextTablePrinter.Justify justification) {
            final StatusKey statusKey = new StatusKey(relativeOrderCounter, userFriendlyKey, scriptFriendlyKey,
                    justification);
            relativeOrderCounter++;
            return statusKey;
        }

        private final LocalizableMessage userFriendlyKey;
        private final String scriptFriendlyKey;
        private final int relativeOrder;
        private final TextTablePrinter.Justify justification;

        private StatusKey(int relativeOrder,
                LocalizableMessage userFriendlyKey,
                String scriptFriendlyKey,
                TextTablePrinter.Justify justification) {
            this.relativeOrder = relativeOrder;
            this.userFriendlyKey = userFriendlyKey;
            this.scriptFriendlyKey = scriptFriendlyKey;
            this.justification = justification;
        }

        /**
         * Keys without a user-facing label are excluded from table headers by
         * existingUserFriendlyKeys.
         */
        boolean isUserFriendlyKey() {
            return userFriendlyKey != null;
        }

        LocalizableMessage asUserFriendlyKey() {
            return userFriendlyKey;
        }

        String asScriptFriendlyKey() {
            return scriptFriendlyKey;
        }

        /**
         * Orders keys by creation number. Numbers are unique, so two distinct keys never compare
         * equal and never overwrite each other in a TreeMap or TreeSet.
         */
        @Override
        public int compareTo(StatusKey o) {
            return this.relativeOrder - o.relativeOrder;
        }

        TextTablePrinter.Justify justification() {
            return justification;
        }
    }

    private static final class RemoteServerStatusProvider implements Supplier<Status, ClientException> {
        /**
         * Object classes that mark a backend monitor entry as JE or proxy in
         * getBackendTypeFromObjectClasses.
         */
        private static final String JE_BACKEND_OBJECT_CLASS = "ds-monitor-backend-db";
        private static final String PROXY_BACKEND_OBJECT_CLASS = "ds-monitor-backend-proxy";

        private final ConnectionFactory connectionFactory;

        private RemoteServerStatusProvider(ConnectionFactory connectionFactory) {
            this.connectionFactory = connectionFactory;
        }

        @Override
        public Status get() throws ClientException {
            final Status status = new Status();
            // The connection is closed when the snapshot is done, so each refresh opens a new one.
            try (Connection connection = connectionFactory.getConnection()) {
                // Checked before any data is read, so a server with another version yields no
                // partial status.
                Version.checkVersionMismatchWithServer(binaryVersion(), connection);
                // Reaching this line means the connection was obtained, which is why running is
                // set to true without asking the server.
                status.getGeneralInformation().setServerIsRunning(true);
                // All later readers search only this list, so the server sees one search per
                // snapshot.
                final Collection<Entry> monitoringEntries = refreshMonitoringEntries(connection);
                addGeneralInformationFromMonitor(monitoringEntries, status.getGeneralInformation());
                addJvmInformationFromMonitor(monitoringEntries, status.getJvmInformation());
                status.addConnectionHandlers(readConnectionHandlersFromMonitor(monitoringEntries));
                status.addBackends(readBackendsFromMonitor(monitoringEntries));
                status.addDisks(readDiskStateDetailsFromMonitor(monitoringEntries));
                return status;
            } catch (IOException e) {
                throw newClientException(e);
            } catch (VersionMismatchException e) {
                throw new ClientException(ReturnCode.VERSION_MISMATCH, e);
            }
        }

        /**
         * Monitor entries are cached to reduce the number of search queries to
         * the Directory Server.
         */
        private Collection<Entry> refreshMonitoringEntries(Connection connection)
                throws ClientException, IOException {
            try {
                ArrayList<Entry> monitoringEntries = new ArrayList<>();
                // WHOLE_SUBTREE puts the cn=monitor entry and everything under it into memory at
                // once.
                connection.search(newSearchRequest("cn=monitor", SearchScope.WHOLE_SUBTREE), monitoringEntries);
                return monitoringEntries;
            } catch (EntryNotFoundException | NoSuchElementException e) {
                throw new ClientException(ReturnCode.ERROR_UNEXPECTED,
                        ERR_STATUS_UNABLE_TO_READ_MONITOR_BACKEND_MSG.get());
            }
        }

        private void addGeneralInformationFromMonitor(Collection<Entry> monitoringEntries,
                GeneralInformation generalInformation) {
            // Both lookups go through readEntry, which returns Entries.nullEntry for a DN not
            // found in the list instead of throwing.
            Entry rootMonitorEntry = readEntry(MONITOR_DN, monitoringEntries);
            Entry adminConnectorEntry = readEntry(MONITOR_DN.child("cn", "Administration Connector"),
                    monitoringEntries);

            generalInformation.setServerId(rootMonitorEntry.parseAttribute("ds-mon-server-id").asString()) //
                    .setAdminPort(adminConnectorEntry.parseAttribute("ds-mon-listen-address")
                            .asString(hostPort -> hostPortToPort((String) hostPort))) //
                    .setNbOpenConnection(rootMonitorEntry.parseAttribute("ds-mon-current-connections").asLong()) //
                    .setHostName(rootMonitorEntry.parseAttribute("ds-mon-system-name").asString()) //
                    .setServerVersion(rootMonitorEntry.parseAttribute("ds-mon-full-version").asString()) //
                    .setInstallPath(rootMonitorEntry.parseAttribute("ds-mon-install-path").asPath()) //
                    .setInstancePath(rootMonitorEntry.parseAttribute("ds-mon-instance-path").asPath());
        }

        private void addJvmInformationFromMonitor(Collection<Entry> monitoringEntries,
                JvmInformation jvmInformation) {
            Entry entry = readEntry(MONITOR_DN.child("cn", "jvm"), monitoringEntries);
            jvmInformation.setJavaVersion(entry.parseAttribute("ds-mon-jvm-java-version").asString()) //
                    .setJavaVendor(entry.parseAttribute("ds-mon-jvm-java-vendor").asString()) //
                    .setNbCpu(entry.parseAttribute("ds-mon-jvm-available-cpus").asLong()) //
                    .setMaxHeapSize(entry.parseAttribute("ds-mon-jvm-memory-heap-max").asLong());
        }

        private Collection<ConnectionHandlerInformation> readConnectionHandlersFromMonitor(
                Collection<Entry> monitoringEntries) {
            // An in-memory search over the cached list; SUBORDINATES leaves out the connection
            // handlers container itself and the filter keeps only handler entries.
            final EntryReader handlerMonitorEntries = search( //
                    newEntryReader(monitoringEntries), //
                    newSearchRequest(MONITOR_DN.child("cn", "connection handlers"), SUBORDINATES, //
                            Filter.equality("objectClass", "ds-monitor-connection-handler")));
            try {
                Collection<ConnectionHandlerInformation> connectionHandlers = new ArrayList<>();
                while (handlerMonitorEntries.hasNext()) {
                    connectionHandlers.add(readConnectionHandlerFromMonitor(handlerMonitorEntries.readEntry()));
                }
                // The replication handler is appended after the monitor handlers; the table sorts
                // by name afterwards anyway.
                addReplicationConnectionHandlerFromMonitor(connectionHandlers, monitoringEntries);
                return connectionHandlers;
            } catch (IOException e) {
                // Wrapped in an unchecked exception because this helper declares no checked
                // exceptions; it ends get with that exception.
                throw new RuntimeException(e);
            }
        }

        private ConnectionHandlerInformation readConnectionHandlerFromMonitor(
                Entry connectionHandlerMonitorEntry) {
            // The handler name is the value of the first attribute in the RDN of the handler's
            // config DN; for example "cn=LDAPS,cn=Connection Handlers,cn=config" gives "LDAPS".
            final Dn configDn = connectionHandlerMonitorEntry.parseAttribute("ds-mon-config-dn").asDn(Dn.emptyDn());
            final String handlerName = configDn.rdn().getFirstAva().getAttributeValue().toString();
            final Integer port = connectionHandlerMonitorEntry.parseAttribute("ds-mon-listen-address")
                    .asString(hostPort -> hostPortToPort((String) hostPort));

            final ConnectionHandlerType handlerType = new ConnectionHandlerType(
                    connectionHandlerMonitorEntry.parseAttribute("ds-mon-protocol").asString());

            // The request types depend on the protocol, so the same two rate sums mean LDAP
            // operations for LDAP handlers and HTTP methods for HTTP handlers.
            final Collection<String> supportedRequests = getSupportedRequestTypes(handlerType);
            final Double m1Rate = sumRequests(connectionHandlerMonitorEntry, "m1_rate", supportedRequests);
            final Double m5Rate = sumRequests(connectionHandlerMonitorEntry, "m5_rate", supportedRequests);

            return new ConnectionHandlerInformation() //
                    .setName(handlerName) //
                    .setPort(port) //
                    .setType(handlerType) //
                    .setAverageLoadM1Rate(m1Rate) //
                    .setAverageLoadM5Rate(m5Rate);
        }

        private static Collection<String> getSupportedRequestTypes(ConnectionHandlerType handlerType) {
            // Each name here becomes an attribute "ds-mon-requests-" plus the name, read by
            // sumRequests.
            if (handlerType.isLdap()) {
                return Arrays.asList("abandon", "add", "bind", "compare", "delete", "extended", "modify",
                        "modify-dn", "search-base", "search-one", "search-sub", "unbind", "uncategorized");
            }
            if (handlerType.isHttp()) {
                return Arrays.asList("delete", "get", "patch", "post", "put", "uncategorized");
            }
            // Protocols other than LDAP and HTTP get no request types, which makes sumRequests
            // return null and the rate cells show a dash.
            return Collections.emptyList();
        }

        /**
         * Returns null when the entry has no attributes or the protocol has no request types.
         * Otherwise it adds the field from each request type's JSON value; for example an LDAP
         * handler with add m1_rate 1.5, search-sub m1_rate 2.0 and no m1_rate elsewhere gives 3.5.
         */
        private Double sumRequests(Entry entry, String jsonAttrName, Collection<String> supportedRequests) {
            if (entry.getAttributeCount() == 0 || supportedRequests.isEmpty()) {
                return null;
            }
            double res = 0;
            for (String requestType : supportedRequests) {
                res += parseDoubleFromJsonAttribute(entry, "ds-mon-requests-" + requestType, jsonAttrName);
            }
            return res;
        }

        private double parseDoubleFromJsonAttribute(Entry entry, String attrName, String jsonAttrName) {
            try {
                // The attribute value is JSON text, parsed with readJson; an IOException is
                // treated as impossible because the input is an in-memory string.
                JsonValue json = new JsonValue(readJson(entry.parseAttribute(attrName).asString()));
                // A missing field counts as 0, so absent request types do not break the sum.
                return json.get(jsonAttrName).defaultTo(0).asDouble();
            } catch (IOException impossible) {
                throw new IllegalStateException("IOException cannot happen with StringReader", impossible);
            }
        }

        /**
         * Adds at most one replication handler: it goes through the topology server entries and
         * stops at the first local server that has a usable changelog port.
         */
        private void addReplicationConnectionHandlerFromMonitor(
                Collection<ConnectionHandlerInformation> connectionHandlers, Collection<Entry> monitoringEntries) {
            final EntryReader serverEntries = search(newEntryReader(monitoringEntries),
                    newSearchRequest(MONITOR_DN.child("cn", "topology").child("cn", "servers"),
                            SUBORDINATES, Filter.equality("objectClass", "ds-monitor-topology-server")));
            try {
                while (serverEntries.hasNext()) {
                    final Entry serverEntry = serverEntries.readEntry();
                    // A missing "is local" flag defaults to false, so such servers are skipped.
                    if (serverEntry.parseAttribute("ds-mon-server-is-local").asBoolean(false)) {
                        final Integer replicationPort = serverEntry.parseAttribute("ds-mon-changelog-hostport")
                                .asString(hostPort -> hostPortToPort((String) hostPort));
                        // A local server without a changelog address gives null and the loop goes
                        // on to the next server.
                        if (replicationPort != null) {
                            connectionHandlers
                                    .add(ConnectionHandlerInformation.newReplicationHandlerInformation(replicationPort));
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private static int hostPortToPort(String hostPort) {
            return HostPort.valueOf(hostPort).port();
        }

        private Collection<BackendInformation> readBackendsFromMonitor(Collection<Entry> monitoringEntries) {
            final EntryReader backendMonitorEntries = search( //
                    newEntryReader(monitoringEntries), //
                    newSearchRequest(MONITOR_DN.child("cn", "backends"), SearchScope.SUBORDINATES, //
                            Filter.equality("objectClass", "ds-monitor-backend")));

            try {
                Collection<BackendInformation> backends = new ArrayList<>();
                while (backendMonitorEntries.hasNext()) {
                    // Each backend reads its base DN and replication data from the same cached
                    // list.
                    backends.add(readBackendFromMonitor(backendMonitorEntries.readEntry(), monitoringEntries));
                }
                return backends;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private BackendInformation readBackendFromMonitor(Entry backendMonitorEntry,
                Collection<Entry> monitoringEntries) {
            final BackendInformation backend = new BackendInformation();
            // Unlike the other attributes here, the backend id is read with requireValue instead
            // of allowing an absent value.
            backend.setName(backendMonitorEntry.parseAttribute("ds-cfg-backend-id").requireValue().asString());

            // JE is checked before proxy, so an entry with both object classes is typed JE; an
            // entry with neither is OTHER.
            final BackendType backendType = getBackendTypeFromObjectClasses(
                    backendMonitorEntry.parseAttribute("objectClass").asSetOfString());
            backend.setType(backendType);

            // Proxy backends get their base DNs from an attribute and return early, so they never
            // get a cache size or replication data. When the attribute is absent the default is
            // the root DN, which still gives the proxy one table row.
            if (backendType == PROXY) {
                final Set<BaseDnInformation> baseDnInformation = backendMonitorEntry
                        .parseAttribute("ds-mon-backend-proxy-base-dn")
                        .asSetOfString(baseDn -> stringToBaseDnInformation((String) baseDn),
                                new BaseDnInformation(Dn.emptyDn()));
                return backend.addBaseDnInformation(baseDnInformation);
            }

            if (backendType == JE) {
                // Only JE backends carry a cache size; other types leave the key unset, so the
                // column shows a dash for them.
                backend.setCacheSize(backendMonitorEntry.parseAttribute("ds-mon-db-cache-size-active").asLong());
            }

            // Base DN entries are the subordinates of this backend's own monitor entry, so base
            // DNs from different backends never mix.
            final EntryReader baseDnEntries = findBaseDnEntries(backendMonitorEntry, monitoringEntries);
            try {
                while (baseDnEntries.hasNext()) {
                    final Entry monitorBaseDnEntry = baseDnEntries.readEntry();
                    final Dn baseDn = monitorBaseDnEntry.parseAttribute("ds-mon-base-dn").asDn();
                    // If the base DN is not replicated, readEntry falls back to Entries.nullEntry
                    // instead of throwing, and the replication cells show a dash.
                    final Entry replicaDomainEntry = findReplicationStatusEntry(baseDn, monitoringEntries);
                    final BaseDnInformation baseDnInformation = new BaseDnInformation(baseDn) //
                            .setNbEntries(monitorBaseDnEntry.parseAttribute("ds-mon-base-dn-entry-count").asLong()) //
                            .setReplicationStatus(replicaDomainEntry.parseAttribute("ds-mon-status").asString()) //
                            .setReceiveDelay(replicaDomainEntry.parseAttribute("ds-mon-receive-delay").asLong()) //
                            .setReplayDelay(replicaDomainEntry.parseAttribute("ds-mon-replay-delay").asLong());
                    backend.addBaseDnInformation(baseDnInformation);
                }
                return backend;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private BackendType getBackendTypeFromObjectClasses(Set<String> objectClasses) {
            if (objectClasses.contains(JE_BACKEND_OBJECT_CLASS)) {
                return JE;
            }
            if (objectClasses.contains(PROXY_BACKEND_OBJECT_CLASS)) {
                return PROXY;
            }
            return OTHER;
        }

        /**
         * Dn.valueOf parses the text; the BaseDnInformation constructor then requires a non-null
         * DN.
         */
        private static BaseDnInformation stringToBaseDnInformation(String str) {
            return new BaseDnInformation(Dn.valueOf(str));
        }

        private EntryReader findBaseDnEntries(Entry backendMonitorEntry, Collection<Entry> monitoringEntries) {
            return search(newEntryReader(monitoringEntries),
                    newSearchRequest(backendMonitorEntry.getName(), SUBORDINATES, //
                            Filter.equality("objectClass", "ds-monitor-base-dn")));
        }

        private Entry findReplicationStatusEntry(Dn baseDn, Collection<Entry> monitoringEntries) {
            // The replica entry sits under cn=replicas,cn=replication,cn=monitor with an RDN of
            // ds-mon-domain-name equal to the base DN.
            final Dn replicaDomain = MONITOR_DN.child("cn", "replication").child("cn", "replicas")
                    .child("ds-mon-domain-name", baseDn);
            return readEntry(replicaDomain, monitoringEntries);
        }

        private Collection<DiskInformation> readDiskStateDetailsFromMonitor(Collection<Entry> monitoringEntries)
                throws IOException {
            final Collection<DiskInformation> disks = new ArrayList<>();
            // No filter is applied, so every subordinate of the disk space monitor entry becomes
            // one disk row.
            final EntryReader entryReader = search(newEntryReader(monitoringEntries), newSearchRequest(
                    MONITOR_DN.child("cn", "disk space monitor"), SUBORDINATES));
            while (entryReader.hasNext()) {
                Entry entry = entryReader.readEntry();
                disks.add(new DiskInformation() //
                        .setDiskRoot(entry.parseAttribute("ds-mon-disk-root").asPath()) //
                        .setDiskState(entry.parseAttribute("ds-mon-disk-state").asString()) //
                        .setDiskFreeSpace(entry.parseAttribute("ds-mon-disk-free").asLong()));
            }
            // An empty result sets noDisksWereFound through addDisks, which selects the no-disks
            // message rather than the connect-to-server one.
            return disks;
        }

        /**
         * A base-object search over the cached list gives at most the entry with this exact DN;
         * readEntry on an empty result throws NoSuchElementException, which is turned into
         * Entries.nullEntry(dn).
         */
        private Entry readEntry(Dn dn, Collection<Entry> monitoringEntries) {
            try {
                return search( //
                        newEntryReader(monitoringEntries), //
                        newSearchRequest(dn, SearchScope.BASE_OBJECT)).readEntry();
            } catch (NoSuchElementException e) {
                // No entry found for this dn
                return Entries.nullEntry(dn);
            } catch (IOException ignored) {
                // The reader iterates an in-memory list, so an IOException here is treated as
                // impossible.
                throw new IllegalStateException("IOException cannot happen with EntryIteratorReader");
            }
        }
    }

    private static final class LocalServerStatusProvider implements Supplier<Status, ClientException> {
        /**
         * Path of the configuration file given on the command line; it is passed to server
         * initialization on each get.
         */
        private final String configFile;

        private LocalServerStatusProvider(String configFile) {
            this.configFile = configFile;
        }

        @Override
        public Status get() throws ClientException {
            // The version check runs before anything is initialized, so a mismatch stops the
            // command before the configuration is loaded.
            StaticUtils.checkVersionMismatch();

            final Status status = new Status();
            // Filled before the configuration is read, so these values do not depend on
            // initialization succeeding.
            addDataFromStaticContext(status, DirectoryServer.getInstance().getEnvironmentConfig());
            // Server components are initialized from the configuration file on every call; an
            // InitializationException becomes an ERROR_UNEXPECTED client error.
            final RootCfg cfg = getRootConfig(configFile);
            try {
                status.getGeneralInformation().setAdminPort(cfg.getAdministrationConnector().getListenPort()) //
                        .setServerId(cfg.getGlobalConfiguration().getServerId());

                status.addConnectionHandlers(readConnectionHandlers(cfg));
                final ConnectionHandlerInformation replicationPort = readReplicationPort(cfg);
                if (replicationPort != null) {
                    status.addConnectionHandler(replicationPort);
                }
                status.addBackends(readBackends(cfg));
                return status;
            } catch (ConfigException e) {
                throw new ClientException(ReturnCode.ERROR_UNEXPECTED,
                        ERR_STATUS_READ_LOCAL_SERVER_CONFIGURATION.get(e), e);
            }
        }

        private static RootCfg getRootConfig(String configFile) throws ClientException {
            try {
                return new InitializationBuilder(configFile).initialize().getRootConfig();
            } catch (InitializationException e) {
                throw new ClientException(ReturnCode.ERROR_UNEXPECTED,
                        ERR_CANNOT_INITIALIZE_SERVER_COMPONENTS.get(e), e);
            }
        }

        private ConnectionHandlerInformation readReplicationPort(RootCfg cfg) throws ConfigException {
            // Looks up the provider named "Multimaster Synchronization" and casts it to the
            // replication configuration type.
            final ReplicationSynchronizationProviderCfg sync = (ReplicationSynchronizationProviderCfg) //
                    cfg.getSynchronizationProvider("Multimaster Synchronization");
            if (!sync.hasReplicationServer()) {
                // No replication server means no replication handler; the caller checks for null
                // and adds nothing.
                return notAvailable();
            }
            return ConnectionHandlerInformation
                    .newReplicationHandlerInformation(sync.getReplicationServer().getReplicationPort());
        }

        private Collection<ConnectionHandlerInformation> readConnectionHandlers(RootCfg cfg)
                throws ConfigException {
            final Collection<ConnectionHandlerInformation> handlers = new ArrayList<>();
            for (String name : cfg.listConnectionHandlers()) {
                final ConnectionHandlerCfg connectionHandlerConfig = cfg.getConnectionHandler(name);
                // Disabled handlers are skipped, so only enabled ones appear in the table.
                if (connectionHandlerConfig.isEnabled()) {
                    handlers.add(newConnectionHandlerFromConfig(name, connectionHandlerConfig));
                }
            }
            return handlers;
        }

        private static ConnectionHandlerInformation newConnectionHandlerFromConfig(String name,
                ConnectionHandlerCfg cfg) {
            // Stays null for LDIF and unknown handlers, which have no listen port here, so their
            // port cell shows a dash.
            Integer port = null;
            final ConnectionHandlerType type;
            if (cfg instanceof LdapConnectionHandlerCfg) {
                LdapConnectionHandlerCfg ldapHandlerCfg = (LdapConnectionHandlerCfg) cfg;
                type = ConnectionHandlerType.newLdapHandlerType(ldapHandlerCfg.isUseSsl());
                port = ldapHandlerCfg.getListenPort();
            } else if (cfg instanceof HttpConnectionHandlerCfg) {
                HttpConnectionHandlerCfg httpHandlerCfg = (HttpConnectionHandlerCfg) cfg;
                type = ConnectionHandlerType.newHttpHandlerType(httpHandlerCfg.isUseSsl());
                port = httpHandlerCfg.getListenPort();
            } else if (cfg instanceof JmxConnectionHandlerCfg) {
                JmxConnectionHandlerCfg jmxHandlerCfg = (JmxConnectionHandlerCfg) cfg;
                type = ConnectionHandlerType.newJmxHandlerType(jmxHandlerCfg.isUseSsl());
                port = jmxHandlerCfg.getListenPort();
            } else if (cfg instanceof LdifConnectionHandlerCfg) {
                type = new ConnectionHandlerType("LDIF");
            } else {
                // Unknown handler types are labelled with their configured Java class name, which
                // then also appears in the type column.
                type = new ConnectionHandlerType(cfg.getJavaClass());
            }
            return new ConnectionHandlerInformation() //
                    .setName(name) //
                    .setType(type) //
                    .setPort(port);
        }

        private Collection<BackendInformation> readBackends(RootCfg cfg) throws ConfigException {
            final Collection<BackendInformation> backends = new ArrayList<>();
            for (String backendName : cfg.listBackends()) {
                final BackendCfg backendConfig = cfg.getBackend(backendName);
                // Disabled backends are left out; private ones are removed later by
                // Status.addBackends.
                if (backendConfig.isEnabled()) {
                    backends.add(newBackendFromConfig(backendConfig));
                }
            }
            return backends;
        }

        private static BackendInformation newBackendFromConfig(BackendCfg cfg) {
            // A non-proxy backend with no base DN gets no row in the local table; a proxy with
            // none gets the root DN below so it still shows.
            Set<Dn> baseDns = BackendToolUtils.getBaseDn(cfg);
            final BackendType backendType;
            if (cfg instanceof JeBackendCfg) {
                backendType = BackendType.JE;
            } else if (cfg instanceof ProxyBackendCfg) {
                backendType = BackendType.PROXY;
                // A proxy backend without base DNs is shown with the root DN
                if (baseDns.isEmpty()) {
                    baseDns = Collections.singleton(Dn.emptyDn());
                }
            } else {
                backendType = BackendType.OTHER;
            }
            // Offline backends carry only name, type and base DNs, so entry count, replication and
            // cache size cells all show a dash.
            final BackendInformation backend = new BackendInformation().setName(cfg.getBackendId()).setType(backendType);
            for (Dn baseDn : baseDns) {
                backend.addBaseDnInformation(new BaseDnInformation(baseDn));
            }
            return backend;
        }

        private void addDataFromStaticContext(Status status, DirectoryEnvironmentConfig environmentConfig) {
            status.getGeneralInformation() //
                    .setServerIsRunning(StaticUtils.isServerRunning(environmentConfig)) //
                    .setHostName(Utils.getDefaultHostName()) //
                    .setServerVersion(ProductInformation.productInformation().versionFull()) //
                    .setInstallPath(Installation.installPath()) //
                    .setInstancePath(Installation.instancePath());
        }
    }

    /**
     * Prints a list of properties (titled from the key and values stored in
     * statusKeyValues). If the list is empty, prints a message instead.
     */
    private static void printKeyValueList(StatusKeyValues statusKeyValues, LocalizableMessage title,
            LocalizableMessage messageIfEmpty, PrintStream printStream) {
        // The title is always printed. An empty map prints the message and one blank line;
        // otherwise the key/value pairs are printed as a two-column table without headings, using
        // a colon separator, followed by two blank lines.
        printTitle(title, printStream);
        if (statusKeyValues.isEmpty()) {
            printStream.println(messageIfEmpty);
            printStream.println();
            return;
        }
        final TableBuilder table = new TableBuilder();
        // asUserFriendlyObject runs every value through its mapper, so nulls show as a dash and
        // sizes and booleans are turned into text.
        for (Map.Entry<StatusKey, Object> keyAndUserFriendlyValue : statusKeyValues.asUserFriendlyObject()
                .entrySet()) {
            table.startRow() //
                    .appendCell(keyAndUserFriendlyValue.getKey().asUserFriendlyKey()) //
                    .appendCell(keyAndUserFriendlyValue.getValue());
        }
        table.print(new TextTablePrinter(printStream).columnSeparator(":").displayHeadings(false));
        printBottomMargin(printStream);
    }

    static void printTitle(LocalizableMessage title, PrintStream outputStream) {
        // A null title prints nothing, not even the blank line.
        if (title != null) {
            outputStream.println(">>>> " + title);
            outputStream.println();
        }
    }

    /** Displays a collection of status values as a table. */
    private static final class TableFromCollection {
        private final PrintStream outputStream;
        private List<StatusKey> headers;
        private Collection<StatusKeyValues> rows;
        private LocalizableMessage title;
        private LocalizableMessage collectionEmptyMsg;
        private StatusKey sortedInformation;

        TableFromCollection(PrintStream outputStream) {
            this.outputStream = outputStream;
        }

        TableFromCollection withTitle(LocalizableMessage title) {
            this.title = title;
            return this;
        }

        TableFromCollection withHeaders(Collection<StatusKey> headers) {
            // Copies the headers into a list so that a column's index can be found and the order
            // stays fixed while rows are built.
            this.headers = new ArrayList<>(headers);
            return this;
        }

        TableFromCollection withRows(Collection<StatusKeyValues> rows) {
            // Rows are stored as given and converted lazily in print.
            this.rows = rows;
            return this;
        }

        TableFromCollection messageIfEmpty(LocalizableMessage collectionEmptyMsg) {
            this.collectionEmptyMsg = collectionEmptyMsg;
            return this;
        }

        TableFromCollection sortRowsBy(StatusKey sortedInformation) {
            this.sortedInformation = sortedInformation;
            return this;
        }

        void print() {
            StatusCli.printTitle(title, outputStream);
            // An empty collection prints the message and one blank line, so headers and sort key
            // are not used.
            if (rows.isEmpty()) {
                outputStream.println(collectionEmptyMsg);
                outputStream.println();
                return;
            }

            final TableBuilder table = new TableBuilder();
            // Headings use each key's localized label in header order, which is key creation
            // order.
            table.appendHeadings(headers.stream().map(StatusKey::asUserFriendlyKey).toArray(LocalizableMessage[]::new));
            // Sorting uses the index of the sort key within the headers, so the sort key should
            // stay among the headers.
            table.addSortKey(headers.indexOf(sortedInformation));
            for (Map<StatusKey, Object> row : getUserFriendlyRows()) {
                table.startRow();
                for (StatusKey column : headers) {
                    // Cells follow header order; a row lacking a column already holds a dash from
                    // asUserFriendlyObject(headers).
                    table.appendCell(row.get(column));
                }
            }
            final TextTablePrinter printer = new TextTablePrinter(outputStream) //
                    .columnSeparator(":") //
                    .displayHeadings(true);
            for (int i = 0; i < headers.size(); i++) {
                // Number keys are right-justified and other keys left-justified, column by column.
                printer.columnJustify(i, headers.get(i).justification());
            }
            table.print(printer);
            printBottomMargin(outputStream);
        }

        private List<Map<StatusKey, Object>> getUserFriendlyRows() {
            // Each row is restricted to the header keys, so removed columns such as the proxy
            // table's type never reach the printer.
            return rows.stream().map(statusKeyValues -> statusKeyValues.asUserFriendlyObject(headers)).collect(toList());
        }
    }

    static void printBottomMargin(PrintStream outputStream) {
        // Two blank lines separate each section from the next one.
        outputStream.println();
        outputStream.println();
    }

    /**
     * Returns the best fit unit and byte count or null if length is null.
     *
     * @param nbBytes
     *            the length used to compute the best fit unit.
     * @return the String representing the argument in the best fit unit.
     */
    static Object printWithBestFitSizeUnit(Long nbBytes) {
        // Returns null for a null count, which the StatusValue mapper chain shows as a dash.
        if (nbBytes == null) {
            return notAvailable();
        }
        SizeUnit sizeUnit = SizeUnit.getBestFitUnit(nbBytes);
        // "#.##" keeps at most two decimals and drops trailing zeros, and CEILING rounds up: 1.234
        // in the chosen unit gives "1.24" and 2.0 gives "2". The unit's short name is then
        // appended after a space.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);
        return printWithUnit(df.format(sizeUnit.fromBytes(nbBytes)), sizeUnit.getShortName());
    }

    /**
     * Appends " ms"; for example 250 gives "250 ms" and null gives null.
     */
    static String printWithMsUnit(Object data) {
        return printWithUnit(data, "ms");
    }

    static String printWithUnit(Object data, String unit) {
        // Returns null rather than "null ms" for missing data, so the caller's dash conversion
        // applies.
        return data != null ? data + " " + unit : null;
    }

    private static LocalizableMessage booleanToMsg(Boolean booleanData, LocalizableMessage trueMsg,
            LocalizableMessage falseMsg) {
        // A null Boolean gives null, shown as a dash once the StatusValue mapper chain converts
        // it.
        if (booleanData == null) {
            return notAvailable();
        }
        return booleanData ? trueMsg : falseMsg;
    }

    /**
     * The main method for the status command.
     *
     * @param args
     *            The command-line arguments provided to this program.
     */
    public static void main(String[] args) {
        // Runs the tool on the standard streams and exits the JVM with its return code.
        runToolAndExit(new StatusCli(System.out, System.err), args);
    }

    /**
     * Parses the provided command-line arguments and uses that information to
     * run the status command.
     *
     * @param args
     *            The command-line arguments provided to this program.
     * @param outStream
     *            stream for messages
     * @param errStream
     *            stream for error messages
     * @return returnCode The return code.
     */
    public static int mainStatus(String[] args, PrintStream outStream, PrintStream errStream) {
        // Same as main but returns the code as an int instead of exiting, so the tool can be
        // called from other code.
        return runTool(new StatusCli(outStream, errStream), args).intValue();
    }

    @VisibleForTesting
    StatusCli(PrintStream out, PrintStream err) {
        super(out, err);
    }

    @Override
    public ReturnCode run(String... args) throws ClientException {
        // The parser is built first because the client provider and every argument below are
        // registered on it before parsing.
        ArgumentParser argParser = ArgumentParser.builder(StatusCli.class.getName())
                .toolDescription(INFO_STATUS_CLI_USAGE_DESCRIPTION.get())
                .shortToolDescription(REF_SHORT_DESC_STATUS.get())
                .versionHandler(new DirectoryServerVersionHandler())
                .usageOutputStream(getOutputStream()).build();
        // The client provider adds the LDAP connection arguments to the parser; their values are
        // only read later by getConnectionFactory.
        LdapClientProvider clientProvider = LdapClientProvider.adminToolBuilder(this)
                .preAuthenticateIfArgumentsProvided().build(argParser);
        argParser.addPropertiesFileArgumentsIfMissing();

        BooleanArgument offlineArg = (BooleanArgument) argParser.addArgument(CommonArguments.offlineArgument());
        // The refresh period is in seconds, with a lower bound of 1 so the loop below cannot spin
        // without sleeping.
        IntegerArgument refreshArg = (IntegerArgument) IntegerArgument.builder("refresh").shortIdentifier('r')
                .description(INFO_DESCRIPTION_REFRESH_PERIOD.get()).lowerBound(1)
                .valuePlaceholder(INFO_PERIOD_PLACEHOLDER.get()).buildAndAddToParser(argParser);
        scriptFriendlyArg = (BooleanArgument) argParser.addArgument(CommonArguments.scriptFriendlyArgument());
        StringArgument configFileArg = (StringArgument) argParser.addArgument(CommonArguments.configFileArgument());

        parseArguments(argParser, args);
        // Needs exactly one target: either connection arguments or the offline flag, never both.
        validateArguments(argParser.getLdapConnectionArguments(), offlineArg);

        boolean runOffline = offlineArg.isPresent();
        // Offline mode reads local files, so it fails early when no instance is installed at the
        // instance path.
        if (runOffline && !SetupUtils.serverAlreadyInstalled(Installation.instancePath())) {
            throw new ClientException(ReturnCode.ERROR_UNEXPECTED, ERR_INSTANCE_NOT_CONFIGURED.get());
        }
        // The configuration framework is initialized before either provider is created, whichever
        // mode was chosen.
        ConfigurationFramework.getInstance().initializeSilently();

        // Only the remote branch parses connection arguments and builds a factory, so offline runs
        // never connect.
        final Supplier<Status, ClientException> statusProvider = runOffline
                ? new LocalServerStatusProvider(configFileArg.getValue())
                : new RemoteServerStatusProvider(getConnectionFactory(clientProvider));

        Integer refreshTimeSec = getRefreshTimeSec(refreshArg);
        boolean printForever = refreshTimeSec != null;
        boolean isScriptFriendly = isScriptFriendly();
        // The first snapshot is printed even with a refresh period; an exception from get ends run
        // with that exception.
        statusProvider.get().print(this, isScriptFriendly);
        if (printForever) {
            // With a refresh period the loop has no exit: it sleeps, then prints a fresh snapshot,
            // until an exception is thrown or the process stops, so SUCCESS is returned only
            // without a refresh period.
            while (true) {
                StaticUtils.sleep(TimeUnit.SECONDS.toMillis(refreshTimeSec));
                statusProvider.get().print(this, isScriptFriendly);
            }
        }

        return ReturnCode.SUCCESS;
    }

    private void validateArguments(Collection<Argument> connectionArguments, BooleanArgument offlineArg)
            throws ClientException {
        // With neither connection arguments nor offline there is no server to report on, which is
        // a usage error.
        if (!Utils.atLeastOneArgPresent(connectionArguments) && !offlineArg.isPresent()) {
            throw new WrongUsageException(
                    ERR_OFFLINE_TOOL_TARGET_SERVER_MISSING.get("offline"));
        }
        try {
            // Connection arguments together with offline are rejected with the CONFLICTING_ARGS
            // return code.
            Utils.throwIfArgumentsConflict(connectionArguments, Collections.singletonList(offlineArg));
        } catch (ArgumentException e) {
            throw new WrongUsageException(ReturnCode.CONFLICTING_ARGS, ERR_ERROR_PARSING_ARGS.get(e), e);
        }
    }

    private Integer getRefreshTimeSec(IntegerArgument refreshArg) {
        try {
            // Returns null when the argument is absent, which turns off the refresh loop in run.
            return refreshArg.isPresent() ? refreshArg.getIntValue() : null;
        } catch (ArgumentException shouldNeverHappenIfArgPresent) {
            return null;
        }
    }

    private ConnectionFactory getConnectionFactory(LdapClientProvider clientProvider) throws ClientException {
        // Connection arguments are parsed here, after argument validation, and must be parsed
        // before the LDAP client is requested.
        parseConnectionArguments(clientProvider);
        return new LdapConnectionFactory(clientProvider.getLdapClient());
    }

    /** Tells if the output should be script friendly. */
    public boolean isScriptFriendly() {
        // Read once per run and passed to every print call, so all refreshes use the same format.
        return scriptFriendlyArg.isPresent();
    }
}
