/*
 * Removes the cn=admin data leftovers that remain after a topology has been migrated from pre-7.0
 * servers, starting from the one server given by the LDAP client provider. run() first checks that
 * cn=admin data still exists, then picks one of three paths. If the admin data domain is
 * replicated and keys must be kept, it deletes the server entries and rewrites bootstrap servers.
 * If it is replicated and no keys need keeping, it does a full cleanup of entries and
 * configuration. Otherwise only the local administrators are removed. Topology members come from
 * the monitor tree, and every server touched is wrapped in a ConnectionToServer that the caller
 * must close.
 */
package org.braledex.opendj.tools.dsrepl;

import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.opendj.config.Expressions.asSetOfValueOrExpression;
import static org.braledex.opendj.config.ValueOrExpression.newValue;
import static org.braledex.opendj.ldap.Filter.present;
import static org.braledex.opendj.ldap.messages.Requests.newDeleteRequest;
import static org.braledex.opendj.ldap.messages.Requests.newSearchRequest;
import static org.braledex.opendj.tools.dsrepl.AddLocalServerToPre70TopologySubCommand.unwrapRxCause;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.newConnectionFactory;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.newHostPort;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.withPoints;
import static org.braledex.util.Closeables.closeSilently;
import static org.evdevex.messages.ServerMessages.*;
import static org.evdevex.server.extensions.ExtensionsConstants.REVERSIBLE_STORAGE_SCHEMES;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.VersionMismatchException;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.braledex.opendj.config.LdapProfile;
import org.braledex.opendj.config.ManagedObjectNotFoundException;
import org.braledex.opendj.config.OperationsException;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.config.client.ManagementContext;
import org.braledex.opendj.config.client.OperationRejectedException;
import org.braledex.opendj.config.client.ldap.LdapManagementContext;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.EntryNotFoundException;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.SubtreeDeleteRequestControl;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.server.config.client.AdminDataTrustManagerProviderCfgClient;
import org.braledex.opendj.server.config.client.AuthenticationPolicyCfgClient;
import org.braledex.opendj.server.config.client.BackendCfgClient;
import org.braledex.opendj.server.config.client.LdapPassThroughAuthenticationPolicyCfgClient;
import org.braledex.opendj.server.config.client.PasswordPolicyCfgClient;
import org.braledex.opendj.server.config.client.ReplicationDomainCfgClient;
import org.braledex.opendj.server.config.client.ReplicationSynchronizationProviderCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.util.Options;
import org.braledex.util.Pair;

/**
 * {@code dsrepl cleanup-migrated-pre-7-0-topology} sub-command.
 * <p>
 * Removes the cn=admin data leftovers of a topology migrated from pre-7.0 servers.
 */
final class CleanupMigratedPre70TopologySubCommand implements DsReplSubCommand {
    /**
     * Name of the backend that is disabled during cleanup, both by the full primary cleanup and by
     * the secondary cleanup.
     */
    private static final String ADMIN_ROOT = "adminRoot";
    /**
     * Used both as the DN string of the admin data suffix and as the name of its replication
     * domain in the replication configuration.
     */
    private static final String ADMIN_DATA = "cn=admin data";
    private static final Dn ADMIN_DATA_DN = Dn.valueOf(ADMIN_DATA, Schema.getCoreSchema());
    private static final Dn SERVERS_DN = ADMIN_DATA_DN.child("cn", "Servers");
    private static final Dn SERVER_GROUPS_DN = ADMIN_DATA_DN.child("cn", "Server Groups");
    private static final Dn ADMINISTRATORS_DN = ADMIN_DATA_DN.child("cn", "Administrators");
    private static final Dn INSTANCE_KEYS_DN = ADMIN_DATA_DN.child("cn", "instance keys");
    private static final Dn SECRET_KEYS_DN = ADMIN_DATA_DN.child("cn", "secret keys");
    /**
     * One-level children of this monitor entry describe the servers of the topology; they are read
     * by readAllServersOfTopologyFromMonitor.
     */
    private static final Dn MONITOR_SERVERS_DN =
        Dn.valueOf("cn=servers,cn=topology,cn=monitor", Schema.getCoreSchema());
    /**
     * Monitor attributes holding each server's administration endpoint and, when the server hosts
     * a changelog, its changelog endpoint.
     */
    private static final String DS_MON_ADMIN_HOSTPORT = "ds-mon-admin-hostport";
    private static final String DS_MON_CHANGELOG_HOSTPORT = "ds-mon-changelog-hostport";

