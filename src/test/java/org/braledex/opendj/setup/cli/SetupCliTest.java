/*
 * Runs setup end to end through SetupCli.main with its output and error captured, and checks the
 * files it writes under the instance path. Before each test a fresh install path is built in a
 * temporary folder from the TemplateInstance template and the extension archive, and the
 * install.root system property points at it; the property is cleared after the test. Most tests
 * start from setupNonInteractive's fixed options and check the return code, config.ldif, the
 * keystore or the user LDIF files. One test feeds answers to the prompts through System.in.
 */
package org.braledex.opendj.setup.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.cli.ReturnCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.evdevex.server.extensions.PBKDF2HmacSHA256PasswordStorageScheme;
import org.evdevex.server.tools.TemplateInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** setup, run through SetupCli.main, from an install path made of template/ and extensions/ in a temporary folder. */
class SetupCliTest
{
  /**
   * Twenty characters, given both as the --deploymentId option and as a typed answer in the
   * interactive test.
   */
  private static final String DEPLOYMENT_ID = "abcdefghij0123456789";

  @TempDir
  Path tmp;
  private Path install;
  private Path instance;
  /**
   * Passed as --deploymentIdPassword; the interactive test types the same value.
   */
  private String deploymentIdPassword = "password";
  /**
   * out and err hold the text of the last setup call, so tests read them only after calling setup.
   */
  private String out;
  private String err;

  @BeforeEach
  void makeInstallPath() throws IOException
  {
    install = tmp.resolve("install");
    // Setup builds the instance from this template copy.
    TemplateInstance.copyTo(install.resolve("template"));
    Files.createDirectories(install.resolve("extensions"));
    // The archive is copied from a path relative to the working directory, so the tests must run
    // from the folder that holds extensions/.
    Files.copy(Path.of("extensions/backup-cloud-extension.zip"), install.resolve("extensions/backup-cloud-extension.zip"));
    instance = tmp.resolve("instance");
    // The property is process-wide, which is why forgetInstallPath clears it after every test.
    System.setProperty("install.root", install.toString());
  }

  @AfterEach
  void forgetInstallPath()
  {
    System.clearProperty("install.root");
  }

  private ReturnCode setup(String... args)
  {
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    // Both streams flush on each println, so everything printed is in the buffers when main
    // returns. toString decodes them with the platform charset.
    ReturnCode rc = SetupCli.main(args, new PrintStream(outBytes, true), new PrintStream(errBytes, true));
    out = outBytes.toString();
    err = errBytes.toString();
    return rc;
  }

  /**
   * Gives every option that setup needs to run without prompts, including --skipPortCheck next to
   * the fixed ports 14444 and 11389. Options from a test are appended after these.
   */
  private ReturnCode setupNonInteractive(String... more)
  {
    List<String> args = new ArrayList<>(List.of("--instancePath", instance.toString(),
        "--hostname", "localhost", "--adminConnectorPort", "14444", "--ldapPort", "11389",
        "--rootUserPassword", "secret12", "--deploymentId", DEPLOYMENT_ID, "--deploymentIdPassword", deploymentIdPassword,
        "--monitorUserPassword", "monitor12", "--skipPortCheck"));
    Collections.addAll(args, more);
    return setup(args.toArray(new String[0]));
  }

  private String config() throws IOException
  {
    return Files.readString(instance.resolve("config/config.ldif"));
  }

  private static String storedPassword(Path ldif) throws IOException
  {
    // Takes the first userPassword value up to whitespace: the encoded form that passwordMatches
    // checks a clear password against.
    Matcher matcher = Pattern.compile("userPassword: (\\S+)").matcher(Files.readString(ldif));
    assertTrue(matcher.find(), ldif.toString());
    return matcher.group(1);
  }

  @Test
  void nonInteractiveSetupWritesTheInstance() throws Exception
  {
    // The captured error text is the assertion message, so a failed setup shows why it failed.
    assertEquals(ReturnCode.SUCCESS, setupNonInteractive(), err);
    String config = config();
    assertTrue(config.contains("dn: cn=LDAP,cn=Connection Handlers,cn=config"), config);
    assertTrue(config.contains("ds-cfg-listen-port: 11389"), config);
    assertTrue(config.contains("ds-cfg-allow-start-tls: false"), config);
    assertTrue(config.contains("ds-cfg-listen-port: 14444"), config);
    // The key store PIN is a reference to a file of the instance; keyStore() reads that same file
    // to open config/keystore.
    assertTrue(config.contains("ds-cfg-key-store-pin: &{file:config/deployment-keystore.pin}"), config);
    assertTrue(config.contains("ds-cfg-master-key-alias: master-key"), config);
    assertTrue(config.contains("dn: ds-cfg-backend-id=monitorUser,cn=Backends,cn=config"), config);
    assertTrue(config.contains("ds-cfg-base-dn: uid=admin"), config);
    assertEquals(instance.toString(), Files.readString(install.resolve("instance.loc")).strip());

    // The aliases are sorted before comparing, because aliases() gives no order; exactly these
    // three must be present.
    assertEquals(List.of("ca-cert", "master-key", "ssl-key-pair"),
        Collections.list(keyStore().aliases()).stream().sorted().toList());

    Path rootUser = instance.resolve("db/rootUser/rootUser.ldif");
    assertTrue(Files.readString(rootUser).startsWith("dn: uid=admin"), Files.readString(rootUser));
    // Checks a match and a near miss, so a check that accepts any password fails the test.
    assertTrue(PBKDF2HmacSHA256PasswordStorageScheme.passwordMatches("secret12".getBytes(), storedPassword(rootUser)));
    assertFalse(PBKDF2HmacSHA256PasswordStorageScheme.passwordMatches("secret13".getBytes(), storedPassword(rootUser)));
    assertTrue(PBKDF2HmacSHA256PasswordStorageScheme.passwordMatches("monitor12".getBytes(),
        storedPassword(instance.resolve("db/monitorUser/monitorUser.ldif"))));
  }

