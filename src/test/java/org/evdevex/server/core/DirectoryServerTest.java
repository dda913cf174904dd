/*
 * Makes one server instance under a temporary directory, appends a user entry to its userRoot LDIF
 * and starts that server in this JVM once for every test; the admin and LDAP ports are kept in
 * static fields. Tests connect anonymously, as uid=admin or as a user, and run the status,
 * dsbackup and supportextract tools in-process against the running server. They check exit codes,
 * LDAP result codes, the status JSON, backup task entries and the logs in a support archive. All
 * tests share one server, so the entry one test adds it also deletes, keeping the entry count the
 * status test expects.
 */
package org.evdevex.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.cli.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ModificationType;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.util.Options;
import org.evdevex.server.extensions.PBKDF2HmacSHA256PasswordStorageScheme;
import org.evdevex.server.tools.dsbackup.DsBackup;
import org.evdevex.server.tools.status.StatusCli;
import org.evdevex.server.tools.supportextract.SupportExtract;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in server started in-process on free loopback ports, for an instance that setup made
 * from template/, and the tools run against it.
 */
class DirectoryServerTest
{
  @TempDir
  static Path tmp;
  /**
   * Root of the instance; its config path serves the offline backup tools and it is passed as
   * install.root to supportextract.
   */
  private static Path instance;
  private static int adminPort;
  private static int ldapPort;

  @BeforeAll
  static void startServer() throws Exception
  {
    instance = ServerInstance.setUp(tmp);
    // Appending before the start lets the backend load user.0 with the others; the leading line
    // break separates it from the last entry, and its userPassword is written as clear text.
    Files.writeString(instance.resolve("db/userRoot/userRoot.ldif"), "\ndn: uid=user.0,dc=example,dc=com\n"
        + "objectClass: person\nuid: user.0\ncn: User\nsn: Zero\nuserPassword: secret\n",
        StandardOpenOption.APPEND);

    DirectoryServer.getInstance().startServer(
        new DirectoryServer.InitializationBuilder(instance.resolve("config/config.ldif")));
    // Index 0 of the listen ports is the admin port and index 1 the LDAP port; connect turns on
    // TLS by comparing with adminPort.
    adminPort = DirectoryServer.getInstance().getListenPorts().get(0);
    ldapPort = DirectoryServer.getInstance().getListenPorts().get(1);
  }

  @AfterAll
  static void stopServer()
  {
    DirectoryServer.getInstance().stopServer();
  }