    private final LdapClientProvider ldapClientProvider;
    /**
     * Bootstrap servers supplied by the user; when non-empty they take precedence in
     * computeBootstrapServers, and when empty the values are derived from the monitor data.
     */
    private final Set<HostPort> providedBootstrapServers;
    private final Tool tool;

    CleanupMigratedPre70TopologySubCommand(final LdapClientProvider serverLdapClientProvider,
                                                          final Set<HostPort> bootstrapServers,
                                                          final Tool tool) {
        this.ldapClientProvider = serverLdapClientProvider;
        this.providedBootstrapServers = bootstrapServers;
        this.tool = tool;
    }

    /**
     * Opens the primary connection for the whole run; try-with-resources closes the connection and
     * factory on every exit, including the early return and any ClientException.
     */
    @Override
    public void run() throws ClientException {
        try (final ConnectionToServer server = new ConnectionToServer(ldapClientProvider)) {
            // A missing cn=admin data entry means an earlier run already finished, so nothing is
            // changed and the command reports success.
            if (!isAdminDataAvailable(server)) {
                // Nothing to do.
                tool.println(INFO_DSREPL_CLEANUP_MIGRATED_ALREADY_DONE.get());
                return;
            }

            // The bind DN decides whether the cn=Administrators entries may be deleted; see
            // isBoundWithCnAdminDataAdministrator.
            final String bindName = ldapClientProvider.getBindName();
            if (isAdminDataReplicated(server.ctx)) {
                // When secret keys exist, or a password policy refers to a reversible storage
                // scheme, only the server entries are removed and the bootstrap servers rewritten,
                // so the admin backend, its replication domain and the secret keys stay in place.
                if (hasSecretKeys(server) || isUsingReversiblePasswordStorageSchemeInPasswordPolicies(server)) {
                    primaryCleanupKeepSecretKeys(server);
                } else {
                    primaryCleanup(server, bindName);
                }
            } else {
                // A cn=admin data that is not replicated, either disabled or absent as a domain,
                // gets only the local administrator cleanup.
                secondaryCleanupAdministrators(server, bindName);
            }
        }
    }

    /**
     * Full cleanup in a fixed order: administrators first, then the topology read from the
     * monitor, then configuration on the primary followed by every other server, and finally the
     * Servers and instance keys subtrees on the primary only. A ClientException at any step stops
     * the sequence, and servers not yet reached keep their old configuration.
     */
    private void primaryCleanup(final ConnectionToServer server, final String bindName)
            throws ClientException {
        // The administrators are kept when bound as one of the cn=admin data administrators.
        final boolean mustCleanAdministrators = !isBoundWithCnAdminDataAdministrator(bindName);
        if (mustCleanAdministrators) {
            cleanCnAdminDataAdministrators(server);
        }

        // The first list holds the admin endpoint of each monitored server, and the second holds
        // changelog endpoints only for servers that have one.
        final Pair<List<HostPort>, List<HostPort>> allTopologyServers =
                readAllServersOfTopologyFromMonitor(server);
        final List<HostPort> adminEndpoints = allTopologyServers.getFirst();
        final List<HostPort> changelogEndpoints = allTopologyServers.getSecond();

        // The primary is reconfigured before any other server is contacted, so a failure here
        // leaves the rest of the topology untouched.
        cleanUpServerConfiguration(server, changelogEndpoints, mustCleanAdministrators);

        // Declared outside the try so that the finally block can release whatever connections were
        // obtained.
        List<ConnectionToServer> connectionsToOtherServers = null;
        try {
            connectionsToOtherServers =
                    getConnectionsToOtherServersOfTopology(server.ldapEndpoint, adminEndpoints);
            for (final ConnectionToServer otherServer : connectionsToOtherServers) {
                cleanUpServerConfiguration(otherServer, changelogEndpoints, mustCleanAdministrators);
            }
        } finally {
            // Connections to the other servers are released whether or not each of their updates
            // succeeded.
            closeSilently(connectionsToOtherServers);
        }

        // The subtree deletes run only after every server's configuration has been updated
        // successfully.
        cleanCnAdminDataServers(server);
        cleanCnAdminDataInstanceKeys(server);
        // The cn=admin data secret keys are not removed here.

        tool.println();
        // The warning is based only on the primary server's password storage scheme configuration.
        if (hasReversiblePasswordStorageSchemeEnabled(server)) {
            tool.println(WARN_DSREPL_CLEANUP_MIGRATED_REVERSIBLE_PASSWORD_STORAGE_SCHEME_ENABLED.get());
        }
        if (mustCleanAdministrators) {
            tool.println(INFO_DSREPL_CLEANUP_MIGRATED_ALL_SERVERS_CLEANED_UP.get());
        } else {
            tool.println(INFO_DSREPL_CLEANUP_MIGRATED_ADMIN_USER_NOT_REMOVED.get(bindName));
            // One rerun command is printed per admin endpoint read from the monitor, the primary
            // included, because the administrators and backend were kept on all of them.
            for (final HostPort hp : adminEndpoints) {
                tool.println(raw(
                    " bin/dsrepl cleanup-migrated-pre-7-0-topology -h %s -p %s --adminPassword <PASSWORD> --adminUid \"uid=admin\" --trustAll",
                    hp.getHostName(), hp.port()));
            }
        }
    }

