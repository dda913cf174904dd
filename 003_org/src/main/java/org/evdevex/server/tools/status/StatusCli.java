/*
 * Gathers a snapshot of a directory server's status and prints it either as text tables or as
 * pretty-printed JSON. run parses the arguments and then chooses a provider. Offline, the provider
 * reads the local configuration file and install facts. Online, it reads the configuration over an
 * LDAP management context and then the whole cn=monitor subtree in a single search. Each provider
 * fills a mutable Status tree (handlers, backends with their base DNs, disks) in which a null
 * field means the data is not available, and printers read only that tree. The text printers share
 * a fixed section order and call subclass hooks whose column headers and row cells must line up
 * index by index; with a refresh period the read-then-print cycle repeats until the process ends.
 */
package org.evdevex.server.tools.status;

import static java.lang.Boolean.TRUE;
import static java.util.Arrays.asList;

import static com.braledex.opendj.cli.ClientException.newClientException;
import static com.braledex.opendj.cli.ReturnCode.CONFLICTING_ARGS;
import static com.braledex.opendj.cli.ReturnCode.ERROR_UNEXPECTED;
import static com.braledex.opendj.dsconfig.DsconfigMessages.ERR_ERROR_PARSING_ARGS;
import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.opendj.config.client.ldap.LdapManagementContext.newManagementContext;
import static org.braledex.opendj.ldap.ConnectionSecurity.NONE;
import static org.braledex.opendj.ldap.ConnectionSecurity.SSL;
import static org.braledex.opendj.ldap.ConnectionSecurity.connectionSecurity;
import static org.braledex.opendj.ldap.messages.Requests.newSearchRequest;
import static org.braledex.opendj.ldif.Ldif.newEntryReader;
import static org.braledex.opendj.server.core.ProductInformation.productInformation;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_HOST_NAME;
import static org.evdevex.messages.AdminToolMessages.*;
import static org.evdevex.messages.ToolMessages.ERR_INSTANCE_NOT_CONFIGURED;
import static org.evdevex.messages.ToolMessages.INFO_DESCRIPTION_REFRESH_PERIOD;
import static org.evdevex.messages.ToolMessages.INFO_PERIOD_PLACEHOLDER;
import static org.evdevex.server.replication.common.ServerStatus.NORMAL_STATUS;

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
import com.braledex.opendj.cli.TableBuilder;
import com.braledex.opendj.cli.TextTablePrinter;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.cli.WrongUsageException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.http.util.Json;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.json.JsonValue;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.ConfigurationFramework;
import org.braledex.opendj.config.ExpressionException;
import org.braledex.opendj.config.LdapProfile;
import org.braledex.opendj.config.SizeUnit;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.config.client.ManagementContext;
import org.braledex.opendj.config.client.ldap.LdapManagementContext;
import org.braledex.opendj.ldap.AttributeParser;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entries;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.EntryNotFoundException;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldif.ConnectionEntryReader;
import org.braledex.opendj.ldif.EntryReader;
import org.braledex.opendj.ldif.Ldif;
import org.braledex.opendj.server.config.client.BackendCfgClient;
import org.braledex.opendj.server.config.client.ConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.HttpConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.JeBackendCfgClient;
import org.braledex.opendj.server.config.client.JmxConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.LdapConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.LdifBackendCfgClient;
import org.braledex.opendj.server.config.client.LdifConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.MemoryBackendCfgClient;
import org.braledex.opendj.server.config.client.NullBackendCfgClient;
import org.braledex.opendj.server.config.client.ProxyBackendCfgClient;
import org.braledex.opendj.server.config.client.ReplicationServerCfgClient;
import org.braledex.opendj.server.config.client.ReplicationSynchronizationProviderCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.client.SnmpConnectionHandlerCfgClient;
import org.braledex.opendj.setup.model.Installation;
import org.braledex.opendj.setup.model.SetupUtils;
import org.braledex.util.Pair;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.AdminToolMessages;
import org.evdevex.messages.ToolMessages;
import org.evdevex.server.core.DirectoryServer.DirectoryServerVersionHandler;
import org.evdevex.server.tools.BackendToolUtils;
import org.evdevex.server.util.StaticUtils;

/**
 * Java implementation of the opendj status tool to display server status data.
 * Consists of:
 * <ul>
 *     <li>A Status model to hold collected server status data.</li>
 *     <li>A StatusProvider hierarchy responsible to collect server status data.</li>
 *     <li>A Printer hierarchy responsible to consume collected data and print them to an output stream.</li>
 *     <li>A Main tool class responsible of the CLI handling.</li>
 * </ul>
 */
public final class StatusCli extends Tool {
    /**
     * Shown as "-" for data that does not apply, such as a port on an LDIF handler. This differs
     * from the "data not available" label that nonNullCells puts into cells that are still null.
     */
    private static final LocalizableMessage NOT_APPLICABLE = raw("-");
    /**
     * Every monitor DN in this class is built with child calls under this root; for example
     * backendMonitorEntryDn("db1") yields ds-cfg-backend-id=db1,cn=backends,cn=monitor.
     */
    private static final Dn MONITOR_DN = Dn.valueOf("cn=monitor");
    /**
     * Assigned inside run while the arguments are registered and read later by isScriptFriendly,
     * so createPrinter works only after run has set this field.
     */
    private BooleanArgument scriptFriendlyArg;

    /**
     * An utility to advertise internal not available data. This is a more semantic wrapper around Java null type.
     */
    private static boolean isNotAvailable(final Object o) {
        // Null is the single "not available" marker across the model, which is why Status fields
        // use boxed types such as Long and Boolean instead of primitives.
        return o == null;
    }

    private static <T> T notAvailable() {
        // Generic, so any helper can return "not available" whatever its declared reference return
        // type, for example LocalizableMessage in booleanToMsg or Object in
        // printWithBestFitSizeUnit.
        return null;
    }

    /**
     * Evaluates the provided wrapper instance to verify if it's not an OPENDJ expression and throws an
     * ExpressionException accordingly.
     */
    private static <T> T valueOf(final ValueOrExpression<T> valueOrExpression) throws ExpressionException {
        // A configuration property can hold an unresolved expression instead of a literal; this
        // unwraps the literal, and for an expression the ExpressionException propagates out of the
        // model constructors and providers that call it.
        return valueOrExpression.getValueOrThrowIfExpression();
    }

    /**
     * Converts the SSL indication to the corresponding ConnectionSecurity type.
     */
    private static ConnectionSecurity toConnectionSecurity(final ValueOrExpression<Boolean> useSsl)
            throws ExpressionException {
        // Only maps true to SSL and false to NONE; STARTTLS never comes from here, because only
        // the LDAP handler combines the SSL flag with a StartTLS flag through connectionSecurity.
        return valueOf(useSsl) ? SSL : NONE;
    }

    private static boolean isConfigBackend(final String backendName) {
        // The comparison ignores case, so names such as "Config" or "SCHEMA" are also skipped by
        // readBackends, which keeps these internal backends out of every listing and JSON output.
        return "tasks".equalsIgnoreCase(backendName)
                || "schema".equalsIgnoreCase(backendName)
                || "config".equalsIgnoreCase(backendName)
                || "monitor".equalsIgnoreCase(backendName)
                || "backup".equalsIgnoreCase(backendName)
                || "adminRoot".equalsIgnoreCase(backendName)
                || "ads-truststore".equalsIgnoreCase(backendName);
    }

    private static Dn backendMonitorEntryDn(String backendName) {
        // Gives the backend's monitor entry DN; readBaseDnDetailsFromMonitor appends one more RDN
        // to it to reach each base DN's own monitor entry.
        return MONITOR_DN.child("cn", "backends").child("ds-cfg-backend-id", backendName);
    }

    /**
     * This class represents a tree like data structure to hold all server status data to be displayed.
     */
    static final class Status {
        /**
         * If the server is running.
         */
        private Boolean serverIsRunning;

        /**
         * The system name.
         */
        private String hostName;

        /**
         * The server admin connector port.
         */
        private Integer adminConnectorPort;

        /**
         * The total number of active connections.
         */
        private Long nbOpenConnections;

        /**
         * Product version number.
         */
        private String version;

        /**
         * Server install path.
         */
        private String installPath;

        /**
         * Server instance path.
         */
        private String instancePath;

        /**
         * Java server version.
         */
        private String javaVersion;

        /**
         * JVM vendor.
         */
        private String javaVendor;

        /**
         * Available processors.
         */
        private Long jvmAvailableCpuCount;

        /**
         * Memory max. available in bytes.
         */
        private Long jvmMaxHeapSizeInBytes;

        /**
         * All server connection handlers.
         */
        private final Collection<ConnectionHandler> connectionHandlers = new ArrayList<>();

        /**
         * All server backends.
         */
        private final Collection<Backend> backends = new ArrayList<>();

        /**
         * All server disks with space details.
         */
        private final Collection<Disk> disks = new ArrayList<>();

        /**
         * Connection handler details data model.
         */
        static final class ConnectionHandler {
            /**
             * Connection Handler name is unique in OPENDJ context.
             */
            private final String name;

            /**
             * LDAP, HTTP, JMX, etc.
             */
            private final String type;

            /**
             * If the connection handler is enabled or not.
             */
            private Boolean enabled;

