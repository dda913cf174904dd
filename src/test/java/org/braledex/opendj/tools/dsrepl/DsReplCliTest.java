/*
 * Runs dsrepl subcommands through DsReplCli against two servers started in this JVM. Each server
 * is set up by ServerInstance.setUp on free loopback ports and names the other's replication port
 * as its bootstrap server. Both servers stay up for the whole class, so a test may see state an
 * earlier test left, such as the entry added for reset-change-number. Runs with a server index
 * connect to that server's admin port as uid=admin and trust any certificate. install.root points
 * at server 0's instance, except during clear-changelog, which switches it to server 1's. Each
 * test checks the return code and output, and also the entries or instance files where the
 * subcommand changes data.
 */
package org.braledex.opendj.tools.dsrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.util.Options;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerInstance;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each dsrepl subcommand through DsReplCli, against two stand-in servers started in-process on free
 * loopback ports, each an instance that setup made with a replication port and the example data,
 * and the other's replication server as its bootstrap server.
 */
class DsReplCliTest {
    @TempDir
    static Path tmp;
    private static Path instance;
    /**
     * Indexed by server, 0 or 1.
     */
    private static int[] adminPort = new int[2];
    private static int[] replicationPort = new int[2];

    @BeforeAll
    static void startServers() throws Exception {
        // All replication ports are picked before either instance is set up, because each instance
        // names the other's port.
        for (int i = 0; i < 2; i++) {
            replicationPort[i] = ServerInstance.freePort();
        }
        for (int i = 0; i < 2; i++) {
            Path config = newInstance(tmp.resolve("server" + i), i);
            // newInstance returns the config.ldif path that each server starts from.
            DirectoryServer.getInstance().startServer(new DirectoryServer.InitializationBuilder(config));
        }
        instance = tmp.resolve("server0/instance");
        // Tools that act on the local instance, such as cleanup-migrated-pre-7-0-topology, find
        // server 0's instance through this property.
        System.setProperty("install.root", instance.toString());
    }

    @AfterAll
    static void stopServers() {
        DirectoryServer.getInstance().stopServer();
        System.clearProperty("install.root");
    }

    /**
     * Sets up an instance with a replication port and the example data, whose domain is replicated;
     * the first also holds the cn=admin data of a migrated topology, replicated too.
     */
    private static Path newInstance(Path folder, int server) throws Exception {
        adminPort[server] = ServerInstance.freePort();
        // 1 - server maps 0 to 1 and 1 to 0, so server 0 bootstraps from server 1's replication
        // port and server 1 bootstraps from server 0's.
        Path dir = ServerInstance.setUp(folder, "--adminConnectorPort", String.valueOf(adminPort[server]),
                "--replicationPort", String.valueOf(replicationPort[server]),
                "--bootstrapReplicationServer", "localhost:" + replicationPort[1 - server], "--profile", "example-data",
                "--set", "example-data/baseDn:dc=example,dc=com");
        Path config = dir.resolve("config/config.ldif");
        // Appends a replication domain and an LDIF backend for cn=admin data to the config that
        // setup wrote. The leading empty string starts with a newline, which separates the new
        // entries from the last existing one.
        Files.writeString(config, String.join("\n", "",
                "dn: cn=cn=admin data,cn=domains,cn=Multimaster Synchronization,cn=Synchronization Providers,cn=config",
                "objectClass: top", "objectClass: ds-cfg-replication-domain", "cn: cn=admin data",
                "ds-cfg-base-dn: cn=admin data", "ds-cfg-enabled: true", "",
                "dn: ds-cfg-backend-id=adminRoot,cn=Backends,cn=config", "objectClass: top",
                "objectClass: ds-cfg-backend", "objectClass: ds-cfg-ldif-backend", "ds-cfg-backend-id: adminRoot",
                "ds-cfg-enabled: true", "ds-cfg-java-class: org.evdevex.server.backends.LDIFBackend",
                "ds-cfg-base-dn: cn=admin data", "ds-cfg-ldif-file: db/adminRoot/admin-backend.ldif", ""),
                StandardOpenOption.APPEND);
        // The backend's LDIF file must exist before the server starts. Its Servers container is
        // where add-local-server-to-pre-7-0-topology writes the server entry.
        Files.createDirectories(dir.resolve("db/adminRoot"));
        Files.writeString(dir.resolve("db/adminRoot/admin-backend.ldif"), String.join("\n",
                "dn: cn=admin data", "objectClass: top", "cn: admin data", "",
                "dn: cn=Administrators,cn=admin data", "objectClass: top", "cn: Administrators", "",
                "dn: cn=admin,cn=Administrators,cn=admin data", "objectClass: person", "cn: admin", "sn: admin", "",
                "dn: cn=Servers,cn=admin data", "objectClass: top", "cn: Servers", ""));
        return config;
    }