    /**
     * Reduced cleanup that keeps the secret keys, the administrators, the instance keys, the admin
     * backend and its replication domain. It deletes the server entries, then sets the bootstrap
     * replication servers on the primary and on each other monitored server.
     */
    private void primaryCleanupKeepSecretKeys(final ConnectionToServer server)
            throws ClientException {
        cleanCnAdminDataServers(server);

        final Pair<List<HostPort>, List<HostPort>> allTopologyServers =
                readAllServersOfTopologyFromMonitor(server);
        final List<HostPort> changelogEndpoints = allTopologyServers.getSecond();

        setBootstrapServersInConfiguration(server, changelogEndpoints);
        // Obtained before the try: if opening fails, getConnectionsToOtherServers has already
        // closed what it opened, so nothing is left for this method to release.
        final List<ConnectionToServer> connectionsToOtherServers =
                getConnectionsToOtherServersOfTopology(server.ldapEndpoint, allTopologyServers.getFirst());
        try {
            for (final ConnectionToServer otherServer : connectionsToOtherServers) {
                setBootstrapServersInConfiguration(otherServer, changelogEndpoints);
            }
        } finally {
            closeSilently(connectionsToOtherServers);
        }
        tool.println(INFO_DSREPL_CLEANUP_MIGRATED_ALL_SERVERS_CLEANED_UP_WITH_SECRET_KEYS.get());
    }

    /**
     * Used when cn=admin data is not replicated. Bound as an admin data administrator, it only
     * prints a wrong-bind-DN message and changes nothing. Otherwise it deletes the administrators
     * and disables the adminRoot backend on this one server.
     */
    private void secondaryCleanupAdministrators(final ConnectionToServer server, final String bindName)
            throws ClientException {
        if (isBoundWithCnAdminDataAdministrator(bindName)) {
            tool.println(INFO_DSREPL_CLEANUP_MIGRATED_WRONG_BIND_DN.get(bindName));
        } else {
            cleanCnAdminDataAdministrators(server);
            disableCnAdminDataBackend(server);

            tool.println(INFO_DSREPL_CLEANUP_MIGRATED_SECONDARY_CLEANUP_DONE.get(server));
        }
    }

    /**
     * Server Groups is deleted before Servers. Each deleteTree call ignores a missing subtree, so
     * a rerun after a partial failure still succeeds.
     */
    private void cleanCnAdminDataServers(final ConnectionToServer server) throws ClientException {
        tool.print(withPoints(INFO_DSREPL_CLEANUP_MIGRATED_REMOVE_ADMIN_BACKEND_SERVERS.get()));
        deleteTree(server.conn, SERVER_GROUPS_DN);
        deleteTree(server.conn, SERVERS_DN);
        tool.println(INFO_PROGRESS_DONE.get());
    }

    /**
     * Deletes an entry together with all its subordinates in a single request. The subtree delete
     * control is marked critical, so the server must apply it or reject the request. A missing
     * entry counts as already deleted, while any other LDAP error aborts with a ClientException
     * naming the DN.
     */
    private void deleteTree(final Connection conn, final Dn dn) throws ClientException {
        try {
            conn.delete(newDeleteRequest(dn).addControl(SubtreeDeleteRequestControl.newControl(true)));
        } catch (EntryNotFoundException e) {
            // Nothing to delete.
        } catch (LdapException e) {
            throw ClientException.unexpectedError(
                ERR_DSREPL_CLEANUP_MIGRATED_CANNOT_DELETE_ADMIN_ENTRIES.get(dn, e), e);
        }
    }