            /**
             * Listen port, if any.
             */
            private Integer port;

            /**
             * Plain, Allows StartTLS, SSL.
             */
            private ConnectionSecurity security;

            /**
             * Average Load 1 minute.
             */
            private Double m1Rate;

            /**
             * Average Load 5 minutes.
             */
            private Double m5Rate;

            /**
             * Used only for the replication pseudo-handler, which has no connection handler
             * configuration; enabled, port and security stay null until readReplicationPort
             * assigns them.
             */
            private ConnectionHandler(String name, String type) {
                this.name = name;
                this.type = type;
            }

            /**
             * The handler type is chosen by testing the configuration subtype in turn. LDAP
             * combines its SSL and StartTLS flags, while HTTP and JMX use only their SSL flag.
             * SNMP gets a port but no security, and LDIF gets neither, so those fields stay null
             * and print as "-". Any unresolved expression aborts the whole read with
             * ExpressionException.
             */
            private ConnectionHandler(String name, ConnectionHandlerCfgClient cfg) throws ExpressionException {
                this.name = name;
                // Read before the subtype checks, so every handler kind carries an enabled flag
                // whatever branch follows.
                this.enabled = valueOf(cfg.isEnabled());
                if (cfg instanceof LdapConnectionHandlerCfgClient) {
                    LdapConnectionHandlerCfgClient ldapHandlerCfg = ((LdapConnectionHandlerCfgClient) cfg);
                    this.type = "LDAP";
                    this.port = valueOf(ldapHandlerCfg.getListenPort());
                    // Both flags feed connectionSecurity, the only place in this class where a
                    // STARTTLS value can arise.
                    this.security = connectionSecurity(valueOf(ldapHandlerCfg.isUseSsl()),
                            valueOf(ldapHandlerCfg.isAllowStartTls()));
                } else if (cfg instanceof HttpConnectionHandlerCfgClient) {
                    HttpConnectionHandlerCfgClient httpHandlerCfg = ((HttpConnectionHandlerCfgClient) cfg);
                    this.type = "HTTP";
                    this.port = valueOf(httpHandlerCfg.getListenPort());
                    this.security = toConnectionSecurity(httpHandlerCfg.isUseSsl());
                } else if (cfg instanceof JmxConnectionHandlerCfgClient) {
                    JmxConnectionHandlerCfgClient jmxHandlerCfg = ((JmxConnectionHandlerCfgClient) cfg);
                    this.type = "JMX";
                    this.port = valueOf(jmxHandlerCfg.getListenPort());
                    this.security = toConnectionSecurity(jmxHandlerCfg.isUseSsl());
                } else if (cfg instanceof SnmpConnectionHandlerCfgClient) {
                    SnmpConnectionHandlerCfgClient snmpHandlerCfn = ((SnmpConnectionHandlerCfgClient) cfg);
                    this.type = "SNMP";
                    this.port = valueOf(snmpHandlerCfn.getListenPort());
                } else if (cfg instanceof LdifConnectionHandlerCfgClient) {
                    this.type = "LDIF";
                } else {
                    // An unrecognised handler kind shows its configured Java class name as its
                    // type, and because that type is neither LDAP nor HTTP it never gets load
                    // rates.
                    this.type = valueOf(cfg.getJavaClass());
                }
            }

            /**
             * The Operation rate average metrics is exposed only for LDAP and HTTP connection handlers and only if they
             * are enabled.
             */
            private boolean exposeLoadAvgRates() {
                // TRUE.equals treats a null enabled flag as false without unboxing; only enabled
                // LDAP and HTTP handlers get monitor rate lookups and rate columns.
                return TRUE.equals(enabled)
                        && ("LDAP".equals(type) || "HTTP".equals(type));
            }

            /**
             * Report which type of requests this connection handler is handling.
             */
            private Collection<String> getSupportedRequestTypes() {
                // An empty list makes sumRequests return null, so handlers that are disabled, not
                // LDAP/HTTP, or have no type never get a summed rate.
                if (isNotAvailable(type) || !exposeLoadAvgRates()) {
                    return Collections.emptyList();
                }
                switch (type) {
                    case "LDAP":
                        // Each name becomes an attribute ds-mon-requests-<name> in sumRequests, so
                        // adding or removing a name here changes what the m1 and m5 totals
                        // include.
                        return asList("abandon",
                                "add",
                                "bind",
                                "compare",
                                "delete",
                                "extended",
                                "modify",
                                "modify-dn",
                                "search-base",
                                "search-one",
                                "search-sub",
                                "unbind",
                                "uncategorized");
                    case "HTTP":
                        return asList("delete", "get", "patch", "post", "put", "uncategorized");
                    // After the guard above, type can only be LDAP or HTTP, so this branch exists
                    // only so the switch returns on every path.
                    default:
                        return Collections.emptyList();
                }
            }
        }

        /**
         * Defines the common details for all registered OPENDJ backends and how to convert them to Status general
         * model.
         */
        abstract static class Backend {
            /**
             * Adds an entry to the backend mapping, which is a key value with the OPENDJ config class as key and user
             * friendly string as value to display.
             */
            private static void map(final Class<?> clazz, final String userFriendlyType) {
                // MAPPING is an IdentityHashMap keyed by Class objects, so lookups match the exact
                // class literal passed here and not any subclass.
                MAPPING.put(clazz, userFriendlyType);
            }

            /**
             * Map all OPENDJ backend types to a user friendly type.
             */
            static final Map<Class<?>, String> MAPPING = new IdentityHashMap<Class<?>, String>();

            /**
             * If the backend is enabled.
             */
            private final boolean enabled;

            /**
             * All backends are uniquely defined by their name in OPENDJ context.
             */
            private final String name;

            /**
             * Converts a BackendCfgClient to one of the implementations of Backend.
             */
            private static Backend newBackendFromConfig(final BackendCfgClient cfg) throws ExpressionException {
                // JE configurations become DbBackend so the remote provider can attach a cache
                // size; LDIF, memory and null backends become LocalBackend with their mapped
                // label; proxy configurations get their own class so printers place them in a
                // separate table.
                if (cfg instanceof JeBackendCfgClient) {
                    return new DbBackend((JeBackendCfgClient) cfg);
                }
                if (cfg instanceof LdifBackendCfgClient) {
                    return new LocalBackend(cfg, MAPPING.get(LdifBackendCfgClient.class));
                }
                if (cfg instanceof MemoryBackendCfgClient) {
                    return new LocalBackend(cfg, MAPPING.get(MemoryBackendCfgClient.class));
                }
                if (cfg instanceof NullBackendCfgClient) {
                    return new LocalBackend(cfg, MAPPING.get(NullBackendCfgClient.class));
                }
                if (cfg instanceof ProxyBackendCfgClient) {
                    return new ProxyBackend((ProxyBackendCfgClient) cfg);
                }
                // Any other backend is labelled with its Java class name cut at the first "Cfg";
                // for example "a.b.CustomCfgBackend" becomes "a.b.Custom", and a name without
                // "Cfg" is kept whole.
                return new LocalBackend(cfg, valueOf(cfg.getJavaClass()).split("Cfg")[0]);
            }

            /**
             * OPENDJ backend may have multiple underlying baseDns.
             */
            private final Collection<BaseDn> baseDns = new ArrayList<>();

            /**
             * Backend type simplified.
             */
            private final String userFriendlyType;

            static {
                // This static block must stay below the MAPPING declaration, because static
                // initializers run in textual order and map would otherwise find MAPPING still
                // null.
                map(JeBackendCfgClient.class, "DB");
                map(LdifBackendCfgClient.class, "LDIF");
                map(MemoryBackendCfgClient.class, "Memory");
                map(NullBackendCfgClient.class, "Null Backend");
                map(ProxyBackendCfgClient.class, "Proxy");
            }

            /**
             * The enabled flag is unboxed into a primitive field, and each configured base DN
             * becomes a BaseDn that points back to this backend so row builders can reach the
             * backend name, type and status from a base DN alone.
             */
            private Backend(final BackendCfgClient cfg, final String userFriendlyType) throws ExpressionException {
                this.enabled = valueOf(cfg.isEnabled());
                this.name = valueOf(cfg.getBackendId());
                this.userFriendlyType = userFriendlyType;

                for (final Dn dn : BackendToolUtils.getBaseDn(cfg)) {
                    baseDns.add(new BaseDn(dn, this));
                }
            }

            /**
             * Returns the boxed form of a primitive field, so it is never null here, unlike most
             * other model values.
             */
            Boolean isEnabled() {
                return enabled;
            }

            String getName() {
                return name;
            }

            private Collection<BaseDn> getBaseDns() {
                return baseDns;
            }
        }

        /**
         * The local-backends table selects backends with isAssignableFrom on this class, so
         * DbBackend instances are listed there too, while ProxyBackend, which does not extend it,
         * is not.
         */
        static class LocalBackend extends Backend {
            private LocalBackend(final BackendCfgClient cfg,
                                 final String userFriendlyType) throws ExpressionException {
                super(cfg, userFriendlyType);
            }
        }

        static final class DbBackend extends LocalBackend {
            /**
             * Stays null until the remote provider reads ds-mon-db-cache-size-active; in offline
             * mode it is never set, so printers show the cache-size-unknown label.
             */
            private Long cacheSizeBytes;

