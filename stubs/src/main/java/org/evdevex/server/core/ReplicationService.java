/*
 * Stand-in for the directory server (org.evdevex.server.core), the host program that is not in this
 * project: its replication service as the running server shows it. From config.ldif it tells the
 * Topology of the local server's ports, replication server and domains; it runs the project's
 * ReplicationServer with each local replica connected to it through an in-memory session; it
 * publishes the monitor entries of the changelog and of the replicas; and it keeps the changelog of
 * the changes made to the replicated data, served below cn=changelog and kept in a file of the
 * replication server's database directory. The replication server listens on its port (loopback)
 * and connects, for each domain, to the other replication servers the Topology knows (the bootstrap
 * servers of the configuration), at start and every few seconds while a session is missing; the
 * servers exchange their handshake and topology over these sessions, and no change.
 */
package org.evdevex.server.core;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.Host;
import com.braledex.opendj.util.HostPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.DeleteRequest;
import org.braledex.opendj.ldap.messages.ModifyDnRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.server.config.server.ConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.LdapConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.ReplicationDomainCfg;
import org.braledex.opendj.server.config.server.ReplicationServerCfg;
import org.braledex.opendj.server.config.server.ReplicationSynchronizationProviderCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;
import org.evdevex.server.loggers.ServerLoggers;
import org.evdevex.server.replication.common.CSN;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicaId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.common.ServerState;
import org.evdevex.server.replication.common.ServerStatus;
import org.evdevex.server.replication.common.Topology;
import org.evdevex.server.replication.protocol.ServerStartMsg;
import org.evdevex.server.replication.protocol.Session;
import org.evdevex.server.replication.protocol.StartSessionMsg;
import org.evdevex.server.replication.server.ReplicationServer;

/** The replication service of the running server. */
final class ReplicationService {
    private static final Dn REPLICATION_DN = ConfigConstants.DN_MONITOR_ROOT.child("cn", "replication");
    private static final Dn CHANGELOG_DN = Dn.valueOf("cn=changelog");
    private static final long CONNECT_INTERVAL_SECONDS = 10;
    private static final int CONNECT_TIMEOUT_MS = 5_000;

    private final ServerContext context;
    private final ReplicaId replicaId;
    private final List<Dn> domains = new ArrayList<>();
    private ReplicationServer replicationServer;
    private ServerSocket listener;
    private ScheduledFuture<?> connectionLoop;
    private Path changelogFile;
    private final Map<Long, Entry> changes = new LinkedHashMap<>();
    private int sequence;

    private ReplicationService(ServerContext context, ReplicaId replicaId) {
        this.context = context;
        this.replicaId = replicaId;
    }