    private void cleanCnAdminDataInstanceKeys(final ConnectionToServer server) throws ClientException {
        tool.print(withPoints(INFO_DSREPL_CLEANUP_MIGRATED_REMOVE_ADMIN_BACKEND_INSTANCE_KEYS.get()));
        deleteTree(server.conn, INSTANCE_KEYS_DN);
        tool.println(INFO_PROGRESS_DONE.get());
    }

    private void cleanCnAdminDataAdministrators(final ConnectionToServer server) throws ClientException {
        tool.print(withPoints(INFO_DSREPL_CLEANUP_MIGRATED_REMOVE_ADMIN_BACKEND_ADMINISTRATORS.get()));
        deleteTree(server.conn, ADMINISTRATORS_DN);
        tool.println(INFO_PROGRESS_DONE.get());
    }

    /**
     * Opens connections concurrently on the RxJava IO scheduler, skipping the endpoint equal to
     * newServerHostPort. With admin endpoints [a:4444, b:4444, c:4444] and a:4444 as the primary,
     * it returns connections to b and c in completion order. sequentialDelayError lets the other
     * attempts finish before a failure is raised. The caller owns the returned connections.
     */
    private List<ConnectionToServer> getConnectionsToOtherServers(final List<HostPort> otherServers,
                                                                           final Options options,
                                                                           final HostPort newServerHostPort)
            throws ClientException {
        // Collects each connection as it arrives, so that all successful ones can be closed if
        // another attempt fails.
        final List<ConnectionToServer> opened = new ArrayList<>();
        try {
            return Flowable.fromIterable(otherServers)
                    .parallel()
                    .runOn(Schedulers.io())
                    .filter(otherServer -> !newServerHostPort.equals(otherServer))
                    .flatMap(otherServer -> getConnection(otherServer, options))
                    .sequentialDelayError()
                    .doOnNext(opened::add)
                    .toList()
                    .blockingGet();
        } catch (RuntimeException e) {
            closeSilently(opened);
            // blockingGet raises the failure as a RuntimeException; unwrapRxCause turns it into
            // the thrown exception, with this message supplier for the report.
            throw unwrapRxCause(e, ERR_DSREPL_CLEANUP_MIGRATED_CANNOT_OBTAIN_CONNECTION_TO_ALL_SERVERS::get);
        }
    }

    /**
     * Applies the configuration side of the full cleanup to one server, committing each object
     * separately. The admin data replication domain is disabled first. The adminRoot backend is
     * then disabled, but only when administrators are being cleaned. Finally, the bootstrap
     * servers and trust manager list of the replication provider are updated in one commit.
     * Commits made before a failure stay applied on that server.
     */
    private void cleanUpServerConfiguration(final ConnectionToServer server,
                                            List<HostPort> changelogEndpoints,
                                            boolean cleanAdministrators) throws ClientException {
        try {
            tool.print(withPoints(INFO_DSREPL_CLEANUP_MIGRATED_CLEANUP_CONFIGURATION.get(server)));
            final RootCfgClient rootCfg = server.ctx.getRootConfiguration();

            final ReplicationSynchronizationProviderCfgClient syncProviderCfg =
                    (ReplicationSynchronizationProviderCfgClient) rootCfg
                            .getSynchronizationProvider("Multimaster synchronization");

            final ReplicationDomainCfgClient adminDataDomainCfg =
                    syncProviderCfg.getReplicationDomain(ADMIN_DATA);
            adminDataDomainCfg.setEnabled(newValue(false));
            adminDataDomainCfg.commit();

            if (cleanAdministrators) {
                BackendCfgClient backendCfg = rootCfg.getBackend(ADMIN_ROOT);
                backendCfg.setEnabled(newValue(false));
                backendCfg.commit();
            }

            // The bootstrap value is computed from the provider's current setting, read before
            // this commit.
            syncProviderCfg.setBootstrapReplicationServer(computeBootstrapServers(syncProviderCfg, changelogEndpoints));

            // Disable admin data trust manager provider if any.
            final SortedSet<ValueOrExpression<String>> trustManagerProviderNames = syncProviderCfg.getTrustManagerProvider();
            final String adminDataTrustManagerProviderName = "Admin Data";
            // Filters by the configured value. For example, {"Admin Data", "Other"} becomes
            // {"Other"}, and a list without "Admin Data" is written back unchanged.
            final Set<ValueOrExpression<String>> newTrustManagerProviderNames = trustManagerProviderNames.stream()
                    .filter(v -> !adminDataTrustManagerProviderName.equals(v.getValue()))
                    .collect(Collectors.toSet());
            syncProviderCfg.setTrustManagerProvider(newTrustManagerProviderNames);

            syncProviderCfg.commit();

            // The provider is disabled only after the replication provider's reference to it has
            // been removed and committed.
            try {
                final AdminDataTrustManagerProviderCfgClient adminDataTrustManagerProviderCfg =
                        (AdminDataTrustManagerProviderCfgClient) rootCfg
                                .getTrustManagerProvider(adminDataTrustManagerProviderName);

                adminDataTrustManagerProviderCfg.setEnabled(newValue(false));
                adminDataTrustManagerProviderCfg.commit();
            } catch (final ManagedObjectNotFoundException ignored) {
                // No admin data trust manager provider to disable.
            }

            tool.println(INFO_PROGRESS_DONE.get());
        } catch (final IOException | OperationRejectedException | OperationsException e) {
            throw ClientException.unexpectedError(ERR_DSREPL_CLEANUP_MIGRATED_CANNOT_UPDATE_CONFIGURATION.get(server, e), e);
        }
    }

