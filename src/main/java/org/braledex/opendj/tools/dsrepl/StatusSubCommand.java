/*
 * Reports the replication status of a topology as a text tree of base DNs, replication servers
 * (RS) and replicas (DS). run reads cn=monitor on the server given by the LdapClientProvider and
 * creates a ServerInfo for each topology entry under cn=servers,cn=topology,cn=monitor. It then
 * reads each such server's own cn=monitor subtree in parallel. buildModel merges the changelog and
 * replica monitor entries of all servers into one Node tree per domain, which filterModel trims to
 * the requested base DNs, columns and levels before outputResults prints it. Problems gathered
 * along the way are printed afterwards on the error stream and end the command with a
 * ClientException, and run's finally block closes the LDAP clients the ServerInfo objects own.
 */
package org.braledex.opendj.tools.dsrepl;

import static com.braledex.opendj.cli.ReturnCode.APPLICATION_ERROR;
import static com.braledex.opendj.cli.ReturnCode.CLIENT_SIDE_CONNECT_ERROR;
import static com.braledex.opendj.cli.ReturnCode.ERROR_UNEXPECTED;
import static com.braledex.opendj.util.StaticUtils.getExceptionMessage;
import static org.braledex.opendj.ldap.messages.Requests.newSearchRequest;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.newConnectionFactory;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.newHostPort;
import static org.braledex.util.Closeables.closeSilently;
import static org.evdevex.messages.AdminToolMessages.ERR_DSREPL_STATUS_CANNOT_READ_CN_MONITOR_ON_SERVER;
import static org.evdevex.messages.AdminToolMessages.ERR_DSREPL_STATUS_CANNOT_READ_CN_MONITOR_ON_TARGET_SERVER;
import static org.evdevex.messages.AdminToolMessages.ERR_DSREPL_STATUS_GENERAL_ERROR_READING_CN_MONITOR;
import static org.evdevex.messages.AdminToolMessages.ERR_DSREPL_STATUS_NO_ADMIN_PORT_FOR_SERVER;
import static org.evdevex.messages.AdminToolMessages.ERR_DSREPL_STATUS_UNHEALTHY_SERVER;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_BASEDN;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_BASEDN_DS;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_BASEDN_RS;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_BASEDN_RS_DS;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_ERROR_OR_DIAGNOSTIC;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_GROUP;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_RECEIVE_DELAY;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_REPLAY_DELAY;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_SERVER_HOSTPORT;
import static org.evdevex.messages.AdminToolMessages.INFO_DSREPL_STATUS_HEADING_STATUS;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.TableBuilder;
import com.braledex.opendj.cli.TextTablePrinter;
import com.braledex.opendj.cli.TextTablePrinter.Justify;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.HostPort;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entries;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Functions;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.Rdn;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.util.Options;

/**
 * Displays the status of data replication.
 */
class StatusSubCommand implements DsReplSubCommand {

    /**
     * Values of the STATUS column; when nodes are merged, STATUS keeps the most severe of them,
     * UNHEALTHY before LATE before OK.
     */
    private static final String OK = "OK";
    private static final String LATE = "LATE";
    private static final String UNHEALTHY = "UNHEALTHY";
    /**
     * A healthy replica whose replay delay is strictly greater than this many milliseconds is
     * reported LATE.
     */
    private static final long LATE_THRESHOLD_MS = 5_000L;

    /**
     * ServerInfo reads the ds-mon-healthy and ds-mon-healthy-errors attributes of this entry.
     */
    private static final Dn HEALTH_DN = Dn.valueOf("cn=health status,cn=monitor", Schema.getCoreSchema());

    private static final Dn REPLICATION_DN = Dn.valueOf("cn=replication,cn=monitor", Schema.getCoreSchema());
    /**
     * Each immediate child of these two DNs is a per-domain entry carrying ds-mon-domain-name, and
     * buildModel collects the base DNs from those entries.
     */
    private static final Dn CHANGELOG_DN = REPLICATION_DN.child("cn", "changelog");
    private static final Dn REPLICAS_DN = REPLICATION_DN.child("cn", "replicas");

    /**
     * Holds one entry per topology server, with its server id, admin host:port and group id.
     */
    private static final Dn SERVERS_DN = Dn.valueOf("cn=servers,cn=topology,cn=monitor");

    /**
     * Branch glyphs drawn before RS and DS labels: the first when more siblings follow, the second
     * for the last sibling.
     */
    private static final String MORE_IN_BRANCH = "\u251c";
    private static final String END_OF_BRANCH = "\u2514";