            private DbBackend(final JeBackendCfgClient cfg) throws ExpressionException {
                // The label comes from MAPPING by exact class literal, the same key the static
                // block registers.
                super(cfg, MAPPING.get(JeBackendCfgClient.class));
            }
        }

        static final class ProxyBackend extends Backend {
            private ProxyBackend(final ProxyBackendCfgClient cfg) throws ExpressionException {
                super(cfg, MAPPING.get(ProxyBackendCfgClient.class));
            }
        }

        /**
         * OPENDJ Base DN data model.
         */
        static final class BaseDn {
            /**
             * Backend base DN.
             */
            private final Dn dn;

            /**
             * Backend holding the base DN.
             */
            private final Backend backend;

            /**
             * Number of entries under that base DN.
             */
            private Long nbEntries;

            /**
             * Replication situation.
             */
            private String replicationStatus;

            /**
             * Replication delay.
             */
            private Long replicationDelayMs;

            /**
             * Only the DN and owning backend are set here; entry count and replication fields are
             * filled later from monitor data and stay null offline.
             */
            private BaseDn(final Dn dn, final Backend backend) {
                this.dn = dn;
                this.backend = backend;
            }

            private Backend getBackend() {
                return backend;
            }
        }

        /**
         * Disk data model.
         */
        static final class Disk {
            /**
             * Path to the disk location.
             */
            private String root;

            /**
             * Free space remaining on this disk in bytes.
             */
            private Long freeSpaceBytes;

            /**
             * Status of that disk.
             */
            private String state;

            /**
             * Built only by readDiskStateDetailsFromMonitor, where any of the three values may be
             * null if the monitor entry lacks that attribute.
             */
            private Disk(final String root, final Long freeSpaceBytes, final String state) {
                this.root = root;
                this.freeSpaceBytes = freeSpaceBytes;
                this.state = state;
            }
        }
    }

    /**
     * Responsible of collecting Status data.
     */
    private abstract static class StatusProvider {
        /**
         * Reads the Status data to a Status instance.
         */
        abstract Status readStatus() throws ClientException;

        /**
         * Utility method to add Admin Connection Handler port, LDAP and replication ports with security details.
         * All these data are read from configuration.
         */
        void addDataFromConfiguration(final ManagementContext context, final Status status) throws AdminException,
                LdapException {
            // Shared by both providers; the context may be backed by a live LDAP connection or by
            // the local configuration file, and this method does not depend on which.
            final RootCfgClient cfg = context.getRootConfiguration();

            // The administration connector is kept as a separate port value and not as a
            // connection handler row.
            status.adminConnectorPort = valueOf(cfg.getAdministrationConnector().getListenPort());
            // Regular handlers are added first and the replication pseudo-handler after them; the
            // text tables sort by name anyway, but the JSON array keeps this order.
            status.connectionHandlers.addAll(readConnectionHandlers(cfg));

            final Status.ConnectionHandler replicationPort = readReplicationPort(cfg);
            // Null from readReplicationPort means no replication server is configured, so no
            // replication row appears.
            if (replicationPort != null) {
                status.connectionHandlers.add(replicationPort);
            }

            // Backends are read last; the remote monitor readers later walk this list to attach
            // cache sizes and per-base-DN details.
            status.backends.addAll(readBackends(cfg));
        }

        /**
         * Reads all connection handlers.
         */
        private Collection<Status.ConnectionHandler> readConnectionHandlers(final RootCfgClient cfg)
                throws AdminException, LdapException {
            final Collection<Status.ConnectionHandler> handlers = new ArrayList<>();
            // One model object is built per listed name, and any unresolved expression in any
            // handler aborts the whole read.
            for (final String name : cfg.listConnectionHandlers()) {
                handlers.add(new Status.ConnectionHandler(name, cfg.getConnectionHandler(name)));
            }
            return handlers;
        }

        private Status.ConnectionHandler readReplicationPort(final RootCfgClient cfg)
                throws AdminException, LdapException {
            // The synchronization provider is looked up by this fixed name and cast to the
            // replication provider type before its replication server is checked.
            final ReplicationSynchronizationProviderCfgClient sync =
                    (ReplicationSynchronizationProviderCfgClient) cfg .getSynchronizationProvider(
                            "Multimaster Synchronization");
            // Without a replication server there is no replication port, so the caller receives
            // null and adds nothing.
            if (!sync.hasReplicationServer()) {
                return notAvailable();
            }

            final ReplicationServerCfgClient rsCfg = sync.getReplicationServer();

            final Status.ConnectionHandler replicationConnector =
                    new Status.ConnectionHandler("Replication port", "Replication");
            // The replication row's enabled flag is the synchronization provider's flag, and its
            // security comes from the crypto manager's SSL encryption setting, not from the
            // replication server configuration.
            replicationConnector.enabled = valueOf(sync.isEnabled());
            replicationConnector.port = valueOf(rsCfg.getReplicationPort());
            replicationConnector.security = toConnectionSecurity(cfg.getCryptoManager().isSslEncryption());

            return replicationConnector;
        }

        /**
         * Reads all registered backends.
         */
        private Collection<Status.Backend> readBackends(final RootCfgClient cfg) throws AdminException, LdapException {
            final Collection<Status.Backend> backends = new ArrayList<>();
            // Internal backends named in isConfigBackend are skipped before their configuration is
            // even fetched.
            for (final String backendName : cfg.listBackends()) {
                if (isConfigBackend(backendName)) {
                    continue;
                }
                backends.add(Status.Backend.newBackendFromConfig(cfg.getBackend(backendName)));
            }
            return backends;
        }
    }

    /**
     * Responsible to fill a Status instance from monitoring entries and configuration entries received through LDAP.
     */
    private static final class RemoteServerStatusProvider extends StatusProvider {
        /**
         * Built once in run from the command-line connection arguments; each readStatus call opens
         * a fresh connection from it, so every refresh cycle reconnects.
         */
        private final ConnectionFactory connectionFactory;

        private RemoteServerStatusProvider(final ConnectionFactory connectionFactory) {
            this.connectionFactory = connectionFactory;
        }

        @Override
        Status readStatus() throws ClientException {
            final Status status = new Status();
            // The management context and the connection are both closed at the end of this block,
            // after all monitor entries have been copied into memory.
            try (final Connection connection = connectionFactory.getConnection();
                 final ManagementContext context = newManagementContext(connection, LdapProfile.getInstance())) {
                // Reaching this line means a connection was obtained, which is the only evidence
                // of a running server that remote mode uses.
                status.serverIsRunning = true;

                // Configuration is read before monitor data because the monitor readers iterate
                // over the handlers and backends that this call adds to the status.
                addDataFromConfiguration(context, status);

                // A single subtree search fetches the whole monitor tree; every reader below
                // filters this in-memory list, so no further requests go to the server.
                final Collection<Entry> monitoringEntries = refreshMonitoringEntries(connection);

                readGeneralDetailsFromMonitor(monitoringEntries, status);
                readRunningJvmDetailsFromMonitor(monitoringEntries, status);
                readConnectionHandlerAvgRatesFromMonitor(monitoringEntries, status.connectionHandlers);
                readDbBackendCacheSizeFromMonitor(monitoringEntries, status.backends);
                readBaseDnDetailsFromMonitor(monitoringEntries, status.backends);
                status.disks.addAll(readDiskStateDetailsFromMonitor(monitoringEntries));
            } catch (AdminException | IOException e) {
                throw newClientException(e);
            }
            return status;
        }

        /**
         * Reload all monitoring entries.
         */
        private Collection<Entry> refreshMonitoringEntries(final Connection connection) throws ClientException, IOException {
            final Collection<Entry> monitoringEntries = new ArrayList<>();
            try (final ConnectionEntryReader reader =
                         connection.search(newSearchRequest("cn=monitor", SearchScope.WHOLE_SUBTREE))) {
                // Every entry under cn=monitor is buffered before any parsing, so memory use grows
                // with the size of the monitor tree.
                while (reader.hasNext()) {
                    monitoringEntries.add(reader.readEntry());
                }
            } catch (final EntryNotFoundException | NoSuchElementException e) {
                // A missing monitor backend or an iteration failure is reported as one "unable to
                // read monitor backend" error with ERROR_UNEXPECTED.
                throw new ClientException(ERROR_UNEXPECTED, AdminToolMessages.ERR_STATUS_UNABLE_TO_READ_MONITOR_BACKEND_MSG.get());
            }

            // If the root monitor entry is missing, readEntry yields a placeholder with no
            // attributes, so this check also rejects a response that lacks cn=monitor itself.
            final String remoteServerVersion = readEntry(MONITOR_DN, monitoringEntries)
                    .parseAttribute("ds-mon-full-version")
                    .asString();
            if (isNotAvailable(remoteServerVersion)) {
                throw new ClientException(ERROR_UNEXPECTED, AdminToolMessages.ERR_STATUS_UNABLE_TO_READ_REMOTE_SERVER_VERSION.get());
            }

            return monitoringEntries;
        }