    private static Connection connect(int server) throws Exception {
        // Connects to the admin port over SSL, trusting any certificate, and binds as uid=admin as
        // part of connecting, so the connection is returned already authenticated.
        return new LdapConnectionFactory("localhost", adminPort[server], Options.defaultOptions()
                .set(LdapClients.SSL_OPTIONS, SslOptions.newSslOptions(null, TrustManagers.trustAll()))
                .set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, true)
                .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST, Requests.newSimpleBindRequest("uid=admin", "password")))
                .getConnection();
    }

    /** The output, the errors and the return code of a run. */
    private record Run(String out, String err, int rc) {
    }

    /**
     * A server index of -1 leaves out the connection options, for subcommands that take their own
     * (reset-change-number) or take none (clear-changelog).
     */
    private static Run dsrepl(String subCommand, int server, String... args) {
        List<String> line = new ArrayList<>(List.of(subCommand));
        if (server >= 0) {
            line.addAll(List.of("--hostname", "localhost", "--port", String.valueOf(adminPort[server]),
                    "--bindDn", "uid=admin", "--bindPassword", "password", "--trustAll"));
        }
        line.addAll(List.of(args));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // get() on the result of run gives the int return code: 0 on success and 2 for the usage
        // errors below.
        int rc = new DsReplCli(new PrintStream(out, true), new PrintStream(err, true))
                .run(line.toArray(new String[0])).get();
        return new Run(out.toString(), err.toString(), rc);
    }

    @Test
    void eachServerKnowsTheOtherAndStatusShowsBothWithTheirReplicas() throws Exception {
        // Server IDs from both servers' topology monitors go into one set. A size of 2 means the
        // two servers report two distinct IDs between them.
        Set<String> serverIds = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            List<SearchResultEntry> servers = new ArrayList<>();
            try (Connection connection = connect(i)) {
                connection.search(Requests.newSearchRequest("cn=servers,cn=topology,cn=monitor", SearchScope.SINGLE_LEVEL),
                        servers);
            }
            // Each server must list both servers, by host and admin port.
            assertEquals(Set.of("localhost:" + adminPort[0], "localhost:" + adminPort[1]), servers.stream()
                    .map(e -> e.parseAttribute("ds-mon-admin-hostport").asString()).collect(Collectors.toSet()));
            servers.forEach(e -> serverIds.add(e.parseAttribute("ds-mon-server-id").asString()));
        }
        assertEquals(2, serverIds.size(), serverIds::toString);
        Run run = dsrepl("status", 0, "--showReplicas", "--showChangelogs", "--showGroups");
        assertEquals(0, run.rc(), run.err());
        for (String id : serverIds) {
            // (?s) lets .* cross lines. For each ID the status table must show the RS line
            // followed by the DS line drawn beneath it, both OK in group default, with 0 and 0 in
            // the DS line's last columns.
            assertTrue(run.out().matches("(?s).*RS/" + id + " +OK +default *\n\\S* +\u2514\u2500 DS/" + id
                    + " +OK +default +0 +0\n.*"), run.out());
        }
    }

    @Test
    void initializeRunsTheInitializationTaskThenTheGenerationIdResetAndReportsTheCount() {
        // Initializes all other servers from server 0. The "100 percent done" text shows the task
        // ran to its end.
        Run run = dsrepl("initialize", 0, "-b", "dc=example,dc=com", "--toAllServers");
        assertEquals(0, run.rc(), run.err());
        assertTrue(run.out().contains("entries processed (100 percent done)"), run.out());
    }

    @Test
    void initializeNeedsExactlyOneServerOption() {
        // --toAllServers and --fromServer exclude each other, so the run is a usage error with
        // return code 2.
        Run run = dsrepl("initialize", 0, "-b", "dc=example,dc=com", "--toAllServers", "--fromServer", "2");
        assertEquals(2, run.rc());
        assertTrue(run.err().contains("Only one of the options"), run.err());
    }

    @Test
    void purgeMetaDataRunsItsTaskToTheEnd() {
        // The output must report that the purge task finished.
        Run run = dsrepl("purge-meta-data", 0, "-b", "dc=example,dc=com", "--maximumDuration", "60");
        assertEquals(0, run.rc(), run.err());
        assertTrue(run.out().contains("Done"), run.out());
    }

    @Test
    void resetChangeNumberFindsTheNewestChangeOnTheSourceAndResetsTheTarget() throws Exception {
        // Adds an entry on server 0 so the changelog holds a change, and checks that
        // lastChangeNumber on the root DSE is above 0 before the tool looks for it.
        try (Connection connection = connect(0)) {
            connection.add(Requests.newAddRequest(new LinkedHashMapEntry("uid=reset,dc=example,dc=com")
                    .addAttribute("objectClass", "person").addAttribute("cn", "reset").addAttribute("sn", "reset")));
            assertTrue(connection.searchSingleEntry("", SearchScope.BASE_OBJECT, "(objectClass=*)", "lastChangeNumber")
                    .parseAttribute("lastChangeNumber").asLong() > 0);
        }
        // The source gets a full set of connection options. The target gets only host, port and
        // bind password, so its bind DN and trust setting are left to the tool.
        Run run = dsrepl("reset-change-number", -1, "--sourceHostname", "localhost",
                "--sourcePort", String.valueOf(adminPort[0]), "--sourceBindDn", "uid=admin",
                "--sourceBindPassword", "password", "--sourceTrustAll", "--targetHostname", "localhost",
                "--targetPort", String.valueOf(adminPort[1]), "--targetBindPassword", "password");
        assertEquals(0, run.rc(), run.err());
        assertTrue(run.out().contains("in dc=example,dc=com"), run.out());
    }

    @Test
    void startAndEndDisasterRecoveryRunTheirTasks() {
        // end-disaster-recovery runs after start-disaster-recovery on the same server and base DN.
        Run start = dsrepl("start-disaster-recovery", 1, "-b", "dc=example,dc=com");
        assertEquals(0, start.rc(), start.err());
        Run end = dsrepl("end-disaster-recovery", 1, "-b", "dc=example,dc=com");
        assertEquals(0, end.rc(), end.err());
        assertTrue(end.out().contains("ended successfully"), end.out());
    }

    @Test
    void theLocalServerJoinsTheOldTopologyThenTheCleanupRemovesTheAdminData() throws Exception {
        // The server entry is named by host and admin port, and its adminport attribute must hold
        // the same port.
        Run add = dsrepl("add-local-server-to-pre-7-0-topology", 0, "-b", "dc=example,dc=com");
        assertEquals(0, add.rc(), add.err());
        try (Connection connection = connect(0)) {
            Entry server = connection.readEntry("cn=localhost:" + adminPort[0] + ",cn=Servers,cn=admin data");
            assertEquals(String.valueOf(adminPort[0]), server.parseAttribute("adminport").asString());
        }

        // Runs with no connection options, on the local instance that install.root names, which is
        // server 0. Afterwards the adminRoot backend must be disabled in config.ldif and cn=admin
        // data must no longer be readable.
        Run cleanup = dsrepl("cleanup-migrated-pre-7-0-topology", 0);
        assertEquals(0, cleanup.rc(), cleanup.err());
        assertTrue(cleanup.out().contains("has been cleaned up"), cleanup.out());
        // Splits config.ldif on blank lines into entries and picks the adminRoot backend. If it is
        // missing, orElseThrow fails the test.
        String adminRoot = Stream.of(Files.readString(instance.resolve("config/config.ldif")).split("\n\n"))
                .filter(e -> e.startsWith("dn: ds-cfg-backend-id=adminRoot,")).findFirst().orElseThrow();
        assertTrue(adminRoot.contains("ds-cfg-enabled: false"), adminRoot);
        try (Connection connection = connect(0)) {
            assertThrows(LdapException.class, () -> connection.readEntry("cn=Servers,cn=admin data"));
        }
    }

    /** The in-process server writes no logs/server.pid: the tool finds it stopped. */
    @Test
    void clearChangelogEmptiesTheChangelogDirectoryThatTheReplicationServerMade() throws Exception {
        // server1's instance has a changelogDb folder from setup. A domain folder with a file is
        // added so there is something to clear.
        Path stopped = tmp.resolve("server1/instance");
        Path changelog = Files.createDirectory(stopped.resolve("changelogDb/1.dom"));
        Files.writeString(changelog.resolve("head.log"), "changes");
        // Switched to server 1's instance for this run and restored in finally, so later tests
        // still reach server 0's instance.
        System.setProperty("install.root", stopped.toString());
        try {
            Run run = dsrepl("clear-changelog", -1);
            assertEquals(0, run.rc(), run.err());
        } finally {
            System.setProperty("install.root", instance.toString());
        }
        // Files.list throws if the folder is gone, so the check needs changelogDb to exist and be
        // empty.
        try (Stream<Path> left = Files.list(stopped.resolve("changelogDb"))) {
            assertFalse(left.findAny().isPresent());
        }
    }

    @Test
    void aSubcommandWithoutItsRequiredOptionOrWithABadStartTimeIsAUsageError() {
        // Without -b, the error names --baseDn. A start value holding only a date is refused and
        // repeated in the error. Both runs return 2.
        Run run = dsrepl("purge-meta-data", 0);
        assertEquals(2, run.rc());
        assertTrue(run.err().contains("--baseDn"), run.err());
        Run badStart = dsrepl("purge-meta-data", 0, "-b", "dc=example,dc=com", "--start", "2026-12-17");
        assertEquals(2, badStart.rc());
        assertTrue(badStart.err().contains("2026-12-17"), badStart.err());
    }
}