    private final LdapClientProvider ldapClientProvider;
    private final boolean showReplicas;
    private final boolean showChangelogs;
    /**
     * EnumSet iterates in declaration order, so this set fixes the order of the data columns in
     * both headings and rows.
     */
    private final EnumSet<DataModelColumn> columns;
    /**
     * When this set is empty, filterModel keeps every base DN that was found.
     */
    private final Set<Dn> baseDns;
    private final Tool tool;

    StatusSubCommand(LdapClientProvider ldapClientProvider, boolean showReplicas, boolean showChangelogs,
            EnumSet<DataModelColumn> columns, Set<Dn> baseDns, Tool tool) {
        this.ldapClientProvider = ldapClientProvider;
        this.showReplicas = showReplicas;
        this.showChangelogs = showChangelogs;
        this.columns = columns;
        this.baseDns = baseDns;
        this.tool = tool;
    }

    @Override
    public void run() throws ClientException {
        // Only the topology entries of this first read are used; every server's own monitor data
        // is read again below.
        final List<Entry> monitorEntries = new ArrayList<>();
        try (final ConnectionFactory factory = newSourceServer();
                final Connection connection = factory.getConnection()) {
            connection.search(newSearchRequest("cn=monitor", SearchScope.WHOLE_SUBTREE), monitorEntries);
        } catch (LdapException e) {
            // Failing to read the first server ends the command before any topology server is
            // contacted.
            throw new ClientException(CLIENT_SIDE_CONNECT_ERROR,
                    ERR_DSREPL_STATUS_CANNOT_READ_CN_MONITOR_ON_TARGET_SERVER.get(
                            newHostPort(ldapClientProvider), getExceptionMessage(e)));
        }

        // Starts as an empty list so the finally block has something to close if building the list
        // throws.
        List<ServerInfo> serverInfos = Collections.emptyList();
        try {
            // Each ServerInfo constructor creates an LDAP client for the server's admin host:port
            // when the entry has one.
            serverInfos = monitorEntries.stream()
                    .filter(e -> e.getName().isSubordinateTo(SERVERS_DN))
                    .map(topologyEntry -> new ServerInfo(topologyEntry))
                    .collect(Collectors.toList());
            // Servers without an admin port cannot be queried, so they are set aside only for the
            // error report and removed from the list that is read and modelled.
            final List<ServerInfo> serversWithoutAdminPort = serverInfos.stream()
                    .filter(ServerInfo::hasNoAdminPort)
                    .collect(Collectors.toList());
            serverInfos.removeIf(ServerInfo::hasNoAdminPort);

            // Concurrent map because the parallel rails below record failures from several threads
            // at once.
            final Map<ServerInfo, Throwable> errorsReadingCnMonitor = new ConcurrentHashMap<>();
            // Reads every server's cn=monitor concurrently on the io scheduler. Results are stored
            // inside each ServerInfo, so the elements are ignored. materialize and blockingGet
            // wait for all reads to finish and turn a terminal error into a value instead of a
            // thrown exception, which makes getError null on normal completion. Per-server
            // failures are swallowed inside readCnMonitorEntries, so any error here is one that
            // escaped that handling.
            final Throwable error = Flowable.fromIterable(serverInfos)
                    .parallel()
                    .runOn(Schedulers.io())
                    .flatMap(serverInfo -> serverInfo.readCnMonitorEntries(errorsReadingCnMonitor))
                    .sequential()
                    .ignoreElements()
                    .materialize()
                    .blockingGet()
                    .getError();

            // The main table is printed before the error report, so the status tree still appears
            // on the output stream when the command then fails.
            final List<Node> domains = buildModel(serverInfos);
            filterModel(domains);
            outputResults(domains);
            outputErrorsAndDiagnostics(serverInfos, serversWithoutAdminPort, errorsReadingCnMonitor, error);
        } finally {
            // Closes every topology client even when output or the error report throws.
            closeSilently(serverInfos);
        }
    }

    /**
     * Overridable factory for the server named on the command line; run opens it for a single
     * search and closes it right after.
     */
    protected ConnectionFactory newSourceServer() {
        return newConnectionFactory(ldapClientProvider);
    }

    /**
     * Options.copyOf gives each topology client its own copy of the connection options.
     */
    protected LdapClient newTopologyServer(HostPort hp) {
        return LdapClients.newLdapClient(hp.getHostName(), hp.getPort(),
                Options.copyOf(ldapClientProvider.getConnectionOptions()));
    }