    /**
     * Copies the provider's connection options once for this batch; getConnection copies them
     * again per server, so no two factories share one Options instance.
     */
    private List<ConnectionToServer> getConnectionsToOtherServersOfTopology(final HostPort primaryServer,
                                                                            final List<HostPort> allServers)
            throws ClientException {
        final Options newOptions = Options.copyOf(ldapClientProvider.getConnectionOptions());
        return getConnectionsToOtherServers(allServers, newOptions, primaryServer);
    }

    /**
     * A single-level search with a presence filter on the admin hostport, so monitor entries
     * lacking it are excluded. For servers A (admin and changelog) and B (admin only), it returns
     * admin [A, B] and changelog [A]. Any LDAP error, including a missing monitor container,
     * becomes a ClientException.
     */
    private Pair<List<HostPort>, List<HostPort>> readAllServersOfTopologyFromMonitor(
            final ConnectionToServer primaryServer) throws ClientException {
        try {
            final ArrayList<Entry> serverEntries = new ArrayList<>();
            primaryServer.conn.search(newSearchRequest(MONITOR_SERVERS_DN,
                            SearchScope.SINGLE_LEVEL, present(DS_MON_ADMIN_HOSTPORT),
                            DS_MON_ADMIN_HOSTPORT,
                            DS_MON_CHANGELOG_HOSTPORT),
                    serverEntries);

            final List<HostPort> adminEndpoints = serverEntries.stream()
                    .map(entry -> entry.parseAttribute(DS_MON_ADMIN_HOSTPORT).asString(HostPort::valueOf))
                    .collect(Collectors.toList());
            final List<HostPort> changelogEndpoints = serverEntries.stream()
                    .filter(entry -> entry.containsAttribute(DS_MON_CHANGELOG_HOSTPORT))
                    .map(entry -> entry.parseAttribute(DS_MON_CHANGELOG_HOSTPORT).asString(HostPort::valueOf))
                    .collect(Collectors.toList());
            return Pair.of(adminEndpoints, changelogEndpoints);
        } catch (final LdapException e) {
            throw ClientException.unexpectedError(
                    ERR_DSREPL_CLEANUP_MIGRATED_CANNOT_READ_MONITOR_ENTRY.get(MONITOR_SERVERS_DN, e), e);
        }
    }

    /**
     * Builds a dedicated factory for one server and opens its connection and management context
     * right away, on whichever scheduler thread runs the flatMap. A checked ClientException cannot
     * leave the lambda, so it is returned as an error item instead.
     */
    private Flowable<ConnectionToServer> getConnection(final HostPort server, final Options options) {
        final LdapConnectionFactory connFactory = new LdapConnectionFactory(server.getHostName(),
                server.port(), Options.copyOf(options));
        try {
            return Flowable.just(new ConnectionToServer(server, connFactory));
        } catch (final ClientException e) {
            return Flowable.error(e);
        }
    }