        private void readGeneralDetailsFromMonitor(final Collection<Entry> monitoringEntries, final Status status) {
            final Entry entry = readEntry(MONITOR_DN, monitoringEntries);
            // The root monitor entry supplies the connection count, host name, version and both
            // paths; the check treats a missing attribute as null, which later prints as not
            // available.
            status.nbOpenConnections = entry.parseAttribute("ds-mon-current-connections").asLong();
            status.hostName = entry.parseAttribute("ds-mon-system-name").asString();
            status.version = entry.parseAttribute("ds-mon-full-version").asString();
            status.installPath = entry.parseAttribute("ds-mon-install-path").asString();
            status.instancePath = entry.parseAttribute("ds-mon-instance-path").asString();
        }

        private void readRunningJvmDetailsFromMonitor(final Collection<Entry> monitoringEntries, final Status status) {
            // The JVM details come from cn=jvm,cn=monitor; the heap maximum is kept in bytes and
            // only formatted with a unit when printed.
            final Entry entry = readEntry(MONITOR_DN.child("cn", "jvm"), monitoringEntries);
            status.javaVersion = entry.parseAttribute("ds-mon-jvm-java-version").asString();
            status.javaVendor = entry.parseAttribute("ds-mon-jvm-java-vendor").asString();
            status.jvmAvailableCpuCount = entry.parseAttribute("ds-mon-jvm-available-cpus").asLong();
            status.jvmMaxHeapSizeInBytes = entry.parseAttribute("ds-mon-jvm-memory-heap-max").asLong();
        }

        private void readConnectionHandlerAvgRatesFromMonitor(final Collection<Entry> monitoringEntries,
                                                              final Collection<Status.ConnectionHandler> handlers) {
            for (final Status.ConnectionHandler handler : handlers) {
                // Handlers without rates keep null m1Rate and m5Rate, which the remote printer
                // later shows as "-".
                if (!handler.exposeLoadAvgRates()) {
                    continue;
                }
                // The handler's monitor entry is located by its configured name, as
                // cn=<name>,cn=connection handlers,cn=monitor.
                final Entry entry = readEntry(MONITOR_DN.child("cn", "connection handlers")
                        .child("cn", handler.name), monitoringEntries);
                handler.m1Rate = sumRequests(handler, entry, "m1_rate");
                handler.m5Rate = sumRequests(handler, entry, "m5_rate");
            }
        }

        /**
         * Sum all requests average loads and returns the result.
         */
        private Double sumRequests(final Status.ConnectionHandler handler, final Entry entry, final String jsonAttrName) {
            // Returns null when the monitor entry was missing (the placeholder has zero
            // attributes) or when the handler has no request types. Otherwise it adds the chosen
            // JSON field across every request type; for example, search-sub at 2.5, bind at 0.5
            // and the other types at 0 give 3.0.
            final Collection<String> supportedRequests = handler.getSupportedRequestTypes();
            if (entry.getAttributeCount() == 0 || supportedRequests.isEmpty()) {
                return null;
            }
            double res = 0;
            for (final String requestType : supportedRequests) {
                // Each request type's attribute holds a JSON object whose named field, m1_rate or
                // m5_rate, is read.
                res += parseDoubleFromJsonAttribute(entry, ("ds-mon-requests-" + requestType), jsonAttrName);
            }
            return res;
        }

        /**
         * Parses a Double from a JSON formatted string.
         */
        private double parseDoubleFromJsonAttribute(final Entry entry, final String attrName, final String jsonAttrName) {
            try {
                final JsonValue json =
                        new JsonValue(Json.readJson(entry.parseAttribute(attrName).asString()));
                // A JSON object that lacks the named field counts as 0, so it does not stop the
                // sum.
                return json.get(jsonAttrName).defaultTo(0).asDouble();
            } catch (final IOException impossible) {
                // The JSON text comes from an in-memory string, so this catch only rewraps the
                // checked exception as unchecked.
                throw new IllegalStateException("IOException cannot happen with StringReader", impossible);
            }
        }

        private void readDbBackendCacheSizeFromMonitor(final Collection<Entry> monitoringEntries,
                                                       final Collection<Status.Backend> backends) {
            for (final Status.Backend backend : backends) {
                if (backend instanceof Status.DbBackend) {
                    // Only JE-based backends have a cache size, read from the backend's own
                    // monitor entry ds-cfg-backend-id=<name>,cn=backends,cn=monitor.
                    final Entry entry = readEntry(backendMonitorEntryDn(backend.name), monitoringEntries);
                    ((Status.DbBackend) backend).cacheSizeBytes =
                            entry.parseAttribute("ds-mon-db-cache-size-active").asLong();
                }
            }
        }

        private void readBaseDnDetailsFromMonitor(final Collection<Entry> monitoringEntries,
                                                  final Collection<Status.Backend> backends) {
            for (final Status.Backend backend : backends) {
                for (final Status.BaseDn baseDn : backend.getBaseDns()) {
                    // Each base DN's statistics sit one level below its backend's monitor entry,
                    // keyed by ds-mon-base-dn=<base DN>.
                    final Dn baseDnMonitor = backendMonitorEntryDn(backend.name).child("ds-mon-base-dn", baseDn.dn);
                    baseDn.nbEntries = readAttribute(baseDnMonitor, "ds-mon-base-dn-entry-count", monitoringEntries).asLong();

                    // Replication data is keyed by the base DN under
                    // cn=replicas,cn=replication,cn=monitor; a base DN that is not replicated has
                    // no such entry, so its status stays null and prints as "-".
                    final Dn replicaDomain = MONITOR_DN.child("cn", "replication")
                            .child("cn", "replicas")
                            .child("ds-mon-domain-name", baseDn.dn);
                    baseDn.replicationStatus = readAttribute(replicaDomain, "ds-mon-status", monitoringEntries).asString();
                    baseDn.replicationDelayMs = readAttribute(replicaDomain, "ds-mon-current-delay", monitoringEntries).asLong();
                }
            }
        }

        private AttributeParser readAttribute(final Dn entryDn,
                                              final String attrDesc,
                                              final Collection<Entry> monitoringEntries) {
            // Goes through readEntry, so a missing entry yields the parser of an empty placeholder
            // instead of a null reference.
            return readEntry(entryDn, monitoringEntries).parseAttribute(attrDesc);
        }

        private Collection<Status.Disk> readDiskStateDetailsFromMonitor(final Collection<Entry> monitoringEntries)
                throws IOException {

            final Collection<Status.Disk> disks = new ArrayList<>();
            // The SUBORDINATES scope returns every entry below the disk space monitor entry but
            // not that entry itself; each one becomes a Disk, and none gives an empty list that
            // the printer reports with its empty-table message.
            final EntryReader entryReader = Ldif
                    .search(newEntryReader(monitoringEntries), newSearchRequest(MONITOR_DN.child("cn", "disk space monitor"),
                            SearchScope.SUBORDINATES));
            while (entryReader.hasNext()) {
                final Entry entry = entryReader.readEntry();
                disks.add(new Status.Disk(entry.parseAttribute("ds-mon-disk-root").asString(),
                        entry.parseAttribute("ds-mon-disk-free").asLong(),
                        entry.parseAttribute("ds-mon-disk-state").asString()));
            }

            return disks;
        }

        /**
         * Reads a single entry, avoid a return null by returning a null entry object.
         */
        private Entry readEntry(final Dn dn, final Collection<Entry> monitoringEntries) {
            // A BASE_OBJECT search over the buffered entries matches only the entry with this
            // exact DN; when there is none, readEntry throws NoSuchElementException and a
            // placeholder for that DN is returned instead, so callers can parse attributes without
            // null checks.
            try {
                return Ldif
                        .search(newEntryReader(monitoringEntries), newSearchRequest(dn, SearchScope.BASE_OBJECT))
                        .readEntry();
            } catch (final NoSuchElementException e) {
                return Entries.nullEntry(dn);
            } catch (final IOException ignored) {
                // The reader iterates an in-memory collection, so this catch only rewraps the
                // checked exception.
                throw new IllegalStateException("IOException cannot happen with EntryIteratorReader");
            }
        }
    }

    /**
     * Responsible to fill a Status instance from configuration entries that shall be local to the current machine.
     */
    private static final class LocalServerStatusProvider extends StatusProvider {
        /**
         * Needs no connection; the configuration comes from the instance configuration file on
         * disk.
         */
        private LocalServerStatusProvider() {}

        @Override
        Status readStatus() throws ClientException {
            final Status status = new Status();
            // Static facts go in first, then configuration; JVM, connection count, rates, entry
            // counts, replication and disk fields are never filled in this mode and stay null.
            addDataFromStaticContext(status);

            // The LDIF-backed management context reads the instance configuration file directly,
            // so this works with the server stopped.
            try (final ManagementContext context =
                         LdapManagementContext.newLdifManagementContext(Installation.instanceConfigFilePath())) {
                addDataFromConfiguration(context, status);
            } catch (final AdminException | IOException e) {
                // Any configuration or I/O failure is reported with the underlying localized
                // message and keeps the original exception as the cause.
                throw new ClientException(ERROR_UNEXPECTED,
                        AdminToolMessages.ERR_STATUS_READ_LOCAL_SERVER_CONFIGURATION.get(e.getLocalizedMessage()),
                        e);
            }
            return status;
        }

        /**
         * Reads from a static context some server informations.
         */
        private void addDataFromStaticContext(final Status snapshot) {
            // Running state comes from a local check rather than a connection; its result decides
            // whether the local printer adds its footer.
            snapshot.serverIsRunning = StaticUtils.isServerRunning();
            // Offline mode shows the default host name constant rather than a name read from the
            // server.
            snapshot.hostName = DEFAULT_HOST_NAME;
            snapshot.version = productInformation().versionFull();
            snapshot.installPath = Installation.installPath().toString();
            snapshot.instancePath = Installation.instancePath().toString();
        }
    }

