package org.evdevex.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.opendj.setup.cli.SetupCli;
import org.evdevex.server.extensions.PBKDF2HmacSHA256PasswordStorageScheme;
import org.evdevex.server.tools.TemplateInstance;

/**
 * An instance that setup makes from template/ in a folder, for a server on free loopback ports:
 * root user uid=admin (password "password"), the user uid=user.0,dc=example,dc=com (password
 * "secret"), and the configuration entries given.
 */
public final class ServerInstance
{
  /** Below the system's ephemeral ports, so that no outgoing connection takes a port before its server. */
  private static final AtomicInteger NEXT_PORT = new AtomicInteger(20000 + ThreadLocalRandom.current().nextInt(10000));

  private ServerInstance()
  {
  }

  /** Returns a free port of the loopback interface, another one on each call. */
  public static int freePort()
  {
    int port = NEXT_PORT.getAndIncrement();
    while (!Utils.canUseAsPort(port))
    {
      port = NEXT_PORT.getAndIncrement();
    }
    return port;
  }

  /**
   * Runs setup for the instance folder/instance, its install path folder/install made from
   * template/, with the setup options given (free administration and LDAP ports when they name
   * none), and returns the instance.
   */
  public static Path setUp(Path folder, String... setupOptions) throws Exception
  {
    Path install = folder.resolve("install");
    TemplateInstance.copyTo(install.resolve("template"));
    Files.createDirectories(install.resolve("extensions"));
    Files.copy(Path.of("extensions/backup-cloud-extension.zip"), install.resolve("extensions/backup-cloud-extension.zip"));
    Path instance = folder.resolve("instance");
    List<String> args = new ArrayList<>(List.of("--instancePath", instance.toString(), "--hostname", "localhost",
        "--rootUserPassword", "password", "--deploymentId", "abcdefghij0123456789", "--deploymentIdPassword",
        "password", "--monitorUserPassword", "monitor12"));
    args.addAll(List.of(setupOptions));
    for (String port : List.of("--adminConnectorPort", "--ldapPort"))
    {
      if (!args.contains(port))
      {
        args.addAll(List.of(port, String.valueOf(freePort())));
      }
    }
    System.setProperty("install.root", install.toString());
    try
    {
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      Method setup = SetupCli.class.getDeclaredMethod("main", String[].class, PrintStream.class, PrintStream.class);
      setup.setAccessible(true);
      assertEquals(ReturnCode.SUCCESS, setup.invoke(null, args.toArray(new String[0]),
          new PrintStream(new ByteArrayOutputStream(), true), new PrintStream(err, true)), err.toString());
    }
    finally
    {
      System.clearProperty("install.root");
    }
    return instance;
  }

  /**
   * Sets up the instance in folder/instance as {@link #setUp} does, adds the user uid=user.0 and the
   * configuration entries given, and returns its configuration file.
   */
  public static Path make(Path folder, String configEntries, String... setupOptions) throws Exception
  {
    Path instance = setUp(folder, setupOptions);
    Files.writeString(instance.resolve("db/userRoot/userRoot.ldif"), "\ndn: uid=user.0,dc=example,dc=com\n"
        + "objectClass: person\nuid: user.0\ncn: User\nsn: Zero\nuserPassword: "
        + PBKDF2HmacSHA256PasswordStorageScheme.encodeOffline("secret".getBytes()) + "\n", StandardOpenOption.APPEND);
    Path config = instance.resolve("config/config.ldif");
    Files.writeString(config, configEntries, StandardOpenOption.APPEND);
    return config;
  }
}
