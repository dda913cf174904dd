/*
 * Builds each replication server on a ServerContext initialized offline from a minimal config.ldif
 * that newReplicationServer writes. Two servers, or one server and a peer scripted by the test,
 * are joined through Session.newPair, which gives the two ends of one connection. The handshake
 * waits on both ends, so one side runs in a CompletableFuture while the test thread runs the
 * other, and each wait on that future is bounded by 30 seconds. The tests cover a completed
 * handshake, a peer that answers with StopMsg, and a generation id changed while the domain lock
 * is held.
 */
package org.evdevex.server.replication.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.discovery.GroupId;
import com.braledex.opendj.util.HostPort;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.replication.common.GenerationId;
import org.evdevex.server.replication.common.ReplicationServerId;
import org.evdevex.server.replication.protocol.ReplServerStartMsg;
import org.evdevex.server.replication.protocol.Session;
import org.evdevex.server.replication.protocol.StopMsg;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The handshake of two replication servers, each on a server started offline from its own config.ldif. */
class PeerReplicationServerTest {
    private static final Dn BASE_DN = Dn.valueOf("dc=example,dc=com");
    private static final ReplicationServerId RS1 = ReplicationServerId.valueOf("rs1");
    private static final ReplicationServerId RS2 = ReplicationServerId.valueOf("rs2");

    @TempDir
    Path dir;

    private ReplicationServer newReplicationServer(ReplicationServerId id, int port) throws Exception {
        // Each server gets its own folder named after its id, so two servers in one test never
        // share a config file.
        Path config = dir.resolve(id.toString()).resolve("config/config.ldif");
        Files.createDirectories(config.getParent());
        // Writes only the root config entry, which carries the server id, and the administration
        // connector, which listens on port + 1, next to the replication port given.
        Files.writeString(config, String.join("\n",
                "dn: cn=config", "objectClass: top", "objectClass: ds-cfg-root-config",
                "objectClass: ds-cfg-global-configuration", "cn: config", "ds-cfg-server-id: " + id, "",
                "dn: cn=Administration Connector,cn=config", "objectClass: top",
                "objectClass: ds-cfg-administration-connector", "cn: Administration Connector",
                "ds-cfg-listen-port: " + (port + 1), "ds-cfg-advertised-listen-address: localhost", ""));
        ServerContext serverContext = new DirectoryServer.InitializationBuilder(config).initialize();
        // The replication endpoint is localhost on the given port, and the group is default.
        return new ReplicationServer(serverContext, id, new HostPort("localhost", port), GroupId.newGroupId("default"), 1);
    }

    @Test
    void connectAndStartFromRemoteCompleteTheHandshakeAndTheTopologyLearnsOfThePeer() throws Exception {
        ReplicationServer rs1 = newReplicationServer(RS1, 8989);
        ReplicationServer rs2 = newReplicationServer(RS2, 9989);
        // Only rs2 has a generation id, so the handshake can show rs1 adopting it.
        rs2.getReplicationServerDomain(BASE_DN).changeGenerationId(GenerationId.valueOf(42));
        Session[] session = Session.newPair("localhost:8989", "localhost:9989");

        // accept runs on another thread because connect, on this thread, waits for its answers.
        CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> rs2.accept(session[1]));
        assertEquals(ReplicationServer.ConnectResult.SUCCESS, rs1.connect(session[0], BASE_DN));
        accepted.get(30, TimeUnit.SECONDS);

        assertTrue(rs1.getReplicationServerDomain(BASE_DN).getConnectedRSs().containsKey(RS2));
        assertTrue(rs2.getReplicationServerDomain(BASE_DN).getConnectedRSs().containsKey(RS1));
        // The domain without a generation id takes the peer's.
        assertEquals(GenerationId.valueOf(42), rs1.getReplicationServerDomain(BASE_DN).getGenerationId());
        ServerContext context1 = rs1.getServerContext();
        // rs1's topology records rs2 with the changelog endpoint that rs2 advertised,
        // localhost:9989.
        assertEquals(new HostPort("localhost", 9989), context1.getTopology().toRSInfoOrNull(RS2).changelogEndpoint());
        assertNotNull(rs2.getServerContext().getTopology().toRSInfoOrNull(RS1));
        // Monitoring gains one entry for rs2 as a topology server and one as a connected changelog
        // of the domain. The domain name in that DN escapes the comma of dc=example,dc=com.
        assertTrue(context1.getMonitorProviders().stream().map(MonitorProvider::getMonitorInstanceDn).anyMatch(
                Dn.valueOf("ds-mon-server-id=rs2,cn=servers,cn=topology,cn=monitor")::equals));
        assertTrue(context1.getMonitorProviders().stream().map(MonitorProvider::getMonitorInstanceDn).anyMatch(Dn.valueOf(
                "ds-mon-changelog-id=rs2,cn=connected changelogs,ds-mon-domain-name=dc=example\\,dc=com,"
                        + "cn=changelog,cn=replication,cn=monitor")::equals));