    /**
     * Starts the replication service that config.ldif describes; registers its changelog backend when
     * the server runs a replication server.
     */
    static ReplicationService start(ServerContext context, BackendConfigManager backends)
            throws ConfigException, IOException {
        RootCfg root = context.getRootConfig();
        ReplicationService service =
                new ReplicationService(context, ReplicaId.fromReplicaName(root.getGlobalConfiguration().getServerId()));
        Topology topology = context.getTopology();
        SortedSet<Host> hosts = root.getAdministrationConnector().getAdvertisedListenAddress();
        topology.addLocalAdminPorts(HostPort.toHostPorts(hosts, root.getAdministrationConnector().getListenPort()));
        for (String name : root.listConnectionHandlers()) {
            ConnectionHandlerCfg handler = root.getConnectionHandler(name);
            if (handler.isEnabled() && handler instanceof LdapConnectionHandlerCfg) {
                LdapConnectionHandlerCfg ldap = (LdapConnectionHandlerCfg) handler;
                topology.addLocalLdapPorts(ldap.isUseSsl() ? ConnectionSecurity.SSL : ConnectionSecurity.NONE,
                        HostPort.toHostPorts(hosts, ldap.getListenPort()));
            }
        }
        ReplicationSynchronizationProviderCfg sync = (ReplicationSynchronizationProviderCfg)
                root.getSynchronizationProvider("Multimaster Synchronization");
        GroupId groupId = GroupId.newGroupId(context.getCoreConfigManager().getGroupId());
        if (sync.hasReplicationServer()) {
            ReplicationServerCfg rs = sync.getReplicationServer();
            ReplicationServerId rsId = ReplicationServerId.valueOf(service.replicaId.toString());
            topology.setLocalReplicationServer(rsId, groupId, null, hosts, rs.getReplicationPort());
            service.replicationServer = new ReplicationServer(context, rsId,
                    new HostPort(hosts.isEmpty() ? "localhost" : hosts.first().toString(), rs.getReplicationPort()), groupId, 1);
            service.changelogFile = context.getInstanceRoot().resolve(rs.getReplicationDbDirectory()).resolve("changelog.ldif");
            Files.createDirectories(service.changelogFile.getParent());
            service.readChangelog();
            context.registerMonitorProvider(monitor(REPLICATION_DN.child("cn", "changelog"), "ds-monitor-changelog",
                    Map.of("server-id", () -> rsId)));
            backends.registerBackend(service.new ChangelogBackend());
        }
        for (String name : sync.listReplicationDomains()) {
            ReplicationDomainCfg domain = sync.getReplicationDomain(name);
            if (domain.isEnabled()) {
                service.startDomain(domain.getBaseDn(), groupId, hosts);
            }
        }
        if (service.replicationServer != null) {
            topology.setBootstrapServersForReplicationServer(sync.getBootstrapReplicationServer());
            service.listen(sync.getReplicationServer().getReplicationPort());
            service.connectToReplicationServers();
            service.connectionLoop = context.getCronExecutorService().scheduleWithFixedDelay(
                    service::connectToReplicationServers, CONNECT_INTERVAL_SECONDS, CONNECT_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
        return service;
    }

    /** Hands each session that another replication server opens on the port to the replication server. */
    private void listen(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Session session = Session.open(listener.accept());
                    Thread handshake = new Thread(() -> replicationServer.accept(session), "Replication session");
                    handshake.setDaemon(true);
                    handshake.start();
                } catch (IOException e) {
                    // The listener is closed: the server stops.
                }
            }
        }, "Replication server listener " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Connects the replication server, for each domain, to each replication server of the Topology
     * (its own aside) it has no session with.
     */
    private void connectToReplicationServers() {
        Topology topology = context.getTopology();
        for (Set<HostPort> endpoints : topology.getChangelogEndpoints()) {
            if (endpoints.stream().anyMatch(topology::isLocalServerEndpoint)) {
                continue;
            }
            for (Dn baseDn : domains) {
                if (replicationServer.getReplicationServerDomain(baseDn).getConnectedRSs().keySet().stream()
                        .map(topology::toRSInfoOrNull)
                        .anyMatch(rs -> rs != null && endpoints.contains(rs.changelogEndpoint()))) {
                    continue;
                }
                for (HostPort endpoint : endpoints) {
                    try {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), CONNECT_TIMEOUT_MS);
                        if (replicationServer.connect(Session.open(socket), baseDn) == ReplicationServer.ConnectResult.SUCCESS) {
                            break;
                        }
                    } catch (IOException e) {
                        ServerLoggers.SYNC_CONNECTIONS.debug("RS(%s) cannot connect to %s for %s: %s",
                                replicationServer.getServerId(), endpoint, baseDn, e);
                    }
                }
            }
        }
    }

    /** Stops listening and connecting, and closes the replication server's sessions. */
    void stop() {
        if (replicationServer != null) {
            connectionLoop.cancel(false);
            try {
                listener.close();
            } catch (IOException e) {
                // Nothing more listens either way.
            }
            replicationServer.shutdown();
        }
    }

    /** Publishes the replica of the domain and, with a local replication server, connects it there. */
    private void startDomain(Dn baseDn, GroupId groupId, SortedSet<Host> hosts) {
        domains.add(baseDn);
        context.getTopology().addLocalReplicationDomain(replicaId, baseDn);
        Map<String, Supplier<?>> replica = new LinkedHashMap<>();
        replica.put("domain-name", () -> baseDn);
        replica.put("server-id", () -> replicaId);
        replica.put("connected-to-server-id", () -> replicationServer != null ? replicationServer.getServerId() : "");
        replica.put("replay-delay", () -> 0);
        replica.put("receive-delay", () -> 0);
        context.registerMonitorProvider(monitor(REPLICATION_DN.child("cn", "replicas").child("ds-mon-domain-name", baseDn),
                "ds-monitor-replica", replica));
        if (replicationServer == null) {
            return;
        }
        context.registerMonitorProvider(monitor(REPLICATION_DN.child("cn", "changelog").child("ds-mon-domain-name", baseDn),
                "ds-monitor-changelog-domain", Map.of("domain-name", () -> baseDn)));
        Session[] session = Session.newPair("replica " + replicaId, replicationServer.getChangelogEndpoint().toString());
        CompletableFuture.runAsync(() -> replicationServer.accept(session[1]));
        try {
            session[0].publish(new ServerStartMsg(replicaId, HostPort.toHostPorts(hosts,
                    context.getRootConfig().getAdministrationConnector().getListenPort()).iterator().next(), baseDn,
                    new ServerState(), GenerationId.NO_GENERATION_ID, false, groupId, 10_000));
            session[0].receive();
            session[0].publish(new StartSessionMsg(ServerStatus.NORMAL, Set.of(), Set.of(), Set.of()));
            session[0].receive();
        } catch (IOException | ConfigException | RuntimeException e) {
            ServerLoggers.SYNC_CONNECTIONS.warn(LocalizableMessage.raw(
                    "The replica of %s could not connect to the local replication server: %s", baseDn, e));
        }
    }

    /** Records a change made to replicated data in the changelog. */
    synchronized void changeApplied(Request request) {
        Dn target = request instanceof AddRequest ? ((AddRequest) request).getName()
                : request instanceof DeleteRequest ? ((DeleteRequest) request).getName()
                : request instanceof ModifyRequest ? ((ModifyRequest) request).getName()
                : request instanceof ModifyDnRequest ? ((ModifyDnRequest) request).getName() : null;
        if (changelogFile == null || target == null || domains.stream().noneMatch(target::isInScopeOf)) {
            return;
        }
        long changeNumber = changes.isEmpty() ? 1 : changes.keySet().stream().mapToLong(Long::longValue).max().getAsLong() + 1;
        CSN csn = new CSN(System.currentTimeMillis(), sequence++, replicaId);
        Entry change = new LinkedHashMapEntry(CHANGELOG_DN.child("changeNumber", changeNumber))
                .addAttribute("objectClass", "top", "changeLogEntry")
                .addAttribute("changeNumber", changeNumber)
                .addAttribute("changeType", request.getType().toString().toLowerCase())
                .addAttribute("targetDN", target)
                .addAttribute("changeTime", Instant.ofEpochMilli(csn.getTime()).toString())
                .addAttribute("replicationCSN", csn);
        changes.put(changeNumber, change);
        try {
            Files.createDirectories(changelogFile.getParent());
            try (LdifEntryWriter writer = new LdifEntryWriter(Files.newOutputStream(changelogFile))) {
                for (Entry entry : changes.values()) {
                    writer.writeEntry(entry);
                }
            }
        } catch (IOException e) {
            ServerLoggers.SYNC_UPDATE_MSGS.warn(LocalizableMessage.raw("Cannot write the changelog %s: %s", changelogFile, e));
        }
    }

    private void readChangelog() throws IOException {
        if (Files.exists(changelogFile)) {
            try (LdifEntryReader reader = new LdifEntryReader(Files.newInputStream(changelogFile))) {
                while (reader.hasNext()) {
                    Entry entry = reader.readEntry();
                    changes.put(entry.parseAttribute("changeNumber").asLong(), entry);
                }
            }
        }
    }

    /** The changelog below cn=changelog: one entry per change, by change number. */
    final class ChangelogBackend extends ServerBackend {
        ChangelogBackend() {
            super("changelog", CHANGELOG_DN);
        }

        @Override
        Collection<Entry> getEntries() {
            synchronized (ReplicationService.this) {
                List<Entry> entries = new ArrayList<>();
                entries.add(new LinkedHashMapEntry(CHANGELOG_DN).addAttribute("objectClass", "top", "container")
                        .addAttribute("cn", "changelog"));
                entries.addAll(changes.values());
                return entries;
            }
        }

        /** Adds the first and last change numbers to the root DSE, when there are changes. */
        void addChangeNumbers(Entry rootDse) {
            synchronized (ReplicationService.this) {
                if (!changes.isEmpty()) {
                    rootDse.addAttribute("firstChangeNumber", changes.keySet().stream().min(Long::compare).get())
                            .addAttribute("lastChangeNumber", changes.keySet().stream().max(Long::compare).get());
                }
            }
        }
    }

    /** Returns a monitor provider of the entry, whose attributes are the ds-mon-* values of the suppliers. */
    private static MonitorProvider monitor(Dn dn, String objectClass, Map<String, Supplier<?>> values) {
        return new MonitorProvider() {
            @Override
            protected Dn computeMonitorInstanceDn() {
                return dn;
            }

            @Override
            protected void addMonitorObjectClassNames(Attribute objectClassAttribute) {
                objectClassAttribute.add(objectClass);
            }

            @Override
            public void bindTo(MeterRegistry parent) {
                registry = new MeterRegistryHolder("replication", parent);
                values.forEach(registry::monitoringGauge);
            }
        };
    }
}