    /**
     * Used by the path that keeps the secret keys: the only change made on the server is the
     * bootstrap replication server setting of the replication provider.
     */
    private void setBootstrapServersInConfiguration(final ConnectionToServer server,
            final List<HostPort> allTopologyChangelogEndpoints) throws ClientException {
        try {
            tool.print(withPoints(INFO_DSREPL_CLEANUP_MIGRATED_SET_BOOTSTRAP_SERVERS_CONFIG.get(server)));
            final RootCfgClient rootCfg = server.ctx.getRootConfiguration();

            final ReplicationSynchronizationProviderCfgClient syncProviderCfg =
                    (ReplicationSynchronizationProviderCfgClient) rootCfg
                            .getSynchronizationProvider("Multimaster synchronization");
            syncProviderCfg.setBootstrapReplicationServer(
                    computeBootstrapServers(syncProviderCfg, allTopologyChangelogEndpoints));
            syncProviderCfg.commit();

            tool.println(INFO_PROGRESS_DONE.get());
        } catch (final IOException | OperationRejectedException | OperationsException e) {
            throw ClientException.unexpectedError(ERR_DSREPL_CLEANUP_MIGRATED_CANNOT_UPDATE_CONFIGURATION.get(server, e), e);
        }
    }

    /**
     * Chooses the bootstrap servers from the current setting, the user-supplied servers and the
     * monitor's changelog endpoints. For example, take changelog endpoints [a:8989, b:8989] and no
     * user-supplied servers. An empty setting becomes {a:8989, b:8989}. The setting {a:8989,
     * x:8989} becomes {a:8989}, and {x:8989} falls back to {a:8989, b:8989}. A setting containing
     * any expression is returned unchanged.
     */
    private Collection<ValueOrExpression<HostPort>> computeBootstrapServers(
            final ReplicationSynchronizationProviderCfgClient syncProvider,
            final List<HostPort> changelogEndpoints) {
        final SortedSet<ValueOrExpression<HostPort>> current = syncProvider.getBootstrapReplicationServer();
        if (current.isEmpty()) {
            // No static bootstrap replication servers are set.
            // Let's compute them.
            return valuesOrDefaultTo(providedBootstrapServers, changelogEndpoints);

        } else if (current.stream().anyMatch(ValueOrExpression::isExpression)) {
            // Some expressions are used to define the current static bootstrap replication servers:
            // keep them as they are.
            return current;

        } else if (!providedBootstrapServers.isEmpty()) {
            // Bootstrap servers were specified: use them.
            return asSetOfValueOrExpression(providedBootstrapServers);

        } else {
            // Keep the current bootstrap replication servers which are still changelog endpoints
            // of the topology, otherwise default to all the changelog endpoints.
            final List<HostPort> selectedServers = current.stream()
                    .map(ValueOrExpression::getValue)
                    .filter(changelogEndpoints::contains)
                    .collect(Collectors.toList());
            // If nothing is left after filtering, or even the changelog list is empty, the result
            // may be the full changelog list or an empty set.
            return valuesOrDefaultTo(selectedServers, changelogEndpoints);
        }
    }

    /**
     * Returns values when non-empty, otherwise the defaults. List.copyOf gives the default branch
     * a fixed snapshot and rejects null elements.
     */
    private Collection<ValueOrExpression<HostPort>> valuesOrDefaultTo(final Collection<HostPort> values,
                                                                      final Collection<HostPort> defaultValues) {
        return asSetOfValueOrExpression(!values.isEmpty() ? values : List.copyOf(defaultValues));
    }

    /**
     * Disables only the adminRoot backend on the given server and commits that single change; no
     * entries are deleted here.
     */
    private void disableCnAdminDataBackend(final ConnectionToServer server) throws ClientException {
        try {
            tool.print(withPoints(INFO_DSREPL_CLEANUP_MIGRATED_DISABLE_ADMIN_BACKEND.get(server)));

            final BackendCfgClient backend =
                    server.ctx.getRootConfiguration().getBackend(ADMIN_ROOT);
            backend.setEnabled(newValue(false));
            backend.commit();

            tool.println(INFO_PROGRESS_DONE.get());
        } catch (final IOException | OperationRejectedException | OperationsException e) {
            throw ClientException.unexpectedError(ERR_DSREPL_CLEANUP_MIGRATED_CANNOT_DISABLE_ADMIN_BACKEND.get(e), e);
        }
    }