  private KeyStore keyStore() throws Exception
  {
    // Opened as PKCS12 with the PIN from deployment-keystore.pin, stripped of its trailing
    // newline.
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(instance.resolve("config/keystore")))
    {
      keyStore.load(in, Files.readString(instance.resolve("config/deployment-keystore.pin")).strip().toCharArray());
    }
    return keyStore;
  }

  @Test
  void theLicenseMustBeAccepted() throws IOException
  {
    Files.createDirectories(install.resolve("legal-notices"));
    Files.writeString(install.resolve("legal-notices/license.txt"), "The terms of use");
    // With a license file in the install path and no --acceptLicense, setup prints the license
    // text, returns its own code and writes no instance config. The same run with the flag
    // succeeds and leaves the license-accepted file.
    assertEquals(ReturnCode.ERROR_LICENSE_NOT_ACCEPTED, setupNonInteractive());
    assertTrue(out.contains("The terms of use"), out);
    assertFalse(Files.exists(instance.resolve("config")));
    assertEquals(ReturnCode.SUCCESS, setupNonInteractive("--acceptLicense"), err);
    assertTrue(Files.exists(instance.resolve("config/license-accepted")));
  }

  @Test
  void aMissingRequiredOptionIsAUsageError()
  {
    // With only --hostname given, the error names --adminConnectorPort as required and points to
    // --help, and no instance directory is made.
    assertEquals(ReturnCode.ERROR_USER_DATA, setup("--hostname", "localhost"));
    assertTrue(err.contains("--adminConnectorPort is required"), err);
    assertTrue(err.contains("--help"), err);
    assertFalse(Files.exists(instance));
  }

  @Test
  void theSameInstanceIsNotSetUpTwice() throws IOException
  {
    assertEquals(ReturnCode.SUCCESS, setupNonInteractive(), err);
    String config = config();
    // Removing instance.loc shows the second run is refused because of the instance itself, and
    // config.ldif must stay exactly as the first run wrote it.
    Files.delete(install.resolve("instance.loc"));
    assertEquals(ReturnCode.ERROR_SERVER_ALREADY_INSTALLED, setupNonInteractive());
    assertTrue(err.contains("already set up"), err);
    assertEquals(config, config());
  }

  @Test
  void aSetupWithTheProfileAddsItsBackendAndEntries() throws IOException
  {
    // --set passes the profile's baseDn parameter as profile/parameter:value. The profile adds its
    // backend and an LDIF whose first entry is that base DN, records its name and version, and
    // leaves no setup-profiles folder behind.
    assertEquals(ReturnCode.SUCCESS,
        setupNonInteractive("--profile", "example-data", "--set", "example-data/baseDn:dc=test,dc=org"), err);
    assertTrue(config().contains("dn: ds-cfg-backend-id=exampleData,cn=Backends,cn=config"), config());
    String entries = Files.readString(instance.resolve("db/exampleData/exampleData.ldif"));
    assertTrue(entries.startsWith("dn: dc=test,dc=org"), entries);
    assertTrue(entries.contains("dn: uid=bob,ou=People,dc=test,dc=org"), entries);
    assertEquals("example-data:1.0.0", Files.readString(instance.resolve("config/profile.versions")).strip());
    assertFalse(Files.exists(instance.resolve("setup-profiles")));
  }

  @Test
  void interactiveSetupAsksForEachValue() throws IOException
  {
    // An empty deployment ID is asked for again.
    String answers = String.join("\n", instance.toString(), "", "", DEPLOYMENT_ID, "password", "", "secret12",
        "secret12", "", "localhost", "14445", "", "", "", "", "11390", "no", "", "no", "", "no", "", "", "", "");
    // System.in is process-wide, so it is swapped for the answers only around the call and
    // restored in finally. The extra newline ends the last answer.
    InputStream stdin = System.in;
    System.setIn(new ByteArrayInputStream((answers + "\n").getBytes(StandardCharsets.UTF_8)));
    try
    {
      assertEquals(ReturnCode.SUCCESS, setup(), err);
    }
    finally
    {
      System.setIn(stdin);
    }
    // The output must include --ldapPort with the port that was typed, not the default.
    assertTrue(out.contains("--ldapPort 11390"), out);
    assertTrue(config().contains("ds-cfg-listen-port: 11390"), config());
    try (Stream<String> lines = Files.lines(instance.resolve("db/rootUser/rootUser.ldif")))
    {
      // The root user here is cn=Directory Manager, unlike uid=admin in the non-interactive runs.
      assertTrue(lines.anyMatch(line -> line.equals("dn: cn=Directory Manager")));
    }
  }
}