    /**
     * Prints a Status instance.
     */
    private abstract static class StatusPrinter {
        /**
         * Prints the status model.
         */
        abstract void printStatus(final Status status);
    }

    /**
     * Responsible to print Status to an output stream in a human readable format.
     */
    private abstract static class HumanReadableStatusPrinter extends StatusPrinter {
        /**
         * Index of the name column in the connection handler table.
         */
        private static final int CONNECTION_HANDLER_NAME = 0;

        /**
         * Output.
         */
        final PrintStream outputStream;

        /**
         * Helper to build key value Pair.
         */
        static Pair<LocalizableMessage, Object> row(final LocalizableMessage label, final Object val) {
            // Each row's label becomes the first cell and its value the second in printKeyValues.
            return Pair.of(label, val);
        }

        /**
         * A one-shot table builder: it is created with a collection and a row mapper, configured
         * through chained with-methods, and printed once; every setting is optional.
         */
        private static final class TableFromCollection<T> {
            private final PrintStream outputStream;
            private final Collection<T> elements = new ArrayList<>();
            private final List<LocalizableMessage> headers = new ArrayList<>();
            private final Function<T, List<Object>> explodeElementInCells;
            private LocalizableMessage title;
            private LocalizableMessage collectionEmptyMsg;
            private Integer columnSortIndex;

            private TableFromCollection(final PrintStream outputStream,
                                        final Collection<T> collection,
                                        final Function<T, List<Object>> explodeElementInCells) {
                this.outputStream = outputStream;
                this.explodeElementInCells = explodeElementInCells;
                // The elements are copied, so changes to the source collection after construction
                // do not affect the printed table.
                elements.addAll(collection);
            }

            private TableFromCollection<T> withTitle(final LocalizableMessage title) {
                this.title = title;
                return this;
            }

            private TableFromCollection<T> withColumnHeaders(final List<LocalizableMessage> headers) {
                // Clearing first means a second call replaces the headers instead of appending to
                // them.
                this.headers.clear();
                this.headers.addAll(headers);
                return this;
            }

            private TableFromCollection<T> messageIfEmpty(final LocalizableMessage collectionEmptyMsg) {
                this.collectionEmptyMsg = collectionEmptyMsg;
                return this;
            }

            private TableFromCollection<T> sortRowsBy(final int columnSortIndex) {
                this.columnSortIndex = columnSortIndex;
                return this;
            }

            /**
             * Prints an optional ">>>> title" line, then either the empty message or the table,
             * followed by two blank lines; an empty collection without a message prints only the
             * title.
             */
            private void print() {
                if (title != null) {
                    outputStream.println(">>>> " + title);
                    outputStream.println();
                }
                final TableBuilder table = new TableBuilder();
                final boolean hasHeaders = !headers.isEmpty();
                if (hasHeaders) {
                    table.appendHeadings(headers.toArray(new LocalizableMessage[0]));
                }

                // The emptiness check comes after the headings are added but before printing, so
                // an empty table never shows its column headings.
                if (elements.isEmpty()) {
                    if (collectionEmptyMsg != null) {
                        outputStream.println(collectionEmptyMsg);
                        outputStream.println();
                    }
                    return;
                }

                if (columnSortIndex != null) {
                    // Sorting is applied only when a column index was set; key/value tables set
                    // none, so their rows keep insertion order.
                    table.addSortKey(columnSortIndex);
                }
                for (final T element : elements) {
                    // Each element is mapped to cells by the caller's function, and null cells are
                    // replaced before they reach the table builder.
                    table.appendRow(nonNullCells(explodeElementInCells.apply(element)));
                }
                // Headings are shown only when headers were set, which is how key/value sections
                // appear as two unlabelled columns separated by ":".
                table.print(new TextTablePrinter(outputStream).columnSeparator(":").displayHeadings(hasHeaders));
                outputStream.println();
                outputStream.println();
            }

            /**
             * Converts, if necessary, `not available` cells to a more semantic value.
             */
            private Object[] nonNullCells(List<Object> cells) {
                // A cell that is still null becomes the localized "not available" label and any
                // other cell becomes its toString; values already passed through optional show "-"
                // instead.
                return cells.stream()
                        .map(cell -> (isNotAvailable(cell)
                                ? (Serializable) INFO_STATUS_ERROR_DATA_NOT_AVAILABLE_LABEL.get()
                                : cell.toString()))
                        .toArray();
            }
        }

        static String printWithUnit(final Object data, final String unit) {
            // For example (40, "ms") gives "40 ms", and null data stays null so the cell later
            // shows the not-available label.
            return data != null ? (data + " " + unit) : null;
        }

        /**
         * Displays a byte data with the most appropriated data unit.
         */
        static Object printWithBestFitSizeUnit(final Long nbBytes) {
            if (isNotAvailable(nbBytes)) {
                return notAvailable();
            }
            // The unit is chosen from the byte count, and the value converted to that unit is
            // formatted with at most two decimals, always rounded up: 1.234 prints as "1.24" and
            // 2.0 prints as "2", followed by the unit's short name.
            final SizeUnit sizeUnit = SizeUnit.getBestFitUnit(nbBytes);
            final DecimalFormat df = new DecimalFormat("#.##");
            df.setRoundingMode(RoundingMode.CEILING);
            return printWithUnit(df.format(sizeUnit.fromBytes(nbBytes)), sizeUnit.getShortName());
        }

        /**
         * {@link ConnectionSecurity} to its more semantic shape for the output.
         */
        static String connectionSecurityToMsg(final ConnectionSecurity security) {
            // A null security value stays null, so callers wrap the result in optional and it
            // prints "-".
            if (isNotAvailable(security)) {
                return notAvailable();
            }
            switch (security) {
                case STARTTLS:
                    return "Allows StartTLS";
                case SSL:
                    return "SSL";
                // NONE, and any value other than STARTTLS or SSL, is shown as "Unsecured".
                default:
                    return "Unsecured";
            }
        }

        private HumanReadableStatusPrinter(final PrintStream outputStream) {
            this.outputStream = outputStream;
        }

        @Override
        final void printStatus(Status status) {
            // The sections always print in this order, with subclasses changing only the content
            // of the hook methods; a section hook that does nothing leaves its place empty.
            outputStream.println();
            printGeneralDetailsSection(status);
            printJvmDetailsSection(status);
            printConnectionHandlersSection(status.connectionHandlers);
            printLocalBackendsSection(status.backends);
            printProxyBackendsSection(status.backends);
            printDisksSpaceSection(status.disks);

            printAdditionalFooterMessage(status);
        }

        private void printGeneralDetailsSection(Status status) {
            final List<Pair<LocalizableMessage, Object>> rows = new ArrayList<>();
            rows.add(row(INFO_STATUS_VERSION_LABEL.get(), status.version));
            rows.addAll(installInstancePathsRows(status));
            // An unknown running state stays null and shows as the not-available label rather than
            // as started or stopped.
            rows.add(row(INFO_STATUS_SERVER_IS_RUNNING_LABEL.get(), booleanToMsg(status.serverIsRunning,
                    INFO_STATUS_SERVER_STARTED.get(), INFO_STATUS_SERVER_STOPPED.get())));
            rows.add(row(INFO_STATUS_HOSTNAME_LABEL.get(), status.hostName));
            // The admin port is shown as a plain number, or as the not-available label when null.
            rows.add(row(INFO_STATUS_ADMIN_CONNECTOR_LABEL.get(), status.adminConnectorPort));

            rows.addAll(additionalGeneralDetailRows(status));

            printKeyValues(INFO_STATUS_GENERAL_DETAILS_TITLE.get(), rows);
        }

        /**
         * We can display install and instance paths from two different shapes depending on their equality.
         */
        private Collection<Pair<LocalizableMessage, Object>> installInstancePathsRows(final Status status) {
            // Shows one combined row when the install path is unknown or equals the instance path,
            // for example both "/opt/ds"; otherwise two rows.
            if (isNotAvailable(status.installPath) || status.installPath.equals(status.instancePath)) {
                return Collections
                        .singletonList(row(INFO_STATUS_INSTALL_AND_INSTANCE_PATH_LABEL.get(), status.installPath));
            }
            return asList(row(INFO_STATUS_INSTALL_PATH_LABEL.get(), status.installPath),
                    row(INFO_STATUS_INSTANCE_PATH_LABEL.get(), status.instancePath));
        }

        /**
         * Prints any additional footer message.
         */
        abstract void printAdditionalFooterMessage(final Status status);

        /**
         * Adds specific general details rows for this printer implementation.
         */
        abstract Collection<Pair<LocalizableMessage, Object>> additionalGeneralDetailRows(final Status status);

        abstract void printJvmDetailsSection(final Status status);

        private void printConnectionHandlersSection(final Collection<Status.ConnectionHandler> connectionHandlers) {
            // Handler rows are sorted by the name column, index 0 in every headers list.
            tableFromCollection(connectionHandlers, this::connectionHandlerRow)
                    .withTitle(INFO_STATUS_CONNECTION_HANDLERS_TITLE.get())
                    .withColumnHeaders(connectionHandlerTableHeaders())
                    .messageIfEmpty(INFO_STATUS_CONNECTION_HANDLER_TABLE_EMPTY_MSG.get())
                    .sortRowsBy(CONNECTION_HANDLER_NAME)
                    .print();
        }

