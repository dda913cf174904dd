/*
 * Starts one server whose replication discovery mechanism names the server's own administration
 * port as its bootstrap replication server, then waits for the mechanism to report partitions and
 * checks what it found. startServer runs once before the test and stopServer once after it,
 * because the DirectoryServer instance is shared. The test registers a listener that counts a
 * latch down on the first partition change, and it reads the partitions only after that, so the
 * assertions see a finished discovery.
 */
package org.evdevex.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.util.HostPort;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.braledex.opendj.ldap.Dn;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerInstance;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replication mechanism of a server set up with a replication server asks that server, its
 * bootstrap replication server, for cn=topology over LDAPS, then reads the configuration of the
 * servers found there: the server itself, with its replicated domain.
 */
class ReplicationServiceDiscoveryMechanismTest
{
  @TempDir
  static Path tmp;
  private static int ldapPort;

  @BeforeAll
  static void startServer() throws Exception
  {
    // The admin port is picked before make so that the same number goes both into the bootstrap
    // replication server entry and into --adminConnectorPort, which points the mechanism at this
    // very server.
    int adminPort = ServerInstance.freePort();
    // Kept in a field because the test expects the discovered server's LDAP endpoint to be
    // localhost on this port.
    ldapPort = ServerInstance.freePort();
    // The branch entry comes before the mechanism entry beneath it. The bind DN and password match
    // the root user that setUp creates, and the replication port is another free port.
    Path config = ServerInstance.make(tmp, "\ndn: cn=Service Discovery Mechanisms,cn=config\nobjectClass: top\n"
        + "objectClass: ds-cfg-branch\ncn: Service Discovery Mechanisms\n\n"
        + "dn: cn=Replication,cn=Service Discovery Mechanisms,cn=config\nobjectClass: top\n"
        + "objectClass: ds-cfg-service-discovery-mechanism\n"
        + "objectClass: ds-cfg-replication-service-discovery-mechanism\ncn: Replication\n"
        + "ds-cfg-java-class: org.evdevex.server.discovery.ReplicationServiceDiscoveryMechanism\n"
        + "ds-cfg-bootstrap-replication-server: localhost:" + adminPort + "\n"
        + "ds-cfg-bind-dn: uid=admin\nds-cfg-bind-password: password\n"
        + "ds-cfg-trust-manager-provider: cn=PKCS12,cn=Trust Manager Providers,cn=config\n"
        + "ds-cfg-discovery-interval: 60\n", "--adminConnectorPort", String.valueOf(adminPort),
        "--ldapPort", String.valueOf(ldapPort), "--replicationPort", String.valueOf(ServerInstance.freePort()),
        "--profile", "example-data");
    DirectoryServer.getInstance().startServer(new DirectoryServer.InitializationBuilder(config));
  }

  @AfterAll
  static void stopServer()
  {
    DirectoryServer.getInstance().stopServer();
  }

  @Test
  void theServersOfTheTopologyAreFoundWithTheirDomains() throws Exception
  {
    ServiceDiscoveryMechanism<?> mechanism = DirectoryServer.getInstance().getServerContext()
        .getServiceDiscoveryMechanismConfigManager().getMechanism("Replication");
    CountDownLatch found = new CountDownLatch(1);
    mechanism.registerChangeListener(new ServiceDiscoveryChangeListener()
    {
      @Override
      public void partitionsChanged(ServiceDiscoveryMechanism<?> changedService)
      {
        found.countDown();
      }

      @Override
      public void connectionOptionsChanged(ServiceDiscoveryMechanism<?> changedService)
      {
      }
    });
    // Fails the test if no partition change arrives within 30 seconds.
    assertTrue(found.await(30, TimeUnit.SECONDS));

    // The one primary server of dc=example,dc=org must be this server, with no secondaries. A base
    // DN that no server replicates gives a partition with no primary servers.
    Partition partition = mechanism.getPartition(Set.of(Dn.valueOf("dc=example,dc=org")));
    assertEquals(1, partition.getPrimaryServers().size(), partition::toString);
    assertEquals(new HostPort("localhost", ldapPort), partition.getPrimaryServers().iterator().next().getLdapEndpointToUse());
    assertTrue(partition.getSecondaryServers().isEmpty());
    assertTrue(mechanism.getPartition(Set.of(Dn.valueOf("dc=other"))).getPrimaryServers().isEmpty());
  }
}