  private static Connection connect(int port, String bindDn, String password) throws Exception
  {
    Options options = Options.defaultOptions();
    if (port == adminPort)
    {
      // The admin port needs TLS; trusting all certificates keeps the handshake independent of the
      // instance's certificate.
      options.set(LdapClients.SSL_OPTIONS, SslOptions.newSslOptions(null, TrustManagers.trustAll()));
    }
    if (bindDn != null)
    {
      // With pre-authentication the bind runs during getConnection, so wrong credentials throw
      // from connect.
      options.set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, true)
          .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST, Requests.newSimpleBindRequest(bindDn, password));
    }
    return new LdapConnectionFactory("localhost", port, options).getConnection();
  }

  @Test
  void statusOnlineShowsTheServerFromItsMonitors()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // mainStatus returns the exit code; --script-friendly makes out a JSON document, and err
    // serves as the failure message.
    assertEquals(0, StatusCli.mainStatus(new String[] { "--hostname", "localhost", "--port", String.valueOf(adminPort),
        "--bindDn", "uid=admin", "--bindPassword", "password", "--trustAll", "--script-friendly" },
        new PrintStream(out, true), new PrintStream(err, true)), err.toString());
    String json = out.toString();
    assertTrue(json.contains("\"isRunning\" : true"), json);
    assertTrue(json.contains("\"port\" : " + ldapPort), json);
    // The match depends on the exact line break and six-space indent of the pretty-printed JSON.
    assertTrue(json.contains("\"dn\" : \"dc=example,dc=com\",\n      \"entryCount\" : 2"), json);
    assertTrue(json.contains("\"jvmCpus\" : " + Runtime.getRuntime().availableProcessors()), json);
  }

  @Test
  void bindWithAWrongPasswordIsRefused()
  {
    // A wrong password for uid=admin and a bind as a DN that does not exist give the same
    // INVALID_CREDENTIALS.
    LdapException e = assertThrows(LdapException.class, () -> connect(ldapPort, "uid=admin", "wrong"));
    assertEquals(ResultCode.INVALID_CREDENTIALS, e.getResultCode());
    e = assertThrows(LdapException.class, () -> connect(ldapPort, "uid=nobody,dc=example,dc=com", "password"));
    assertEquals(ResultCode.INVALID_CREDENTIALS, e.getResultCode());
  }

  @Test
  void globalPoliciesFilterWhatAnonymousClientsReadAndRefuseTheirWrites() throws Exception
  {
    try (Connection anonymous = connect(ldapPort, null, null))
    {
      // Anonymous reads return cn but leave out userPassword.
      Entry user = anonymous.readEntry("uid=user.0,dc=example,dc=com");
      assertEquals("User", user.parseAttribute("cn").asString());
      assertNull(user.getAttribute("userPassword"));
      LdapException e = assertThrows(LdapException.class,
          () -> anonymous.add(Requests.newAddRequest(Dn.valueOf("ou=x,dc=example,dc=com"))
              .addAttribute("objectClass", "organizationalUnit").addAttribute("ou", "x")));
      assertEquals(ResultCode.INSUFFICIENT_ACCESS_RIGHTS, e.getResultCode());
      e = assertThrows(LdapException.class, () -> anonymous.readEntry("cn=jvm,cn=monitor"));
      assertEquals(ResultCode.INSUFFICIENT_ACCESS_RIGHTS, e.getResultCode());
      // Filtering on userPassword is refused outright rather than returning no entries.
      e = assertThrows(LdapException.class, () -> anonymous.search(Requests.newSearchRequest(
          Dn.valueOf("dc=example,dc=com"), SearchScope.WHOLE_SUBTREE, Filter.valueOf("(userPassword=secret)"))));
      assertEquals(ResultCode.INSUFFICIENT_ACCESS_RIGHTS, e.getResultCode());
      // A suffix the server does not hold gives NO_SUCH_OBJECT rather than an access error.
      e = assertThrows(LdapException.class, () -> anonymous.readEntry("dc=example,dc=org"));
      assertEquals(ResultCode.NO_SUCH_OBJECT, e.getResultCode());
    }
    try (Connection admin = connect(ldapPort, "uid=admin", "password"))
    {
      // The admin reads the value exactly as it was written into the LDIF.
      assertEquals("secret", admin.readEntry("uid=user.0,dc=example,dc=com").parseAttribute("userPassword").asString());
    }
  }

  @Test
  void aUserAddedAsRootWithAClearPasswordBindsWithIt() throws Exception
  {
    Dn user = Dn.valueOf("uid=user.1,dc=example,dc=com");
    try (Connection admin = connect(ldapPort, "uid=admin", "password"))
    {
      // The user binds first with the clear password it was added with, then with a clear
      // replacement, then with a clear password whose PBKDF2 encoding the admin stored directly;
      // the entry is deleted at the end.
      admin.add(Requests.newAddRequest(user).addAttribute("objectClass", "person").addAttribute("uid", "user.1")
          .addAttribute("cn", "User").addAttribute("sn", "One").addAttribute("userPassword", "secret123"));
      connect(ldapPort, user.toString(), "secret123").close();
      admin.modify(Requests.newModifyRequest(user).addModification(ModificationType.REPLACE, "userPassword", "secret456"));
      connect(ldapPort, user.toString(), "secret456").close();
      admin.modify(Requests.newModifyRequest(user).addModification(ModificationType.REPLACE, "userPassword",
          PBKDF2HmacSHA256PasswordStorageScheme.encodeOffline("secret789".getBytes())));
      connect(ldapPort, user.toString(), "secret789").close();
      admin.delete(Requests.newDeleteRequest(user));
    }
  }

  @Test
  void dsbackupRestoreOfflineIsRefusedWhileTheServerRuns() throws Exception
  {
    // A directory of its own, kept apart from the online backup test's.
    Path backups = Files.createDirectories(tmp.resolve("offline-backups"));
    String config = instance.resolve("config/config.ldif").toString();
    // The DsBackup constructor is not public, hence setAccessible; each run gets a new instance,
    // here with one stream for output and errors.
    Constructor<DsBackup> constructor =
        DsBackup.class.getDeclaredConstructor(PrintStream.class, PrintStream.class);
    constructor.setAccessible(true);
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream errStream = new PrintStream(err, true);
    // An offline create succeeds while the server runs; the offline restore that follows fails
    // because the backend cannot be locked, and err must say so.
    assertEquals(0, Utils.runTool(constructor.newInstance(errStream, errStream), "create", "--offline", "-d",
        backups.toString(), "-n", "userRoot", "--configFile", config).get(), err.toString());
    assertNotEquals(0, Utils.runTool(constructor.newInstance(errStream, errStream), "restore", "--offline", "-d",
        backups.toString(), "-n", "userRoot", "--configFile", config).get());
    assertTrue(err.toString().contains("Backend userRoot could not be locked for the restore"), err.toString());
  }

  @Test
  void dsbackupCreateOnlineRunsABackupTaskInTheServer() throws Exception
  {
    Path backups = Files.createDirectories(tmp.resolve("backups"));
    Constructor<DsBackup> constructor =
        DsBackup.class.getDeclaredConstructor(PrintStream.class, PrintStream.class);
    constructor.setAccessible(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    assertEquals(0, Utils.runTool(constructor.newInstance(new PrintStream(out, true), new PrintStream(err, true)),
        "create", "-d", backups.toString(), "-n", "userRoot", "--hostname", "localhost",
        "--port", String.valueOf(adminPort), "--bindDn", "uid=admin", "--bindPassword", "password", "--trustAll")
        .get(), err.toString());
    // Keeps only the digits of "Task N scheduled"; if the output lacks that text, replaceAll
    // leaves it whole and the task read below fails.
    String taskId = out.toString().replaceAll("(?s).*Task (\\d+) scheduled.*", "$1").strip();
    try (Connection admin = connect(adminPort, "uid=admin", "password"))
    {
      String state = null;
      // Polls up to 100 times, sleeping 100 ms before each read, until the task entry's state is
      // completed_successfully.
      for (int i = 0; i < 100 && !"completed_successfully".equals(state); i++)
      {
        Thread.sleep(100);
        state = admin.readEntry("ds-task-id=" + taskId + ",cn=Scheduled Tasks,cn=tasks")
            .parseAttribute("ds-task-state").asString();
      }
      assertEquals("completed_successfully", state);
    }
    try (Stream<Path> files = Files.list(backups))
    {
      // The finished task must leave a file named like userRoot_123.idx.
      assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("userRoot_\\d+\\.idx")));
    }
  }

  @Test
  void statusShowsTheInstanceDiskAndSupportextractCollectsTheLogsOfTheRequests() throws Exception
  {
    // One read that succeeds and one for a missing entry put a result=0 and a result=32 search
    // into the access log.
    try (Connection anonymous = connect(ldapPort, null, null))
    {
      anonymous.readEntry("uid=user.0,dc=example,dc=com");
      assertThrows(LdapException.class, () -> anonymous.readEntry("cn=missing,dc=example,dc=com"));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    assertEquals(0, StatusCli.mainStatus(new String[] { "--hostname", "localhost", "--port", String.valueOf(adminPort),
        "--bindDn", "uid=admin", "--bindPassword", "password", "--trustAll", "--script-friendly" },
        new PrintStream(out, true), new PrintStream(err, true)), err.toString());
    // The first disk listed must be the one that holds the instance and must have free space.
    JsonNode disk = new ObjectMapper().readTree(out.toString()).get("disks").get(0);
    assertTrue(instance.toAbsolutePath().startsWith(disk.get("root").asText()), out::toString);
    assertTrue(disk.get("freeSpaceRemainingBytes").asLong() > 0, out::toString);

    Path output = tmp.resolve("support");
    Constructor<SupportExtract> constructor =
        SupportExtract.class.getDeclaredConstructor(PrintStream.class, PrintStream.class);
    constructor.setAccessible(true);
    // supportextract locates the instance through install.root; clearing it in finally keeps it
    // from leaking into other tests.
    System.setProperty("install.root", instance.toString());
    try
    {
      assertEquals(0, Utils.runTool(constructor.newInstance(new PrintStream(out, true), new PrintStream(err, true)),
          "-d", output.toString(), "--noServerInteraction").get(), err.toString());
    }
    finally
    {
      System.clearProperty("install.root");
    }
    String accessLog = null;
    String errorLog = null;
    // Takes the first file in the output directory as the zip archive; both streams are closed on
    // leaving.
    try (Stream<Path> archives = Files.list(output);
        ZipInputStream zip = new ZipInputStream(Files.newInputStream(archives.findFirst().orElseThrow())))
    {
      // readAllBytes reads only the current zip entry, so each log gets its own text.
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
      {
        if (entry.getName().equals("logs/access"))
        {
          accessLog = new String(zip.readAllBytes());
        }
        else if (entry.getName().equals("logs/errors"))
        {
          errorLog = new String(zip.readAllBytes());
        }
      }
    }
    // The successful search for user.0 must come before the search for cn=missing with result 32,
    // which is noSuchObject; (?s) lets . match line breaks.
    assertTrue(accessLog.matches("(?s).* conn=\\d+ op=\\d+ SEARCH dn=\"uid=user.0,dc=example,dc=com\" result=0\n.*"
        + " SEARCH dn=\"cn=missing,dc=example,dc=com\" result=32\n.*"), accessLog);
    assertTrue(errorLog.contains(" INFO CORE The server has started"), errorLog);
  }
}