        /**
         * Each list must have the same length and order as the cells returned by the subclass's
         * connectionHandlerRow.
         */
        abstract List<LocalizableMessage> connectionHandlerTableHeaders();

        /**
         * Converts a connection handler to a bunch of values rendered by the table.
         * Must reflect the {@link HumanReadableStatusPrinter#connectionHandlerTableHeaders()} structure and
         * its order.
         * Returned data rows must have the same length as headers.
         */
        abstract List<Object> connectionHandlerRow(final Status.ConnectionHandler handler);

        private void printLocalBackendsSection(final Collection<Status.Backend> backends) {
            // Rows here are base DNs, not backends: a backend with three base DNs gives three rows
            // and a backend with none gives no row at all.
            tableFromCollection(collectBaseDnsFromBackends(Status.LocalBackend.class, backends), this::localBackendRow)
                    .withTitle(INFO_STATUS_LOCAL_BACKENDS_TITLE.get())
                    .withColumnHeaders(localBackendColumnHeaders())
                    .messageIfEmpty(INFO_STATUS_LOCAL_BACKEND_TABLE_EMPTY_MSG.get())
                    .sortRowsBy(localBackendNameColumnIndex())
                    .print();
        }

        /**
         * Converts a base DN data to a bunch of values rendered by the table.
         * Must reflect the {@link HumanReadableStatusPrinter#localBackendColumnHeaders} structure and
         * its order.
         * Returned data rows must have the same length as headers.
         */
        abstract List<Object> localBackendRow(final Status.BaseDn baseDn);

        /**
         * Must match localBackendRow in length and order, and localBackendNameColumnIndex must
         * point at the backend-name header in this list.
         */
        abstract List<LocalizableMessage> localBackendColumnHeaders();

        /**
         * The column index in the headers and rows lists.
         */
        abstract int localBackendNameColumnIndex();

        private void printProxyBackendsSection(final Collection<Status.Backend> backends) {
            final Collection<Status.BaseDn> proxiedDns = collectBaseDnsFromBackends(Status.ProxyBackend.class, backends);
            // Unlike the local section, the proxy section is left out entirely when no proxy base
            // DNs exist, so no empty-table message is printed.
            if (proxiedDns.isEmpty()) {
                return;
            }
            tableFromCollection(proxiedDns, this::proxyBackendRow)
                    .withTitle(INFO_STATUS_PROXY_BACKENDS_TITLE.get())
                    .withColumnHeaders(proxyBackendColumnHeaders())
                    .sortRowsBy(proxyBackendNameColumnIndex())
                    .print();
        }

        /**
         * Converts a base DN data to a bunch of values rendered by the table.
         * Must reflect the {@link HumanReadableStatusPrinter#proxyBackendColumnHeaders()} structure and
         * its order.
         * Returned data rows must have the same length as headers.
         */
        private List<Object> proxyBackendRow(final Status.BaseDn baseDn) {
            final Status.Backend backend = baseDn.getBackend();
            // The three cells line up with proxyBackendColumnHeaders: DN, backend name, enabled
            // state.
            return asList(baseDn.dn,
                    backend.getName(),
                    enabledFieldToMsg(backend.isEnabled()));
        }

        private List<LocalizableMessage> proxyBackendColumnHeaders() {
            return asList(INFO_STATUS_DN_TITLE.get(),
                    INFO_STATUS_BACKEND_NAME_TITLE.get(),
                    INFO_STATUS_BACKEND_STATUS_TITLE.get());
        }

        /**
         * The column index in the headers and rows lists.
         */
        private int proxyBackendNameColumnIndex() {
            // Index 1 is the backend-name position in proxyBackendColumnHeaders, so proxy rows are
            // sorted by backend name.
            return 1;
        }

        Object backendTypeToMessage(final Status.Backend backend) {
            // Returns the mapped label or the class-derived name that was set when the backend was
            // built.
            return backend.userFriendlyType;
        }

        private Collection<Status.BaseDn> collectBaseDnsFromBackends(Class<? extends Status.Backend> parent,
                                                                     final Collection<Status.Backend> backends) {
            // isAssignableFrom also matches subclasses, so asking for LocalBackend returns
            // DbBackend base DNs as well.
            return backends.stream()
                    .filter(backend -> parent.isAssignableFrom(backend.getClass()))
                    .map(Status.Backend::getBaseDns)
                    .flatMap(Collection::stream)
                    .collect(java.util.stream.Collectors.toList());
        }

        abstract void printDisksSpaceSection(final Collection<Status.Disk> disks);

        /**
         * A boolean value is converted to its more appropriated string.
         */
        private LocalizableMessage booleanToMsg(final Boolean booleanData,
                                                final LocalizableMessage trueMsg,
                                                final LocalizableMessage falseMsg) {
            if (isNotAvailable(booleanData)) {
                return notAvailable();
            }
            // A null flag stays null (shown as not available); otherwise the flag picks one of the
            // two messages.
            return booleanData ? trueMsg : falseMsg;
        }

        final LocalizableMessage enabledFieldToMsg(final Boolean enabled) {
            // Turns an enabled flag into the enabled or disabled label, with null left as not
            // available.
            return booleanToMsg(enabled, INFO_STATUS_ENABLED_LABEL.get(), INFO_STATUS_DISABLED_LABEL.get());
        }

        /**
         * Transforms any not available data to a more appropriate format.
         */
        final Object optional(final Object data) {
            // Turns null into "-" at row-building time, so the cell never reaches nonNullCells as
            // null.
            return isNotAvailable(data) ? NOT_APPLICABLE : data;
        }

        final <T> TableFromCollection<T> tableFromCollection(final Collection<T> elements,
                                                             final Function<T, List<Object>> explodeElementInCells) {
            // Every table shares this printer's output stream.
            return new TableFromCollection<>(outputStream, elements, explodeElementInCells);
        }

        /**
         * Prints a key -> value table.
         */
        final void printKeyValues(final LocalizableMessage title,
                                  final List<Pair<LocalizableMessage, Object>> data) {
            // Each pair becomes a two-cell row; with no headers and no sort key the rows keep
            // their insertion order, and an empty list prints only the title.
            tableFromCollection(data, pair -> asList(pair.getFirst(), pair.getSecond()))
                    .withTitle(title)
                    .print();
        }
    }

    /**
     * Prints a remote OPENDJ server data.
     */
    private static final class RemoteServerHumanReadableStatusPrinter extends HumanReadableStatusPrinter {
        /**
         * The root path is the first disk column and is used as the sort key for disk rows.
         */
        private static final int DISK_ROOT = 0;

        private RemoteServerHumanReadableStatusPrinter(final PrintStream outputStream) {
            super(outputStream);
        }

        @Override
        Collection<Pair<LocalizableMessage, Object>> additionalGeneralDetailRows(Status status) {
            // The open connection count exists only in remote mode, where it is read from the
            // monitor.
            return Collections.singletonList(
                    row(INFO_STATUS_NB_OPEN_CONNECTIONS_LABEL.get(), status.nbOpenConnections));
        }

        @Override
        void printJvmDetailsSection(final Status status) {
            // The heap size is formatted with a size unit, while the CPU count prints as a plain
            // number.
            printKeyValues(INFO_STATUS_RUNNING_SERVER_JAVA_DETAILS_TITLE.get(), asList(
                    row(INFO_STATUS_JAVA_VERSION_LABEL.get(), status.javaVersion),
                    row(INFO_STATUS_JAVA_VENDOR_LABEL.get(), status.javaVendor),
                    row(INFO_STATUS_JVM_PROCESSORS_LABEL.get(), status.jvmAvailableCpuCount),
                    row(INFO_STATUS_JVM_MAX_HEAP_SIZE_LABEL.get(), printWithBestFitSizeUnit(status.jvmMaxHeapSizeInBytes))
            ));
        }

        @Override
        List<LocalizableMessage> connectionHandlerTableHeaders() {
            // Seven columns that must line up with the seven cells built by connectionHandlerRow
            // below.
            return asList(
                    INFO_STATUS_CH_NAME_TITLE.get(),    // index: CONNECTION_HANDLER_NAME
                    INFO_STATUS_CH_PORT_TITLE.get(),
                    INFO_STATUS_CH_TYPE_TITLE.get(),
                    INFO_STATUS_CH_SECURITY_TITLE.get(),
                    INFO_STATUS_CH_STATUS_TITLE.get(),
                    INFO_STATUS_CH_M1_RATE_TITLE.get(),
                    INFO_STATUS_CH_M5_RATE_TITLE.get()
            );
        }

        @Override
        List<Object> connectionHandlerRow(final Status.ConnectionHandler handler) {
            // Handlers that have no rates show "-" in both rate columns; a handler that should
            // have rates but whose monitor entry was missing keeps null and shows the
            // not-available label instead.
            final boolean doesNotExposeRate = !handler.exposeLoadAvgRates();
            return asList(handler.name,
                    optional(handler.port),
                    handler.type,
                    optional(connectionSecurityToMsg(handler.security)),
                    enabledFieldToMsg(handler.enabled),
                    optionalIf(doesNotExposeRate, handler.m1Rate),
                    optionalIf(doesNotExposeRate, handler.m5Rate));
        }

