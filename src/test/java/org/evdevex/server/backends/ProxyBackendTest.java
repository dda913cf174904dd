/*
 * Starts two directory servers in child JVM processes, each from its own instance under tmp, then
 * starts in this JVM a proxy server whose configuration names both as primary servers through a
 * static discovery mechanism. Tests talk LDAP only to the proxy's port and retry their first
 * requests while the proxy may not yet know the remotes. Results are checked through LDAP result
 * codes and, for routing, through each remote's access log. The child processes are kept in a
 * static list so stopServers can end them after the in-process server stops.
 */
package org.evdevex.server.backends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ModificationType;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.util.Options;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerInstance;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server whose proxy backend finds two primary servers by static discovery: each runs in a
 * process of its own, from an instance of its own.
 */
class ProxyBackendTest
{
  /**
   * Static because the static setup and teardown use it; the proxy, remote and remote2 instances
   * and each remote's .out file live under it.
   */
  @TempDir
  static Path tmp;
  /**
   * Each child process is added as soon as it starts, before the wait for its pid file, so
   * stopServers ends it whether or not that wait succeeds.
   */
  private static final List<Process> remotes = new ArrayList<>();
  /**
   * The proxy's LDAP port, set by startServers and used by connect.
   */
  private static int ldapPort;

  /** Starts the server of a new instance tmp/name in a process of its own, and returns its LDAP port. */
  private static int startRemote(String name) throws Exception
  {
    // The port is chosen before the instance is made because it is written into the instance as
    // --ldapPort.
    int remoteLdapPort = ServerInstance.freePort();
    Path remoteConfig = ServerInstance.make(tmp.resolve(name), "", "--ldapPort", String.valueOf(remoteLdapPort));
    // The child runs DirectoryServer with the same java binary and class path as the tests; stdout
    // and stderr are merged into tmp/name.out.
    Process remote = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), DirectoryServer.class.getName(), "--configFile", remoteConfig.toString())
        .redirectErrorStream(true).redirectOutput(tmp.resolve(name + ".out").toFile()).start();
    remotes.add(remote);
    Path pid = tmp.resolve(name + "/instance/logs/server.pid");
    // Waits at most 300 × 100 ms, about 30 seconds, for the pid file, and stops early if the
    // process has exited.
    for (int i = 0; i < 300 && !Files.exists(pid) && remote.isAlive(); i++)
    {
      Thread.sleep(100);
    }
    // On failure the message is the child's own output, read from its .out file.
    assertTrue(Files.exists(pid), Files.readString(tmp.resolve(name + ".out")));
    return remoteLdapPort;
  }

  @BeforeAll
  static void startServers() throws Exception
  {
    String primaryServers = "ds-cfg-primary-server: 127.0.0.1:" + startRemote("remote") + "\n"
        + "ds-cfg-primary-server: 127.0.0.1:" + startRemote("remote2") + "\n";
    // The LDIF appended to the made configuration adds a branch, a static discovery mechanism
    // listing both remotes with a discovery interval of 60, the proxy backend entries from
    // proxy-backend.ldif and a global write policy.
    Path config = ServerInstance.make(tmp.resolve("proxy"), "\ndn: cn=Service Discovery Mechanisms,cn=config\n"
        + "objectClass: top\nobjectClass: ds-cfg-branch\ncn: Service Discovery Mechanisms\n\n"
        + "dn: cn=Static,cn=Service Discovery Mechanisms,cn=config\nobjectClass: top\n"
        + "objectClass: ds-cfg-service-discovery-mechanism\nobjectClass: ds-cfg-static-service-discovery-mechanism\n"
        + "cn: Static\nds-cfg-java-class: org.evdevex.server.discovery.StaticServiceDiscoveryMechanism\n"
        + primaryServers + "ds-cfg-discovery-interval: 60\n\n"
        + Files.readString(Path.of("src/test/resources/proxy-backend.ldif"))
        // The proxy lets users write their own entries: the second server decides.
        + "\ndn: cn=Self write,cn=Access Control Handler,cn=config\nobjectClass: top\n"
        + "objectClass: ds-cfg-global-access-control-policy\ncn: Self write\nds-cfg-permission: write\n"
        + "ds-cfg-request-target-dn-equal-to-user-dn: true\nds-cfg-allowed-attribute: *\n");
    // Turns the local userRoot backend off in the proxy's configuration; the replacement only
    // happens if the text matches exactly, line break included.
    Files.writeString(config, Files.readString(config).replace("ds-cfg-backend-id: userRoot\nds-cfg-enabled: true",
        "ds-cfg-backend-id: userRoot\nds-cfg-enabled: false"));
    DirectoryServer.getInstance().startServer(new DirectoryServer.InitializationBuilder(config));
    // Index 1 of the listen ports is the LDAP port.
    ldapPort = DirectoryServer.getInstance().getListenPorts().get(1);
  }

  @AfterAll
  static void stopServers() throws Exception
  {
    // The in-process server stops first; waitFor then makes sure each child has exited before tmp
    // is removed.
    DirectoryServer.getInstance().stopServer();
    for (Process remote : remotes)
    {
      remote.destroy();
      remote.waitFor();
    }
  }

  /**
   * A null bindDn gives an anonymous connection; otherwise the simple bind runs inside
   * getConnection, so bad credentials make connect itself throw.
   */
  private static Connection connect(String bindDn, String password) throws LdapException
  {
    Options options = Options.defaultOptions();
    if (bindDn != null)
    {
      options.set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, true)
          .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST, Requests.newSimpleBindRequest(bindDn, password));
    }
    return new LdapConnectionFactory("127.0.0.1", ldapPort, options).getConnection();
  }

  @Test
  void aSearchReturnsTheSecondServersEntriesAndABindIsCheckedThere() throws Exception
  {
    List<Entry> entries = new ArrayList<>();
    // Up to 100 attempts, 100 ms apart, ending as soon as the search has returned an entry.
    for (int i = 0; i < 100 && entries.isEmpty(); i++)
    {
      try (Connection connection = connect(null, null))
      {
        connection.search(Requests.newSearchRequest("dc=example,dc=com", SearchScope.WHOLE_SUBTREE, "(uid=user.0)"),
            entries);
      }
      catch (LdapException e)
      {
        // The proxy has not found the second server yet.
        Thread.sleep(100);
      }
    }
    // Exactly one entry matches uid=user.0, and its cn is User.
    assertEquals(1, entries.size());
    assertEquals("User", entries.get(0).parseAttribute("cn").asString());

    // The same DN binds with secret and is refused with a wrong password.
    connect("uid=user.0,dc=example,dc=com", "secret").close();
    LdapException e = assertThrows(LdapException.class, () -> connect("uid=user.0,dc=example,dc=com", "wrong"));
    assertEquals(ResultCode.INVALID_CREDENTIALS, e.getResultCode());
  }

  @Test
  void aWriteThroughTheProxyIsRefusedWhenTheClientMayNotMakeItDirectly() throws Exception
  {
    LdapException refused = null;
    // Retries only while connect fails; once modify has thrown, refused is set and the loop ends.
    for (int i = 0; i < 100 && refused == null; i++)
    {
      try (Connection user = connect("uid=user.0,dc=example,dc=com", "secret"))
      {
        // If modify succeeds, assertThrows fails the test at once: its assertion error is not an
        // LdapException, so the catch below does not retry it.
        refused = assertThrows(LdapException.class, () -> user.modify(Requests.newModifyRequest(
            Dn.valueOf("uid=user.0,dc=example,dc=com")).addModification(ModificationType.REPLACE, "sn", "One")));
      }
      catch (LdapException e)
      {
        // The proxy has not found the second server yet.
        Thread.sleep(100);
      }
    }
    // A write the user may not make directly must come back as INSUFFICIENT_ACCESS_RIGHTS.
    assertEquals(ResultCode.INSUFFICIENT_ACCESS_RIGHTS, refused.getResultCode());
  }

  @Test
  void requestsForDifferentEntriesReachBothPrimaryServers() throws Exception
  {
    // Waits until a base search of dc=example,dc=com succeeds through the proxy; if all 100
    // attempts fail, the loop ends without error and the log checks below fail.
    for (int i = 0; i < 100; i++)
    {
      try (Connection connection = connect(null, null))
      {
        connection.search(Requests.newSearchRequest("dc=example,dc=com", SearchScope.BASE_OBJECT, "(objectClass=*)"),
            new ArrayList<>());
        break;
      }
      catch (LdapException e)
      {
        // The proxy has not found the servers yet.
        Thread.sleep(100);
      }
    }
    // Twenty distinct DNs, uid=user.0 to uid=user.19, each on a new connection, give the proxy
    // different entries to spread over the remotes.
    for (int i = 0; i < 20; i++)
    {
      try (Connection connection = connect(null, null))
      {
        connection.search(Requests.newSearchRequest("uid=user." + i + ",dc=example,dc=com", SearchScope.BASE_OBJECT,
            "(objectClass=*)"), new ArrayList<>());
      }
      catch (LdapException e)
      {
        // Only uid=user.0 exists: the others are not found, on the server that they map to.
      }
    }
    // Each remote's access log must hold at least one SEARCH for a uid=user. DN.
    for (String name : List.of("remote", "remote2"))
    {
      String accessLog = Files.readString(tmp.resolve(name + "/instance/logs/access"));
      assertTrue(accessLog.contains("SEARCH dn=\"uid=user."), name + " received none of the requests: " + accessLog);
    }
  }
}