    /**
     * True only for a bind DN located directly under cn=Administrators,cn=admin data; a DN such as
     * uid=admin gives false.
     */
    private static boolean isBoundWithCnAdminDataAdministrator(final String bindName) {
        return Dn.valueOf(bindName).isChildOf(ADMIN_DATA_DN.child("cn", "Administrators"));
    }

    /**
     * A SUBORDINATES search excludes the secret keys container itself, and the attribute list
     * "1.1" asks for no attributes, so any result means at least one key entry exists. A missing
     * container counts as no keys.
     */
    private static boolean hasSecretKeys(final ConnectionToServer server) throws ClientException {
        try {
            final List<Entry> results = new ArrayList<>();
            server.conn.search(
                newSearchRequest(SECRET_KEYS_DN, SearchScope.SUBORDINATES)
                    .addAttribute("1.1"), results);
            return !results.isEmpty();
        } catch (final EntryNotFoundException e) {
            return false;
        } catch (LdapException e) {
            throw ClientException.unexpectedError(
                    ERR_DSREPL_MIGRATION_CANNOT_READ_ENTRY.get(SECRET_KEYS_DN, server, e), e);
        }
    }

    /**
     * Scans every password policy. Pass-through policies are checked for their cached password
     * storage scheme, and other password policies for their default and deprecated schemes. The
     * first reversible name returns true. A ManagedObjectNotFoundException anywhere ends the whole
     * scan with false.
     */
    private static boolean isUsingReversiblePasswordStorageSchemeInPasswordPolicies(
            final ConnectionToServer server) throws ClientException {
        try {
            final RootCfgClient rootCfg = server.ctx.getRootConfiguration();
            for (final String policyName : rootCfg.listPasswordPolicies()) {
                final AuthenticationPolicyCfgClient authenticationPolicyCfg = rootCfg.getPasswordPolicy(policyName);
                if (authenticationPolicyCfg instanceof LdapPassThroughAuthenticationPolicyCfgClient) {
                    final LdapPassThroughAuthenticationPolicyCfgClient policyCfg =
                            (LdapPassThroughAuthenticationPolicyCfgClient) authenticationPolicyCfg;
                    final ValueOrExpression<String> scheme = policyCfg.getCachedPasswordStorageScheme();
                    if (scheme != null && isReversiblePasswordStorageScheme(scheme.getValue())) {
                        return true;
                    }
                } else if (authenticationPolicyCfg instanceof PasswordPolicyCfgClient) {
                    final PasswordPolicyCfgClient policyCfg =
                           (PasswordPolicyCfgClient) authenticationPolicyCfg;
                    // Default and deprecated schemes are merged into one set so that a single
                    // stream can test both.
                    final Set<ValueOrExpression<String>> schemes = new HashSet<>(policyCfg.getDefaultPasswordStorageScheme());
                    schemes.addAll(policyCfg.getDeprecatedPasswordStorageScheme());
                    if (schemes.stream()
                            .map(ValueOrExpression::getValue)
                            .anyMatch(CleanupMigratedPre70TopologySubCommand::isReversiblePasswordStorageScheme)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (final ManagedObjectNotFoundException e) {
            return false;
        } catch (final IOException | OperationsException e) {
            throw ClientException.unexpectedError(ERR_DSREPL_CANNOT_READ_CONFIGURATION.get(e), e);
        }
    }

    /**
     * Compares scheme names against REVERSIBLE_STORAGE_SCHEMES; a null name, such as an unset
     * value, is never reversible.
     */
    private static boolean isReversiblePasswordStorageScheme(final String scheme) {
        return scheme != null && REVERSIBLE_STORAGE_SCHEMES.contains(scheme);
    }

    /**
     * Lists every configured password storage scheme and returns true on the first one that is
     * both enabled and has a name in the reversible set.
     */
    private static boolean hasReversiblePasswordStorageSchemeEnabled(final ConnectionToServer server)
            throws ClientException {
        try {
            final RootCfgClient rootCfg = server.ctx.getRootConfiguration();
            for (final String scheme : rootCfg.listPasswordStorageSchemes()) {
                if (rootCfg.getPasswordStorageScheme(scheme).isEnabled().getValueOrThrowIfExpression()
                        && isReversiblePasswordStorageScheme(scheme)) {
                    return true;
                }
            }
            return false;
        } catch (final IOException | OperationsException e) {
            throw ClientException.unexpectedError(ERR_DSREPL_CANNOT_READ_CONFIGURATION.get(e), e);
        }
    }

    /**
     * Returns the enabled flag of the cn=admin data replication domain on the primary server. An
     * unset flag counts as enabled. A missing domain gives false, which sends run() to the
     * secondary cleanup.
     */
    private static boolean isAdminDataReplicated(ManagementContext ctx) throws ClientException {
        try {
            ReplicationSynchronizationProviderCfgClient syncProvider =
                    (ReplicationSynchronizationProviderCfgClient) ctx.getRootConfiguration()
                            .getSynchronizationProvider("Multimaster synchronization");
            ReplicationDomainCfgClient adminData =
                    syncProvider.getReplicationDomain(ADMIN_DATA);
            Boolean enabled = adminData.isEnabled().getValueOrThrowIfExpression();
            // If omitted, we consider by default that replication is enabled.
            return enabled != null ? enabled : true;
        } catch (ManagedObjectNotFoundException e) {
            // cn=admin data is not defined as a replication domain.
            return false;
        } catch (IOException | OperationsException e) {
            throw ClientException.unexpectedError(ERR_DSREPL_CANNOT_READ_CONFIGURATION.get(e), e);
        }
    }

    /**
     * Reads only the DN of the entry, using "1.1" for no attributes, to test whether cn=admin data
     * still exists.
     */
    private static boolean isAdminDataAvailable(final ConnectionToServer server)
            throws ClientException {
        try {
            return server.conn.readEntry(ADMIN_DATA_DN, "1.1") != null;
        } catch (final EntryNotFoundException e) {
            return false;
        } catch (final LdapException e) {
            throw ClientException.unexpectedError(
                    ERR_DSREPL_MIGRATION_CANNOT_READ_ENTRY.get(ADMIN_DATA_DN, server, e), e);
        }
    }

    /**
     * Bundles one server's endpoint, connection factory, open connection and configuration
     * management context. The owner must call close(), which closes the connection and then the
     * factory.
     */
    private static final class ConnectionToServer implements Closeable {
        final HostPort ldapEndpoint;
        final ConnectionFactory factory;
        final Connection conn;
        final ManagementContext ctx;

        /**
         * Builds the primary server's bundle from the endpoint and factory that the client
         * provider describes.
         */
        private ConnectionToServer(final LdapClientProvider ldapClientProvider)
                throws ClientException {
            this(newHostPort(ldapClientProvider), newConnectionFactory(ldapClientProvider));
        }

        private ConnectionToServer(final HostPort ldapEndpoint, final ConnectionFactory factory)
                throws ClientException {
            this.ldapEndpoint = ldapEndpoint;
            this.factory = factory;

            // If opening fails, the factory is closed before the exception is rethrown, because
            // the caller never receives an object to close.
            try {
                this.conn = getConnection(factory);
                this.ctx = createManagementContext(conn);
            } catch (final ClientException e) {
                closeSilently(factory);
                throw e;
            }
        }

        /**
         * Reports IllegalArgumentException and IOException from the factory as a ClientException
         * naming this endpoint.
         */
        private Connection getConnection(final ConnectionFactory factory) throws ClientException {
            try {
                return factory.getConnection();
            } catch (final IllegalArgumentException | IOException e) {
                throw ClientException.unexpectedError(
                        ERR_DSREPL_CLEANUP_MIGRATED_CANNOT_OBTAIN_CONNECTION_TO_SERVER.get(ldapEndpoint, e), e);
            }
        }

        /**
         * The management context reads the server configuration through the open connection; a
         * VersionMismatchException is reported as a ClientException.
         */
        private ManagementContext createManagementContext(final Connection conn)
                throws ClientException {
            try {
                return LdapManagementContext.newManagementContext(conn, LdapProfile.getInstance());
            } catch (final VersionMismatchException e) {
                throw ClientException.unexpectedError(
                        ERR_DSREPL_CLEANUP_MIGRATED_ERROR_WHILE_OPENING_OR_CLOSING_MANAGEMENT_CONTEXT.get(e), e);
            }
        }

        @Override
        public void close() {
            closeSilently(conn, factory);
        }

        /**
         * The LDAP endpoint is what identifies this server in the progress and error messages that
         * receive the object.
         */
        @Override
        public String toString() {
            return ldapEndpoint.toString();
        }
    }
}