        @Override
        List<Object> localBackendRow(final Status.BaseDn baseDn) {
            final Status.Backend backend = baseDn.getBackend();
            // Six cells that line up with localBackendColumnHeaders; the backend name is fourth,
            // which is why localBackendNameColumnIndex returns 3.
            return asList(baseDn.dn,
                    baseDn.nbEntries,
                    replicationStatusToMsg(baseDn),
                    backend.getName(),
                    backendTypeToMessage(backend),
                    enabledFieldToMsg(backend.isEnabled()));
        }

        @Override
        List<LocalizableMessage> localBackendColumnHeaders() {
            return asList(
                    INFO_STATUS_DN_TITLE.get(),
                    INFO_STATUS_DN_NB_ENTRIES_TITLE.get(),
                    INFO_STATUS_DN_REPLICATION_STATUS_TITLE.get(),
                    INFO_STATUS_BACKEND_NAME_TITLE.get(),
                    INFO_STATUS_BACKEND_TYPE_TITLE.get(),
                    INFO_STATUS_BACKEND_STATUS_TITLE.get());
        }

        @Override
        int localBackendNameColumnIndex() {
            // Points at INFO_STATUS_BACKEND_NAME_TITLE in localBackendColumnHeaders, so local rows
            // are sorted by backend name.
            return 3;
        }

        /**
         * Specializes the output with the db cache size when applicable.
         */
        @Override
        Object backendTypeToMessage(final Status.Backend backend) {
            // Backends other than DB keep the base label; DB backends get a label that includes
            // the cache size, or the cache-size-unknown label when it is null.
            if (!(backend instanceof Status.DbBackend)) {
                return super.backendTypeToMessage(backend);
            }

            final Long cacheSizeBytes = ((Status.DbBackend) backend).cacheSizeBytes;
            return isNotAvailable(cacheSizeBytes)
                    ? INFO_STATUS_BACKEND_DB_TYPE_CACHE_SIZE_UNKNOWN_LABEL.get()
                    : INFO_STATUS_BACKEND_DB_TYPE_CACHE_SIZE_LABEL.get(printWithBestFitSizeUnit(cacheSizeBytes));
        }

        private LocalizableMessage replicationStatusToMsg(final Status.BaseDn dn) {
            final String replicationStatus = dn.replicationStatus;
            // No replication status means the base DN is not replicated or has no monitor entry,
            // so the cell shows "-".
            if (isNotAvailable(replicationStatus)) {
                return NOT_APPLICABLE;
            }
            // Only a normal status with a known delay gets the delay label; for example a delay of
            // 40 gives "40 ms" inside that label, and any other status is shown as its raw text.
            if (NORMAL_STATUS.toString().equals(replicationStatus)
                    && dn.replicationDelayMs != null) {
                return INFO_STATUS_DN_REPLICATION_NORMAL_LABEL.get(printWithUnit(dn.replicationDelayMs, "ms"));
            }
            return raw(replicationStatus);
        }

        @Override
        void printDisksSpaceSection(final Collection<Status.Disk> disks) {
            // Disks are listed under the disk-root title, sorted by root path, with an empty-table
            // message when no disk entries were found.
            tableFromCollection(disks, this::diskRow)
                    .withTitle(INFO_STATUS_DISK_ROOT_TITLE.get())
                    .messageIfEmpty(INFO_STATUS_DISK_SPACE_TABLE_EMPTY_MSG.get())
                    .withColumnHeaders(asList(
                            INFO_STATUS_DISK_ROOT_TITLE.get(),
                            INFO_STATUS_DISK_STATE_TITLE.get(),
                            INFO_STATUS_DISK_REMAINING_SPACE_TITLE.get())
                    )
                    .sortRowsBy(DISK_ROOT)
                    .print();
        }

        private List<Object> diskRow(final Status.Disk disk) {
            // Free space is shown with the best-fit size unit, and a null value falls through to
            // the not-available label.
            return asList(disk.root, disk.state, printWithBestFitSizeUnit(disk.freeSpaceBytes));
        }

        @Override
        void printAdditionalFooterMessage(final Status status) {
            //Ignore, this is irrelevant for a remote server print.
        }

        private Object optionalIf(final boolean isOptional, final Object data) {
            // Only null data with the flag set becomes "-"; null data without the flag stays null
            // and shows the not-available label.
            return isNotAvailable(data) && isOptional ? NOT_APPLICABLE : data;
        }
    }

    /**
     * Prints a local OPENDJ server data.
     */
    private static final class LocalServerHumanReadableStatusPrinter extends HumanReadableStatusPrinter {
        private LocalServerHumanReadableStatusPrinter(final PrintStream outputStream) {
            super(outputStream);
        }

        @Override
        List<LocalizableMessage> connectionHandlerTableHeaders() {
            // Five columns without the two rate columns, since offline mode reads no monitor data;
            // this must match the row builder below.
            return asList(
                    INFO_STATUS_CH_NAME_TITLE.get(),
                    INFO_STATUS_CH_PORT_TITLE.get(),
                    INFO_STATUS_CH_TYPE_TITLE.get(),
                    INFO_STATUS_CH_SECURITY_TITLE.get(),
                    INFO_STATUS_CH_STATUS_TITLE.get()
            );
        }

        @Override
        List<Object> connectionHandlerRow(final Status.ConnectionHandler handler) {
            // Five cells aligned with the offline headers above.
            return asList(handler.name,
                    optional(handler.port),
                    handler.type,
                    optional(connectionSecurityToMsg(handler.security)),
                    enabledFieldToMsg(handler.enabled));
        }

        @Override
        List<LocalizableMessage> localBackendColumnHeaders() {
            // Four columns without entry count or replication status, which offline mode cannot
            // know; the name column sits at index 1.
            return asList(
                    INFO_STATUS_DN_TITLE.get(),
                    INFO_STATUS_BACKEND_NAME_TITLE.get(),
                    INFO_STATUS_BACKEND_TYPE_TITLE.get(),
                    INFO_STATUS_BACKEND_STATUS_TITLE.get());
        }

        @Override
        int localBackendNameColumnIndex() {
            return 1;
        }

        @Override
        List<Object> localBackendRow(final Status.BaseDn baseDn) {
            final Status.Backend backend = baseDn.getBackend();
            // Four cells aligned with the offline headers: DN, backend name, type, enabled state.
            return asList(baseDn.dn,
                    backend.getName(),
                    backendTypeToMessage(backend),
                    enabledFieldToMsg(backend.isEnabled()));
        }

        @Override
        void printAdditionalFooterMessage(final Status status) {
            // The limited-output notice is printed when the server is running or its state is
            // unknown, and skipped only when it is known to be stopped.
            if (isNotAvailable(status.serverIsRunning) || status.serverIsRunning) {
                outputStream.println(INFO_STATUS_OFFLINE_SERVER_ONLINE_LIMITED_OUTPUT_MSG.get());
                outputStream.println();
            }
        }

        @Override
        Collection<Pair<LocalizableMessage, Object>> additionalGeneralDetailRows(Status status) {
            // Offline mode adds no rows, so the open connection count is absent from its general
            // section.
            return Collections.emptyList();
        }

        @Override
        void printJvmDetailsSection(final Status status) {
            //This part is not supported on local server status printing.
        }

        @Override
        void printDisksSpaceSection(final Collection<Status.Disk> disks) {
            //This part is not supported on local server status printing.
        }
    }

    /**
     * Prints received data to a script friendly JSON shape.
     */
    private final class JsonStatusPrinter extends StatusPrinter {
        /**
         * This class is not static because it writes through the enclosing tool's println and
         * errPrintln rather than through a PrintStream.
         */
        private JsonStatusPrinter() {}

        @Override
        void printStatus(final Status serverStatus) {
            try {
                // The JsonValue's underlying Map and List structure is serialized with a new
                // ObjectMapper on each call, using its default pretty printer.
                final String json = (new ObjectMapper().writer()
                        .withDefaultPrettyPrinter()
                        .writeValueAsString((getStatusJson(serverStatus).getObject())));
                println(raw(json));
            } catch (final JsonProcessingException e) {
                // A serialization failure is only reported on the error stream; printStatus
                // returns normally, so run carries on and can still return SUCCESS.
                errPrintln(ERR_STATUS_PRINT_SCRIPT_FRIENDLY_OUTPUT.get(e.getMessage()));
            }
        }

        /**
         * Converts a Status instance to a BraleDex JsonValue.
         */
        private JsonValue getStatusJson(final Status status) {
            // Nested collections are turned into lists of maps by toJsonArray, so the whole object
            // is built of maps, lists and field values that the mapper can write.
            return json(object(
                    field("isRunning", status.serverIsRunning),
                    field("hostname", status.hostName),
                    field("adminConnectorPort", status.adminConnectorPort),
                    field("openConnections", status.nbOpenConnections),
                    field("version", status.version),
                    field("installPath", status.installPath),
                    field("instancePath", status.instancePath),
                    field("javaVersion", status.javaVersion),
                    field("javaVendor", status.javaVendor),
                    field("jvmCpus", status.jvmAvailableCpuCount),
                    field("jvmMaxHeapSizeBytes", status.jvmMaxHeapSizeInBytes),
                    field("connectionHandlers", toJsonArray(status.connectionHandlers, this::connectionHandlerToObject)),
                    field("backends", backendsToJsonArray(status)),
                    field("disks", toJsonArray(status.disks, this::diskToObject))
            ));
        }

