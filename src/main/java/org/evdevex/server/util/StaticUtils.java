package org.evdevex.server.util;

import com.braledex.opendj.cli.ClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Ava;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.Rdn;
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

  /**
   * Returns the structural object class of an entry named by the RDN: the one of the standard schema
   * that the RDN attribute alone names ("domain" for "dc=example"), else extensibleObject.
   */
  public static String getObjectClassName(Rdn rdn)
  {
    return Schema.getCoreSchema().getStructuralObjectClassNamedBy(rdn.getFirstAva().getAttributeName())
        .orElse("extensibleObject");
  }

  /**
   * Extracts a zip archive into a directory.
   *
   * @param zipFile the archive
   * @param targetDirectory where its files go
   * @param skippedEntries the names of the archive entries not to extract
   * @param preservedFiles the names of the entries whose file, if it already exists, is kept as it is
   * @throws IOException if the archive cannot be read or a file cannot be written
   */
  public static void extractZipArchive(File zipFile, File targetDirectory, List<?> skippedEntries,
      List<?> preservedFiles) throws IOException
  {
    final Path target = targetDirectory.toPath().toAbsolutePath().normalize();
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile)))
    {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
      {
        final Path file = target.resolve(entry.getName()).normalize();
        if (!file.startsWith(target))
        {
          throw new IOException("The archive entry " + entry.getName() + " lies outside " + target);
        }
        if (skippedEntries.contains(entry.getName())
            || (preservedFiles.contains(entry.getName()) && Files.exists(file)))
        {
          continue;
        }
        if (entry.isDirectory())
        {
          Files.createDirectories(file);
        }
        else
        {
          Files.createDirectories(file.getParent());
          Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
