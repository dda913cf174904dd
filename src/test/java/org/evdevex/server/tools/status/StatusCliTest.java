/*
 * Runs the status tool in process against a fresh instance copied from the template, with an
 * enabled LDAP handler on port 1389 appended to its configuration. Each test calls status, which
 * runs StatusCli.mainStatus and captures its output and error text into fields that the assertions
 * then read. The install.root property selects the instance; it is set before each test and
 * cleared after it, so one test's instance cannot leak into the next. The tests cover the offline
 * table, the offline JSON form, what offline mode leaves out, option conflicts and an instance
 * that is not set up.
 */
package org.evdevex.server.tools.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.evdevex.server.tools.TemplateInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** status, run through StatusCli.mainStatus on an instance made from template/ (the install path). */
class StatusCliTest
{
  @TempDir
  Path instance;
  private String out;
  private String err;

  @BeforeEach
  void makeInstance() throws IOException
  {
    TemplateInstance.copyTo(instance);
    // The leading newline puts a blank line before the new entry, which LDIF needs to tell it
    // apart from the last entry already in the file.
    Files.writeString(instance.resolve("config/config.ldif"), "\n"
        + "dn: cn=LDAP,cn=Connection Handlers,cn=config\n"
        + "objectClass: ds-cfg-connection-handler\nobjectClass: ds-cfg-ldap-connection-handler\n"
        + "cn: LDAP\nds-cfg-enabled: true\nds-cfg-listen-port: 1389\nds-cfg-use-ssl: false\n",
        StandardOpenOption.APPEND);
    System.setProperty("install.root", instance.toString());
  }

  @AfterEach
  void forgetInstance()
  {
    System.clearProperty("install.root");
  }

  private int status(String... args)
  {
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    // Autoflushing streams make sure all the printed text has reached the byte buffers before they
    // are read back below.
    int rc = StatusCli.mainStatus(args, new PrintStream(outBytes, true), new PrintStream(errBytes, true));
    out = outBytes.toString();
    err = errBytes.toString();
    return rc;
  }

  @Test
  void offlineTablesShowTheConfiguredServer()
  {
    assertEquals(0, status("--offline"), err);
    // (?s) lets .* span lines. The \n on each side makes the pattern match one whole row, and " +"
    // allows for the padding that lines up the columns.
    assertTrue(out.matches("(?s).*\\nAdministration port +: 4444\\n.*"), out);
    assertTrue(out.matches("(?s).*\\nServer ID +: 1\\n.*"), out);
    assertTrue(out.contains("LDAP : 1389"), out);
    // The base DN row names its backend and backend type; userRoot is expected to come from the
    // template's configuration.
    assertTrue(out.matches("(?s).*\\ndc=example,dc=com +: userRoot : DB\\n.*"), out);
    assertTrue(out.contains("Stopped"), out);
  }

  @Test
  void offlineScriptFriendlyIsJson() throws IOException
  {
    assertEquals(0, status("--offline", "--script-friendly"), err);
    // readTree throws if the output is not JSON, so this line also checks that script-friendly
    // mode prints nothing else on standard output.
    JsonNode json = new ObjectMapper().readTree(out);
    assertEquals(4444, json.get("adminConnectorPort").asInt());
    assertFalse(json.get("isRunning").asBoolean());
    assertEquals("LDAP", json.get("connectionHandlers").get(0).get("type").asText());
    assertEquals(1389, json.get("connectionHandlers").get(0).get("port").asInt());
    JsonNode backend = json.get("backends").get(0);
    assertEquals("userRoot", backend.get("name").asText());
    assertEquals("dc=example,dc=com", backend.get("baseDNs").get(0).get("dn").asText());
  }

  @Test
  void offlineLeavesOutDisabledHandlersAndBackendsAndPrivateBackends() throws IOException
  {
    // Appends three entries that must not appear: an LDAPS handler that is disabled, a backend
    // that is disabled, and an enabled task backend with base DN cn=tasks.
    Files.writeString(instance.resolve("config/config.ldif"), "\n"
        + "dn: cn=LDAPS,cn=Connection Handlers,cn=config\n"
        + "objectClass: ds-cfg-connection-handler\nobjectClass: ds-cfg-ldap-connection-handler\n"
        + "cn: LDAPS\nds-cfg-enabled: false\nds-cfg-listen-port: 1636\nds-cfg-use-ssl: true\n\n"
        + "dn: ds-cfg-backend-id=oldRoot,cn=Backends,cn=config\n"
        + "objectClass: ds-cfg-backend\nobjectClass: ds-cfg-je-backend\nds-cfg-backend-id: oldRoot\n"
        + "ds-cfg-enabled: false\nds-cfg-base-dn: dc=old\n\n"
        + "dn: ds-cfg-backend-id=tasks,cn=Backends,cn=config\n"
        + "objectClass: ds-cfg-backend\nobjectClass: ds-cfg-task-backend\nds-cfg-backend-id: tasks\n"
        + "ds-cfg-enabled: true\nds-cfg-base-dn: cn=tasks\n",
        StandardOpenOption.APPEND);
    assertEquals(0, status("--offline", "-s"), err);
    // Each check looks for a distinctive string anywhere in the output, so it holds whatever
    // layout the output uses.
    assertFalse(out.contains("1636"), out);
    assertFalse(out.contains("oldRoot"), out);
    assertFalse(out.contains("cn=tasks"), out);
  }

  @Test
  void aServerMustBeNamedOneWayOnly()
  {
    // With no server named at all, the tool is expected to return 2 and to mention --offline in
    // its error.
    assertEquals(2, status());
    assertTrue(err.contains("--offline option"), err);
    // --offline and --hostname together are rejected with return code 18 and a message naming both
    // options.
    assertEquals(18, status("--offline", "--hostname", "localhost"));
    assertTrue(err.contains("--hostname and --offline cannot be used together"), err);
  }

  @Test
  void offlineRefusesAnInstanceThatIsNotSetUp() throws IOException
  {
    // Points install.root at a new empty directory, which has no configuration. The tool must then
    // fail with code 1 and write something to the error stream.
    System.setProperty("install.root", Files.createDirectory(instance.resolve("empty")).toString());
    assertEquals(1, status("--offline"));
    assertFalse(err.isEmpty());
  }
}
