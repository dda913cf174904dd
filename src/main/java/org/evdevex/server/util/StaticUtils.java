package org.evdevex.server.util;

import com.braledex.opendj.cli.ClientException;

import java.io.IOException;
import java.nio.file.Files;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Ava;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.schema.Schema;
import org.evdevex.server.types.DirectoryEnvironmentConfig;

/** Helpers of the server and its tools. */
public final class StaticUtils
{
  private StaticUtils()
  {
  }

  /**
   * Checks that the instance's data is of the version of these binaries. No instance records the
   * version of its data yet, so there is nothing to compare.
   *
   * @throws ClientException if the versions differ
   */
  public static void checkVersionMismatch() throws ClientException
  {
  }

  /** Returns the message of an exception: its message object when it has one, else its type and text. */
  public static LocalizableMessage getExceptionMessage(Throwable t)
  {
    return com.braledex.opendj.util.StaticUtils.getExceptionMessage(t);
  }

  /**
   * Tells whether the server of the environment runs: whether the process whose id its instance's
   * logs/server.pid holds is alive.
   */
  public static boolean isServerRunning(DirectoryEnvironmentConfig environment)
  {
    try
    {
      final long pid = Long.parseLong(
          Files.readString(environment.getInstanceRoot().resolve("logs").resolve("server.pid")).strip());
      return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }
    catch (IOException | NumberFormatException e)
    {
      return false;
    }
  }

  /** Sleeps for the given number of milliseconds, or less when the thread is interrupted. */
  public static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns the entry of a base DN such as dc=example,dc=com: its RDN value, with the object classes
   * top and the structural class of the schema that the RDN attribute alone names (domain for dc),
   * or extensibleObject when there is none.
   */
  public static Entry createEntry(Dn dn, Schema schema)
  {
    final Ava ava = dn.rdn().getFirstAva();
    final String objectClass =
        schema.getStructuralObjectClassNamedBy(ava.getAttributeName()).orElse("extensibleObject");
    return new LinkedHashMapEntry(dn)
        .addAttribute("objectClass", "top", objectClass)
        .addAttribute(ava.getAttributeName(), ava.getAttributeValue());
  }

  /** Returns the exception and its causes on one line: "Type: message / Cause: message ...". */
  public static String stackTraceToSingleLineString(Throwable t)
  {
    final StringBuilder buffer = new StringBuilder();
    for (Throwable cause = t; cause != null; cause = cause.getCause())
    {
      buffer.append(buffer.length() > 0 ? " / " : "").append(cause.getClass().getSimpleName())
          .append(": ").append(cause.getMessage());
    }
    return buffer.toString();
  }
}
