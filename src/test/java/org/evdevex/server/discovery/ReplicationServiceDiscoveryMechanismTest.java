package org.evdevex.server.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.util.HostPort;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
 * The replication mechanism of a server asks a replication server (here a directory in memory that
 * holds its cn=topology entries, over LDAPS) for the servers of the topology, then reads their
 * configuration: the server itself, which holds a replication domain of dc=example,dc=com.
 */
class ReplicationServiceDiscoveryMechanismTest
{
  @TempDir
  static Path tmp;
  private static InMemoryDirectoryServer replicationServer;
  private static int ldapPort;

  @BeforeAll
  static void startServers() throws Exception
  {
    int replicationServerPort = ServerInstance.freePort();
    ldapPort = ServerInstance.freePort();
    Path config = ServerInstance.make(tmp, "\ndn: cn=dc=example\\,dc=com,cn=domains,cn=Multimaster Synchronization,"
        + "cn=Synchronization Providers,cn=config\nobjectClass: top\nobjectClass: ds-cfg-replication-domain\n"
        + "cn: dc=example,dc=com\nds-cfg-base-dn: dc=example,dc=com\nds-cfg-enabled: true\n\n"
        + "dn: cn=Service Discovery Mechanisms,cn=config\nobjectClass: top\nobjectClass: ds-cfg-branch\n"
        + "cn: Service Discovery Mechanisms\n\n"
        + "dn: cn=Replication,cn=Service Discovery Mechanisms,cn=config\nobjectClass: top\n"
        + "objectClass: ds-cfg-service-discovery-mechanism\n"
        + "objectClass: ds-cfg-replication-service-discovery-mechanism\ncn: Replication\n"
        + "ds-cfg-java-class: org.evdevex.server.discovery.ReplicationServiceDiscoveryMechanism\n"
        + "ds-cfg-bootstrap-replication-server: 127.0.0.1:" + replicationServerPort + "\n"
        + "ds-cfg-bind-dn: uid=admin\nds-cfg-bind-password: password\n"
        + "ds-cfg-trust-manager-provider: cn=PKCS12,cn=Trust Manager Providers,cn=config\n"
        + "ds-cfg-discovery-interval: 60\n", "--ldapPort", String.valueOf(ldapPort));

    Path instance = config.getParent().getParent();
    InMemoryDirectoryServerConfig rsConfig = new InMemoryDirectoryServerConfig("cn=monitor");
    rsConfig.setSchema(null);
    rsConfig.addAdditionalBindCredentials("uid=admin", "password");
    rsConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("admin", InetAddress.getLoopbackAddress(),
        replicationServerPort, new SSLUtil(new KeyStoreKeyManager(instance.resolve("config/keystore").toFile(),
            Files.readString(instance.resolve("config/deployment-keystore.pin")).strip().toCharArray(), "PKCS12", null),
            null).createSSLServerSocketFactory(), null));
    replicationServer = new InMemoryDirectoryServer(rsConfig);
    replicationServer.add("dn: cn=monitor", "objectClass: top", "objectClass: extensibleObject", "cn: monitor");
    replicationServer.add("dn: cn=topology,cn=monitor", "objectClass: top", "objectClass: extensibleObject",
        "cn: topology");
    replicationServer.add("dn: cn=servers,cn=topology,cn=monitor", "objectClass: top",
        "objectClass: extensibleObject", "cn: servers");
    replicationServer.add("dn: ds-mon-server-id=1,cn=servers,cn=topology,cn=monitor", "objectClass: top",
        "objectClass: extensibleObject", "ds-mon-server-id: 1", "ds-mon-ldap-hostport: 127.0.0.1:" + ldapPort);
    replicationServer.startListening();

    DirectoryServer.getInstance().startServer(new DirectoryServer.InitializationBuilder(config));
  }

  @AfterAll
  static void stopServers()
  {
    DirectoryServer.getInstance().stopServer();
    replicationServer.shutDown(true);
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
    assertTrue(found.await(30, TimeUnit.SECONDS));

    Partition partition = mechanism.getPartition(Set.of(Dn.valueOf("dc=example,dc=com")));
    assertEquals(1, partition.getPrimaryServers().size(), partition::toString);
    assertEquals(new HostPort("127.0.0.1", ldapPort), partition.getPrimaryServers().iterator().next().getLdapEndpointToUse());
    assertEquals(List.of(), List.copyOf(partition.getSecondaryServers()));
    assertTrue(mechanism.getPartition(Set.of(Dn.valueOf("dc=other"))).getPrimaryServers().isEmpty());
  }
}