        // A session that ends takes the peer out of the domain, which may then connect to it again.
        session[1].close();
        // Checked right after close returns, without any wait.
        assertTrue(rs1.getReplicationServerDomain(BASE_DN).getConnectedRSs().isEmpty());
    }

    @Test
    void aPeerThatStopsTheHandshakeFailsTheConnectionAndTheGenerationIdIsRestored() throws Exception {
        ReplicationServer rs1 = newReplicationServer(RS1, 8989);
        Session[] session = Session.newPair("localhost:8989", "localhost:9989");

        // Plays rs2 by hand. It reads rs1's start message and answers with one that echoes the
        // base DN, server state and group but carries generation id 7, then sends StopMsg.
        CompletableFuture<Void> refused = CompletableFuture.runAsync(() -> {
            try {
                ReplServerStartMsg start = (ReplServerStartMsg) session[1].receive();
                session[1].publish(new ReplServerStartMsg(RS2, new HostPort("localhost", 9989), start.getBaseDN(),
                        start.getServerState(), GenerationId.valueOf(7), false, start.getGroupId()));
                session[1].publish(new StopMsg());
            } catch (IOException e) {
                // runAsync takes a Runnable, which cannot throw IOException, so the exception is
                // wrapped.
                throw new IllegalStateException(e);
            }
        });
        assertEquals(ReplicationServer.ConnectResult.FAILURE, rs1.connect(session[0], BASE_DN));
        refused.get(30, TimeUnit.SECONDS);

        // Publishing on rs1's end fails, which shows that the failed connect closed its session.
        assertThrows(IOException.class, () -> session[0].publish(new StopMsg()));
        // The 7 the peer sent does not stay: the domain is back to no generation id, and rs2 never
        // enters the topology.
        assertEquals(GenerationId.NO_GENERATION_ID, rs1.getReplicationServerDomain(BASE_DN).getGenerationId());
        assertNull(rs1.getServerContext().getTopology().toRSInfoOrNull(RS2));
    }

    @Test
    void aGenerationIdChangedWhileTheDomainIsLockedIsTheOneThatTheConnectionSends() throws Exception {
        ReplicationServer rs1 = newReplicationServer(RS1, 8989);
        ReplicationServerDomain domain = rs1.getReplicationServerDomain(BASE_DN);
        Session[] session = Session.newPair("localhost:8989", "localhost:9989");

        // Holding the lock makes connect, on the other thread, wait for it.
        domain.getLock().lock();
        CompletableFuture<ReplicationServer.ConnectResult> connect =
                CompletableFuture.supplyAsync(() -> rs1.connect(session[0], BASE_DN));
        // Polls every 10 ms, up to 3000 times or about 30 seconds, until connect is queued on the
        // lock, so that the change below happens while it waits.
        for (int i = 0; i < 3000 && !domain.getLock().hasQueuedThreads(); i++) {
            Thread.sleep(10);
        }
        // The change is made while connect is blocked, so the start message sent afterwards must
        // carry 42 and not the value from before the lock.
        domain.changeGenerationId(GenerationId.valueOf(42));
        domain.getLock().unlock();

        assertEquals(GenerationId.valueOf(42), ((ReplServerStartMsg) session[1].receive()).getGenerationId());
        // The StopMsg reply makes connect return FAILURE, which ends its thread.
        session[1].publish(new StopMsg());
        assertEquals(ReplicationServer.ConnectResult.FAILURE, connect.get(30, TimeUnit.SECONDS));
    }
}