    /**
     * First collects every base DN that any server reports, either as a changelog domain or as a
     * replica domain, sorted with cn=schema and cn=admin data last. Each becomes a DOMAIN node
     * labelled with its Dn.
     */
    private List<Node> buildModel(List<ServerInfo> serverInfos) {
        final List<Node> domains = serverInfos.stream()
                .map(serverInfo -> serverInfo.monitorEntries)
                .flatMap(entriesMap -> Stream.concat(
                        children(entriesMap, CHANGELOG_DN),
                        children(entriesMap, REPLICAS_DN)))
                .map(entry -> parseDn(entry, "ds-mon-domain-name"))
                .distinct()
                .sorted(this::sortSchemaThenAdminDataLast)
                .map(baseDn -> new Node(Role.DOMAIN, baseDn))
                .collect(Collectors.toList());

        // Every server can yield up to two RS nodes per domain: one from its own changelog view
        // and one for the RS its replica is connected to. Nodes with the same server id are
        // merged, and because toMap values come back in hash order, the list is sorted afterwards.
        for (Node domain : domains) {
            final Dn baseDn = (Dn) domain.label;
            domain.children.addAll(serverInfos.stream()
                    .flatMap(serverInfo -> Stream.of(
                            buildRsNodeFromRsToDs(baseDn, serverInfo),
                            buildRsNodeFromDsToRs(baseDn, serverInfo)))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(Node::labelAsString, Functions::identity, this::mergeNodes))
                    .values());
            domain.children.sort(Comparator.naturalOrder());
        }
        return domains;
    }

    /**
     * Keeps n1's role and label, merges the data column by column and merges children with equal
     * labels recursively. For example, an RS rs1 with DS children ds1 and ds2 (no data), merged
     * with rs1 holding ds1 with status and delays, gives rs1 with ds2 and a single ds1 carrying
     * that status and those delays.
     */
    private Node mergeNodes(Node n1, Node n2) {
        final Node merged = new Node(n1.role, n1.label);
        merged.mergeDataFrom(n1, n2);
        merged.children.addAll(Stream.concat(n1.children.stream(), n2.children.stream())
                .collect(Collectors.toMap(Node::labelAsString, Functions::identity, this::mergeNodes))
                .values());
        return merged;
    }

    /** Returns the entries of the sorted map that are immediate children of the given DN. */
    private Stream<Entry> children(final NavigableMap<Dn, Entry> map, final Dn dn) {
        // Relies on the map's Dn order placing every descendant of dn between dn and its child
        // with the maximum RDN, then keeps only DNs one level deeper. For the three-RDN changelog
        // DN, per-domain entries have four RDNs and are kept, while their deeper entries are
        // dropped.
        final int childrenDnSize = dn.size() + 1;
        return map.subMap(dn, false, dn.child(Rdn.maxValue()), false)
                .values().stream()
                .filter(e -> e.getName().size() == childrenDnSize);
    }

    /**
     * Orders cn=admin data after everything else, cn=schema just before it, and other DNs by Dn
     * order. For example, cn=schema, dc=example,dc=com and cn=admin data sort as
     * dc=example,dc=com, cn=schema, cn=admin data.
     */
    private int sortSchemaThenAdminDataLast(Dn dn1, Dn dn2) {
        final Dn adminDataDn = Dn.valueOf("cn=admin data");
        final Dn schemaDn = Dn.valueOf("cn=schema");

        if (dn1.equals(dn2)) {
            return 0;
        }
        if (dn1.equals(adminDataDn)) {
            return 1;
        }
        if (dn2.equals(adminDataDn)) {
            return -1;
        }
        if (dn1.equals(schemaDn)) {
            return 1;
        }
        if (dn2.equals(schemaDn)) {
            return -1;
        }
        // Neither is a system suffix
        return dn1.compareTo(dn2);
    }

    /**
     * Builds the RS node as seen by a server that runs a changelog for this domain. It returns
     * null when the server has no changelog entry or no domain entry under it.
     */
    private Node buildRsNodeFromRsToDs(final Dn baseDn, final ServerInfo serverInfo) {
        final NavigableMap<Dn, Entry> monitorEntries = serverInfo.monitorEntries;
        final Entry changelogEntry = monitorEntries.get(CHANGELOG_DN);
        final Dn changelogDomainDn = CHANGELOG_DN.child("ds-mon-domain-name", baseDn);
        final Entry changelogDomainEntry = monitorEntries.get(changelogDomainDn);
        if (changelogEntry != null && changelogDomainEntry != null) {
            // The RS takes its status only from server health. Its DS children come from the
            // connected replicas entries and carry no data, which a merge with the replica's own
            // view can supply.
            final Node rsNode = rsToNode(parseServerId(changelogEntry), serverInfo.isHealthy());
            children(monitorEntries, changelogDomainDn.child("cn", "connected replicas"))
                    .filter(entry -> entry.containsAttribute("objectClass", "ds-monitor-connected-replica"))
                    .map(entry -> new Node(Role.DS, parseServerId(entry)))
                    .forEach(rsNode.children::add);
            return rsNode;
        }
        return null;
    }

    private Node rsToNode(final String changelogServerId, final boolean healthy) {
        final Node n = new Node(Role.RS, changelogServerId);
        n.data.put(DataModelColumn.STATUS, !healthy ? UNHEALTHY : OK);
        return n;
    }

    /**
     * Builds the RS node as seen by a server that holds a replica of this domain: the RS is the
     * one the replica is connected to, and its only child is that replica. It returns null when
     * the server has no replica entry for the domain.
     */
    private Node buildRsNodeFromDsToRs(final Dn baseDn, final ServerInfo serverInfo) {
        final Entry replicaEntry = serverInfo.monitorEntries
                .get(REPLICAS_DN.child("ds-mon-domain-name", baseDn));
        if (replicaEntry != null) {
            final String serverId = parseServerId(replicaEntry, "ds-mon-connected-to-server-id");
            final Node rsNode = new Node(Role.RS, serverId);
            rsNode.children.add(replicaToNode(replicaEntry, serverInfo.isHealthy(), serverInfo));
            // The group id comes from this server's topology view of the RS server id, or
            // "default" when that id is not listed.
            rsNode.data.put(DataModelColumn.GROUP, serverInfo.getGroupId(serverId));
            return rsNode;
        }
        return null;
    }

    /**
     * The replay delay is read once and used for both the status and the REPLAY_DELAY column.
     */
    private Node replicaToNode(final Entry entry, final boolean healthy, final ServerInfo serverInfo) {
        final String serverId = parseServerId(entry);
        final Node n = new Node(Role.DS, serverId);
        final long replayDelayMs = parseLong(entry, "ds-mon-replay-delay");
        n.data.put(DataModelColumn.STATUS, getStatus(healthy, replayDelayMs));
        n.data.put(DataModelColumn.GROUP, serverInfo.getGroupId(serverId));
        n.data.put(DataModelColumn.RECEIVE_DELAY, parseLong(entry, "ds-mon-receive-delay"));
        n.data.put(DataModelColumn.REPLAY_DELAY, replayDelayMs);
        return n;
    }

    /**
     * Health takes precedence over delay. For example, a replay delay of 7000 ms gives LATE, 5000
     * ms gives OK, and an unhealthy server is UNHEALTHY whatever its delay.
     */
    private String getStatus(final boolean healthy, final long replayDelayMs) {
        if (!healthy) {
            return UNHEALTHY;
        }
        if (replayDelayMs > LATE_THRESHOLD_MS) {
            return LATE;
        }
        return OK;
    }

    private String parseServerId(final Entry entry) {
        return parseServerId(entry, "ds-mon-server-id");
    }

    private String parseServerId(final Entry entry, final String attrName) {
        return parseString(entry, attrName);
    }

    private String parseString(final Entry entry, final String attrName) {
        return entry.parseAttribute(attrName).requireValue().asString();
    }

    private static Dn parseDn(final Entry entry, final String attrName) {
        return entry.parseAttribute(attrName).requireValue().asDn();
    }

    private static Long parseLong(final Entry entry, final String attrName) {
        return entry.parseAttribute(attrName).requireValue().asLong(0L);
    }

    /**
     * Trims the model in place: base DNs first, then columns, then tree levels according to
     * showReplicas and showChangelogs. When both flags are set, the domain to RS to DS tree stays
     * as built.
     */
    private void filterModel(List<Node> domains) {
        // Filter out baseDns if necessary
        if (!baseDns.isEmpty()) {
            // Domain labels are Dn objects, so this compares them with the requested Dn values.
            domains.removeIf(node -> !baseDns.contains(node.label));
        }

        // Filter out columns if necessary
        for (Node domain : domains) {
            // Columns are dropped before any level is aggregated below, so aggregated nodes only
            // ever contain requested columns.
            retainRequestedColumns(domain);
        }

        // Remove replicas or changelog servers if they should not be shown
        if (showReplicas) {
            // Replicas only: each domain's RS level is replaced by the DS nodes beneath it. A DS
            // listed under several RS nodes is merged into one row and the result is re-sorted.
            if (!showChangelogs) {
                for (Node domain : domains) {
                    final List<Node> rsNodes = new ArrayList<>(domain.children);
                    domain.children.clear();
                    domain.children.addAll(rsNodes.stream()
                            .flatMap(rsNode -> rsNode.children.stream())
                            .collect(Collectors.toMap(Node::labelAsString, Functions::identity, this::mergeNodes))
                            .values());
                    domain.children.sort(Comparator.naturalOrder());
                }
            }
        } else {
            // Changelogs only: the DS level under each RS is removed.
            if (showChangelogs) {
                for (Node domain : domains) {
                    for (Node rs : domain.children) {
                        rs.children.clear();
                    }
                }
            } else {
                // Neither level is shown, so each domain keeps no children and instead folds the
                // data of all its RS and DS nodes into its own row.
                for (Node domain : domains) {
                    final List<Node> rsNodes = new ArrayList<>(domain.children);
                    domain.children.clear();
                    // Each RS node is merged once for every RS node in the list. That leaves the
                    // result unchanged, because each accumulator (worst status, maximum delay,
                    // first group) returns the same value when a value is merged again.
                    rsNodes.stream()
                        .flatMap(rsNode -> Stream.concat(rsNodes.stream(), rsNode.children.stream()))
                        .forEach(node -> domain.mergeDataFrom(node, node));
                }
            }
        }
        // Always remove the group id from the domains
        for (Node domain : domains) {
            // Group ids describe servers, not domains, so any group value left by aggregation is
            // dropped.
            domain.data.remove(DataModelColumn.GROUP);
        }
    }

    /**
     * Recursively keeps only the requested columns in the data maps of the node and all its
     * descendants.
     */
    private void retainRequestedColumns(Node node) {
        node.data.keySet().retainAll(columns);
        for (Node child : node.children) {
            retainRequestedColumns(child);
        }
    }

    /**
     * Column 0 holds the tree labels, and its heading depends on which levels are shown. The
     * requested data columns follow in EnumSet order.
     */
    private void outputResults(final List<Node> domains) {
        final LocalizableMessage[] headings = Stream.concat(
                Stream.of(firstHeader()),
                columns.stream().map(DataModelColumn::header)).toArray(LocalizableMessage[]::new);
        final TableBuilder table = new TableBuilder().appendHeadings(headings);
        appendTree(table, domains, null);
        final TextTablePrinter tablePrinter = new TextTablePrinter(tool.getOutputStream());
        // Starts at 1 because column 0 is the tree column, so printer indexes match the positions
        // of the data columns.
        int i = 1;
        for (final DataModelColumn column : columns) {
            final Integer columnWidth = column.width();
            if (columnWidth != null) {
                tablePrinter.columnWidth(i, columnWidth);
            }
            tablePrinter.columnJustify(i, column.justification());
            i++;
        }
        table.print(tablePrinter);
    }

    /**
     * Reports servers whose monitor could not be read, servers without an admin port, health
     * errors and any general read error in one table on the error stream, then fails the command.
     * When none of these occurred, it prints nothing and returns normally.
     */
    private void outputErrorsAndDiagnostics(final List<ServerInfo> serverInfos,
            final List<ServerInfo> serversWithoutAdminPort,
            final Map<ServerInfo, Throwable> errorsWhileReadingCnMonitor,
            final Throwable error)
            throws ClientException {
        // Maps each unhealthy server to the messages of its ds-mon-healthy-errors attribute.
        final Map<ServerInfo, Set<LocalizableMessage>> unhealthyServers = serverInfos.stream()
                .filter(Predicate.not(ServerInfo::isHealthy))
                .collect(Collectors.toMap(Functions::identity, ServerInfo::getHealthyErrors));

        if (error != null || !errorsWhileReadingCnMonitor.isEmpty()
                || !serversWithoutAdminPort.isEmpty()
                || !unhealthyServers.isEmpty()) {
            tool.errPrintln();

            final TableBuilder table = new TableBuilder()
                    .appendHeadings(
                            INFO_DSREPL_STATUS_HEADING_SERVER_HOSTPORT.get(),
                            INFO_DSREPL_STATUS_HEADING_ERROR_OR_DIAGNOSTIC.get());
            for (Map.Entry<ServerInfo, Throwable> e : errorsWhileReadingCnMonitor.entrySet()) {
                final ServerInfo s = e.getKey();
                final Throwable t = e.getValue();
                table.appendRow(serverLabel(s), ERR_DSREPL_STATUS_CANNOT_READ_CN_MONITOR_ON_SERVER.get(getExceptionMessage(t)));
            }
            // These servers have no admin host:port, so their label is the server id alone.
            for (ServerInfo server : serversWithoutAdminPort) {
                final String serverId = parseServerId(server.serverEntry);
                table.appendRow(serverId, ERR_DSREPL_STATUS_NO_ADMIN_PORT_FOR_SERVER.get(server.serverEntry.getName()));
            }
            for (Map.Entry<ServerInfo, Set<LocalizableMessage>> e : unhealthyServers.entrySet()) {
                final ServerInfo s = e.getKey();
                final String serverLabel = serverLabel(s);
                // One row for each health error message of the server.
                for (LocalizableMessage msg : e.getValue()) {
                    table.appendRow(serverLabel, ERR_DSREPL_STATUS_UNHEALTHY_SERVER.get(msg));
                }
            }
            if (error != null) {
                // The general error belongs to no single server, so its label cell is empty.
                table.appendRow("", ERR_DSREPL_STATUS_GENERAL_ERROR_READING_CN_MONITOR.get(getExceptionMessage(error)));
            }

            table.print(new TextTablePrinter(tool.getErrorStream()).columnWidth(0, 25));
            // Thrown after the report is printed, so the status table and the diagnostics are both
            // visible when the command exits with an error code.
            throw new ClientException(getReturnCode(errorsWhileReadingCnMonitor,
                    serversWithoutAdminPort, unhealthyServers));
        }
    }

    /**
     * Precedence: unreachable servers give a connection error, otherwise missing admin ports or
     * unhealthy servers give an application error. ERROR_UNEXPECTED remains for the case where
     * only the general pipeline error occurred.
     */
    private ReturnCode getReturnCode(Map<ServerInfo, Throwable> errorsWhileReadingCnMonitor,
            List<ServerInfo> serversWithoutAdminPort, Map<ServerInfo, Set<LocalizableMessage>> unhealthyServers) {
        if (!errorsWhileReadingCnMonitor.isEmpty()) {
            return CLIENT_SIDE_CONNECT_ERROR;
        } else if (!serversWithoutAdminPort.isEmpty() || !unhealthyServers.isEmpty()) {
            return APPLICATION_ERROR;
        } else {
            return ERROR_UNEXPECTED;
        }
    }

    /**
     * Formats a server as its server id followed by " / " and its admin host:port.
     */
    private String serverLabel(final ServerInfo s) {
        return parseServerId(s.serverEntry) + " / " + s.adminHostPort;
    }

    /**
     * Names the tree column after the levels filterModel keeps under each base DN.
     */
    private LocalizableMessage firstHeader() {
        if (showReplicas) {
            return showChangelogs ? INFO_DSREPL_STATUS_HEADING_BASEDN_RS_DS.get()
                    : INFO_DSREPL_STATUS_HEADING_BASEDN_DS.get();
        } else {
            return showChangelogs ? INFO_DSREPL_STATUS_HEADING_BASEDN_RS.get()
                    : INFO_DSREPL_STATUS_HEADING_BASEDN.get();
        }
    }

    /**
     * Domains are passed a null prefix and their children an empty one. Each call draws one node
     * and then recurses into its children.
     */
    private void appendTree(TableBuilder table, List<Node> domains, String prefix) {
        for (Iterator<Node> it2 = domains.iterator(); it2.hasNext();) {
            appendTree(table, prefix, it2);
        }
    }

    private void appendTree(final TableBuilder table, final String prefix, final Iterator<Node> it) {
        // Takes the next node and looks ahead, so the glyph can show whether a sibling follows.
        final Node node = it.next();
        final boolean hasMoreNodes = it.hasNext();
        table.startRow();

        table.appendCell(getFirstCellContent(prefix, node, hasMoreNodes));
        for (DataModelColumn column : columns) {
            final Object data = node.data.get(column);
            table.appendCell(column.toString(data));
        }

        // Children of a node with later siblings get a continuing vertical bar, and children of
        // the last sibling get blanks. Domains pass an empty prefix, so RS rows start at the left
        // edge and DS rows are indented by three characters.
        final String childPrefix = prefix == null ? "" : prefix + (hasMoreNodes ? "|  " : "   ");
        appendTree(table, node.children, childPrefix);
    }

    /**
     * RS and DS rows show the prefix, a branch glyph and role/label, for example the DS with id
     * ds1 as DS/ds1. Domain rows show only the base DN.
     */
    private String getFirstCellContent(final String prefix, final Node node, final boolean hasMoreNodes) {
        final String lineContinuation = hasMoreNodes ? MORE_IN_BRANCH : END_OF_BRANCH;
        switch (node.role) {
        case DS:
        case RS:
            return String.format("%s%s\u2500 %s/%s", prefix, lineContinuation, node.role, node.label);
        default:
            return String.valueOf(node.label);
        }
    }

    static enum Role {
        DOMAIN,
        DS,
        RS,
    }

    /**
     * Each column supplies its heading, layout, default value and the accumulator used when nodes
     * with the same label are merged.
     */
    static enum DataModelColumn {
        STATUS {
            @Override
            LocalizableMessage header() {
                return INFO_DSREPL_STATUS_HEADING_STATUS.get();
            }
            @Override
            Object defaultValue() {
                return OK;
            }
            @Override
            Object accumulator(Object o1, Object o2) {
                return unhealthyThenLateThenOk((String) o1, (String) o2);
            }
            // Keeps the most severe status, for example LATE and OK give LATE, and UNHEALTHY and
            // LATE give UNHEALTHY.
            private String unhealthyThenLateThenOk(String s1, String s2) {
                if (any(s1, s2, UNHEALTHY)) {
                    return UNHEALTHY;
                }
                if (any(s1, s2, LATE)) {
                    return LATE;
                }
                return OK;
            }
            private boolean any(String s1, String s2, String status) {
                return s1.equals(status) || s2.equals(status);
            }
        },
        GROUP {
            @Override
            LocalizableMessage header() {
                return INFO_DSREPL_STATUS_HEADING_GROUP.get();
            }
            @Override
            Object defaultValue() {
                return "default";
            }
            @Override
            Object accumulator(Object o1, Object o2) {
                // Group ids are not combined: the value of the first merged node is kept.
                return o1;
            }
        },
        RECEIVE_DELAY {
            @Override
            LocalizableMessage header() {
                return INFO_DSREPL_STATUS_HEADING_RECEIVE_DELAY.get();
            }
            @Override
            Justify justification() {
                return Justify.RIGHT;
            }
            @Override
            Integer width() {
                return DELAYS_WIDTH;
            }
            @Override
            Object defaultValue() {
                return 0L;
            }
            @Override
            Object accumulator(Object o1, Object o2) {
                // Merged delays show the largest one, for example 1200 and 300 give 1200.
                return maximum((Long) o1, (Long) o2);
            }
        },
        REPLAY_DELAY {
            @Override
            LocalizableMessage header() {
                return INFO_DSREPL_STATUS_HEADING_REPLAY_DELAY.get();
            }
            @Override
            Justify justification() {
                return Justify.RIGHT;
            }
            @Override
            Integer width() {
                return DELAYS_WIDTH;
            }
            @Override
            Object defaultValue() {
                return 0L;
            }
            @Override
            Object accumulator(Object o1, Object o2) {
                return maximum((Long) o1, (Long) o2);
            }
        };

        private static final Integer DELAYS_WIDTH = 10;

        /**
         * merge calls the accumulators only with two non-null values, so the unboxing here does
         * not meet null.
         */
        private static Long maximum(long l1, long l2) {
            return Math.max(l1, l2);
        }

        abstract LocalizableMessage header();

        Justify justification() {
            return Justify.LEFT;
        }

        Integer width() {
            return null;
        }

        abstract Object defaultValue();

        abstract Object accumulator(Object o1, Object o2);

        /**
         * A missing value on one side is not combined: the other value is returned as it is, and
         * null comes back only when both are null.
         */
        Object merge(Object data1, Object data2) {
            if (data1 != null) {
                return data2 != null ? accumulator(data1, data2) : data1;
            }
            return data2;
        }

        /**
         * Absent data prints as an empty cell.
         */
        String toString(Object data) {
            return data != null ? data.toString() : "";
        }
    }

    /**
     * DOMAIN nodes are labelled with a Dn, RS and DS nodes with a server id String. Siblings sort
     * by label text, ignoring case.
     */
    static final class Node implements Comparable<Node> {
        final Role role;
        final Object label;
        /**
         * Data per column; a column with no value has no key, and the printer then shows an empty
         * cell.
         */
        final Map<DataModelColumn, Object> data = new EnumMap<>(DataModelColumn.class);
        final List<Node> children = new ArrayList<>();

        Node(Role role, Object label) {
            this.role = role;
            this.label = label;
        }

        /**
         * Valid only for RS and DS nodes, whose labels are Strings; the merges in this class call
         * it only on those levels.
         */
        String labelAsString() {
            return (String) label;
        }

        /**
         * For each column, merges the values of n1 and n2 and then merges that result with any
         * value this node already has. A compute that yields null adds no key, so columns absent
         * from all inputs stay absent.
         */
        Node mergeDataFrom(final Node n1, final Node n2) {
            for (final DataModelColumn column : COLUMNS) {
                data.compute(column, (k, existingData) -> {
                    final Object mergedData = column.merge(n1.data.get(column), n2.data.get(column));
                    return existingData != null ? column.merge(existingData, mergedData) : mergedData;
                });
            }
            return this;
        }

        @Override
        public int compareTo(Node o) {
            return label.toString().compareToIgnoreCase(o.label.toString());
        }

        @Override
        public String toString() {
            return role.toString() + "/" + label.toString();
        }
    }

    /**
     * Cached because values() returns a new array on every call, and mergeDataFrom runs for every
     * merge.
     */
    private static final DataModelColumn[] COLUMNS = DataModelColumn.values();

    /**
     * Holds one topology server: its topology entry, an LDAP client to its admin port, and the
     * monitor entries and group ids read from it. Those are written only by that server's rail and
     * read by run after blockingGet returns.
     */
    private final class ServerInfo implements Closeable {
        private final Entry serverEntry;
        private final HostPort adminHostPort;
        private final LdapClient ldapClient;
        private final Single<LdapClientSocket> ldapClientSocketSingle;
        /**
         * A TreeMap ordered by Dn, which children() needs for its subMap range.
         */
        private final NavigableMap<Dn, Entry> monitorEntries = new TreeMap<>();
        /**
         * Keys are lower-cased server ids, so getGroupId finds ids whatever their case.
         */
        private final Map<String, String> serverIdToGroupId = new HashMap<>();

        private ServerInfo(final Entry topologyServerEntry) {
            this.serverEntry = topologyServerEntry;
            this.adminHostPort = serverEntry.parseAttribute("ds-mon-admin-hostport")
                    .asString(HostPort::valueOf);
            // Without an admin host:port, no client is created, and readCnMonitorEntries and close
            // then have nothing to do.
            if (adminHostPort != null) {
                this.ldapClient = newTopologyServer(adminHostPort);
                this.ldapClientSocketSingle = ldapClient.connect();
            } else {
                this.ldapClient = null;
                this.ldapClientSocketSingle = null;
            }
        }

        boolean hasNoAdminPort() {
            return adminHostPort == null;
        }

        /**
         * Searches the server's whole cn=monitor subtree and stores the entries. On failure, it
         * records the error under this server and completes empty, so one unreachable server does
         * not end the parallel read of the others.
         */
        private Flowable<List<Entry>> readCnMonitorEntries(final Map<ServerInfo, Throwable> errorsCollector) {
            if (hasNoAdminPort()) {
                return Flowable.empty();
            }
            return ldapClientSocketSingle
                    .flatMap(socket -> socket.search(newSearchRequest("cn=monitor", SearchScope.WHOLE_SUBTREE))
                            .cast(Entry.class).toList())
                    .doOnSuccess(this::withMonitorEntries)
                    .doOnError(t -> errorsCollector.put(this, t))
                    .toFlowable()
                    .onErrorResumeWith(Flowable.empty());
        }

        /**
         * Replaces any previous content. Collectors.toMap throws IllegalStateException on
         * duplicate keys, so two entries with the same DN or two topology entries with the same
         * server id make the read fail.
         */
        private void withMonitorEntries(List<Entry> monitorEntries) {
            this.monitorEntries.clear();
            this.monitorEntries.putAll(monitorEntries.stream()
                    .collect(Collectors.toMap(Entry::getName, Functions::identity)));
            serverIdToGroupId.clear();
            // The group ids come from this server's own topology entries.
            serverIdToGroupId.putAll(children(this.monitorEntries, SERVERS_DN)
                    .collect(Collectors.toMap(
                            e -> parseServerId(e).toLowerCase(Locale.ROOT),
                            e -> parseString(e, "ds-mon-group-id"))));
        }

        /**
         * A server without the health entry or attribute, including one whose monitor could not be
         * read, counts as healthy through the default of true.
         */
        private boolean isHealthy() {
            return monitorEntries.getOrDefault(HEALTH_DN, Entries.nullEntry())
                    .parseAttribute("ds-mon-healthy").asBoolean(true);
        }

        private Set<LocalizableMessage> getHealthyErrors() {
            return monitorEntries.getOrDefault(HEALTH_DN, Entries.nullEntry())
                    .parseAttribute("ds-mon-healthy-errors")
                    .asSetOf(error -> LocalizableMessage.raw(error.toString()));
        }

        /**
         * Falls back to GROUP's default value when the server id is not in this server's topology
         * view.
         */
        String getGroupId(final String serverId) {
            return serverIdToGroupId.getOrDefault(serverId.toLowerCase(Locale.ROOT),
                    (String) DataModelColumn.GROUP.defaultValue());
        }

        @Override
        public void close() {
            closeSilently(ldapClient);
        }

        @Override
        public String toString() {
            return serverEntry.toString();
        }
    }
}