        private Map<String, Object> connectionHandlerToObject(final Status.ConnectionHandler handler) {
            // The raw model values are written without the text printers' labels or "-"
            // substitution.
            return object(
                    field("name", handler.name),
                    field("port", handler.port),
                    field("type", handler.type),
                    field("security", handler.security),
                    field("enabled", handler.enabled),
                    field("avgLoadM1Rate", handler.m1Rate),
                    field("avgLoadM5Rate", handler.m5Rate)
            );
        }

        private Collection<Object> backendsToJsonArray(final Status status) {
            final Collection<Object> jsonBackends = new ArrayList<>();
            for (final Status.Backend backend : status.backends) {
                jsonBackends.add(
                        object(
                                field("name", backend.name),
                                field("type", backend.userFriendlyType),
                                field("enabled", backend.enabled),
                                field("dbCacheSizeBytes", backend instanceof Status.DbBackend
                                        ? ((Status.DbBackend) backend).cacheSizeBytes : null),
                                field("baseDNs", toJsonArray(backend.getBaseDns(), this::baseDnToObject))
                        )
                );
            }
            return jsonBackends;
        }

        private Map<String, Object> baseDnToObject(final Status.BaseDn dn) {
            return object(
                    field("dn", dn.dn.toString()),
                    field("entryCount", dn.nbEntries),
                    field("replicationStatus", dn.replicationStatus),
                    field("replicationDelayMs", dn.replicationDelayMs)
            );
        }

        private Map<String, Object> diskToObject(final Status.Disk disk) {
            return object(
                    field("root", disk.root),
                    field("state", disk.state),
                    field("freeSpaceRemainingBytes", disk.freeSpaceBytes)
            );
        }

        /**
         * Converts a Java Collection to a JsonValue with the provided transform, when converting a Collection of
         * another model.
         */
        private <I> List<Object> toJsonArray(final Collection<I> col,
                                             final Function<I, ? extends Map<String, Object>> function) {
            // Keeps the source collection's order; unlike the text tables, no sorting is applied.
            return col.stream().map(function).collect(Collectors.toList());
        }
    }

    /**
     * Main class method, entry point.
     * @see Utils#runToolAndExit(Tool, String[])
     */
    public static void main(String[] args) {
        // Runs the tool on the standard streams and exits the process with the tool's return code.
        Utils.runToolAndExit(new StatusCli(System.out, System.err), args);
    }

    /**
     * Runs the tool with the provided streams and returns its exit code.
     * @see Utils#runTool(Tool, String[])
     */
    public static int mainStatus(final String[] args, final OutputStream outStream, final OutputStream errStream) {
        // Lets callers supply their own streams and receive the exit code as an int instead of
        // ending the process.
        return Utils.runTool(new StatusCli(outStream, errStream), args).intValue();
    }

    @VisibleForTesting
    StatusCli(OutputStream out, OutputStream err) {
        // The streams are handed to Tool, whose output stream the text printers and usage output
        // write to.
        super(out, err);
    }

    @Override
    public ReturnCode run(final String... args) throws ClientException {
        // The parser is created first because the client provider and every argument below
        // register on it.
        final ArgumentParser argParser =
                ArgumentParser.builder(StatusCli.class.getName())
                        .toolDescription(INFO_STATUS_CLI_USAGE_DESCRIPTION.get())
                        .shortToolDescription(ToolMessages.REF_SHORT_DESC_STATUS.get())
                        .versionHandler(new DirectoryServerVersionHandler())
                        .build();
        // Built against argParser, whose LDAP connection arguments validateArguments reads after
        // parsing.
        final LdapClientProvider clientProvider = LdapClientProvider
                .adminToolBuilder(argParser, this)
                .preAuthenticateIfArgumentsProvided()
                .build();
        argParser.addArgument(CommonArguments.propertiesFileArgument());
        argParser.addArgument(CommonArguments.noPropertiesFileArgument());
        final BooleanArgument offlineArg = (BooleanArgument) argParser.addArgument(CommonArguments.offlineArgument());
        // The lower bound of 1 makes the parser reject zero or negative periods; the value is a
        // number of seconds.
        final IntegerArgument refreshArg = IntegerArgument.builder("refresh")
                .shortIdentifier('r')
                .description(INFO_DESCRIPTION_REFRESH_PERIOD.get())
                .lowerBound(1)
                .valuePlaceholder(INFO_PERIOD_PLACEHOLDER.get())
                .buildAndAddToParser(argParser);
        // Must be assigned before createPrinter runs, since createPrinter calls isScriptFriendly.
        scriptFriendlyArg = (BooleanArgument) argParser.addArgument(CommonArguments.scriptFriendlyArgument());
        final BooleanArgument displayUsage = (BooleanArgument) argParser.addArgument(CommonArguments.showUsageArgument());
        argParser.setUsageArgument(displayUsage, getOutputStream());
        // Parsing must happen before any isPresent call, so the validation and mode choices below
        // all read parsed values.
        parseArguments(argParser, args);
        // Requires either some connection argument or --offline, and rejects using both at once.
        validateArguments(argParser.getLdapConnectionArguments(), offlineArg);

        final boolean runOffline = offlineArg.isPresent();
        if (runOffline) {
            // Offline mode reads local files, so it first checks the local version and then that
            // an instance is installed at the instance path.
            StaticUtils.checkVersionMismatch();
            if (!SetupUtils.serverAlreadyInstalled(Installation.instancePath())) {
                throw new ClientException(ERROR_UNEXPECTED, ERR_INSTANCE_NOT_CONFIGURED.get());
            }
        }
        // Initialized before either provider creates a management context.
        ConfigurationFramework.getInstance().initializeSilently();

        // Only the remote provider needs a connection factory, and building it parses the
        // connection arguments.
        final StatusProvider provider =
                runOffline ? new LocalServerStatusProvider() : new RemoteServerStatusProvider(getConnectionFactory(clientProvider));
        final StatusPrinter printer = createPrinter(runOffline);
        // A null period means print once; with -r 5 the loop below sleeps 5000 ms between prints.
        final Integer refreshTimeSec = getRefreshTimeSec(refreshArg);
        final boolean printForever = refreshTimeSec != null;

        // A ClientException from readStatus propagates out of run, and the same holds on every
        // refresh cycle.
        printer.printStatus(provider.readStatus());

        if (printForever) {
            // This loop never exits normally: it ends only by an exception from a read or by
            // process termination, so SUCCESS is returned only when no refresh was requested.
            while (true) {
                StaticUtils.sleep(TimeUnit.SECONDS.toMillis(refreshTimeSec));
                printer.printStatus(provider.readStatus());
            }
        }
        return ReturnCode.SUCCESS;
    }

    private void validateArguments(final Collection<Argument> connectionArguments,
                                   final BooleanArgument offlineArg) throws ClientException {
        // With neither a connection argument nor --offline there is no target, and the wrong-usage
        // message names the offline option.
        if (!Utils.atLeastOneArgPresent(connectionArguments) && !offlineArg.isPresent()) {
            throw new WrongUsageException(ERR_OFFLINE_TOOL_TARGET_SERVER_MISSING.get("offline"));
        }

        try {
            // Any connection argument combined with --offline is reported as CONFLICTING_ARGS with
            // the parser's message.
            Utils.throwIfArgumentsConflict(connectionArguments, Collections.singletonList(offlineArg));
        } catch (final ArgumentException e) {
            throw new WrongUsageException(CONFLICTING_ARGS, ERR_ERROR_PARSING_ARGS.get(e.getMessage()), e);
        }
    }

    /**
     * Creates a JSON printer in script friendly mode, otherwise a human readable printer for a local or remote server.
     */
    private StatusPrinter createPrinter(final boolean runOffline) {
        // Script-friendly mode always wins, giving JSON output in both offline and online modes.
        if (isScriptFriendly()) {
            return new JsonStatusPrinter();
        }
        return runOffline
                ? new LocalServerHumanReadableStatusPrinter(getOutputStream())
                : new RemoteServerHumanReadableStatusPrinter(getOutputStream());
    }

    private Integer getRefreshTimeSec(Argument refreshArg) {
        try {
            // If getIntValue fails, the caught ArgumentException turns the period into null, which
            // disables refreshing.
            return refreshArg.isPresent() ? refreshArg.getIntValue() : null;
        } catch (final ArgumentException shouldNeverHappenIfArgPresent) {
            return null;
        }
    }

    private ConnectionFactory getConnectionFactory(final LdapClientProvider provider) throws ClientException {
        // Parses the connection arguments and wraps the resulting client in a factory; no
        // connection is opened until readStatus asks for one.
        Utils.parseConnectionArguments(provider);
        return new LdapConnectionFactory(provider.getLdapClient());
    }

    /**
     * Returns if the script friendly argument is present or not.
     */
    public boolean isScriptFriendly() {
        // Reads the field set in run, so calling this before run has registered the argument would
        // dereference null.
        return scriptFriendlyArg.isPresent();
    }
}
