/*
 * Runs the supportextract tool in process against a stopped instance copied from the template,
 * with three small log files added. The tool writes a zip archive into an output directory, and
 * archiveEntries reads back the entry names of that archive. supportExtract builds the tool
 * through its two-stream constructor, runs it with Utils.runTool and keeps the captured output and
 * error text in fields for the assertions. The tests cover a full archive, the --maxLogFiles
 * limit, a collection task that fails while the others still run, a missing log directory, and the
 * required output directory.
 */
package org.evdevex.server.tools.supportextract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.cli.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.evdevex.server.tools.TemplateInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** supportextract, run through SupportExtract on a stopped instance made from template/. */
class SupportExtractTest
{
  @TempDir
  Path tmp;
  private Path instance;
  private Path output;
  private String out;
  private String err;

  @BeforeEach
  void makeInstance() throws IOException
  {
    // The instance sits in its own subdirectory so that the output directory can be a sibling in
    // the same temporary directory.
    instance = TemplateInstance.copyTo(tmp.resolve("instance"));
    Files.createDirectories(instance.resolve("logs"));
    Files.writeString(instance.resolve("logs/access"), "the current access log\n");
    Files.writeString(instance.resolve("logs/access.20261201000000Z"), "an older access log\n");
    Files.writeString(instance.resolve("logs/errors"), "the error log\n");
    output = tmp.resolve("out");
    System.setProperty("install.root", instance.toString());
  }

  @AfterEach
  void forgetInstance()
  {
    System.clearProperty("install.root");
  }

  private int supportExtract(String... args) throws Exception
  {
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    // The constructor is looked up by reflection and made accessible so that the test can give it
    // its own streams, whatever its access level is.
    Constructor<SupportExtract> constructor =
        SupportExtract.class.getDeclaredConstructor(PrintStream.class, PrintStream.class);
    constructor.setAccessible(true);
    // get() on the value runTool returns gives the tool's return code.
    int rc = Utils.runTool(
        constructor.newInstance(new PrintStream(outBytes, true), new PrintStream(errBytes, true)), args).get();
    out = outBytes.toString();
    err = errBytes.toString();
    return rc;
  }

  private Set<String> archiveEntries() throws IOException
  {
    Set<String> names = new HashSet<>();
    try (Stream<Path> archives = Files.list(output))
    {
      // Takes the first .zip file found in the output directory. orElseThrow fails the calling
      // test when no archive was written.
      Path archive = archives.filter(p -> p.toString().endsWith(".zip")).findFirst().orElseThrow();
      try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive)))
      {
        // Only entry names are collected, never their contents, and the set drops duplicate names.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
        {
          names.add(entry.getName());
        }
      }
    }
    return names;
  }

  @Test
  void writesTheArchiveOfAStoppedServer() throws Exception
  {
    assertEquals(0, supportExtract("-d", output.toString(), "--noServerInteraction"), err);
    Set<String> entries = archiveEntries();
    // The archive must hold the configuration, all three log files and the tool's own log, as well
    // as the system.info and changelogDb.listing entries.
    assertTrue(entries.containsAll(Set.of("config/config.ldif", "logs/access", "logs/access.20261201000000Z",
        "logs/errors", "node/system.info", "changelogDbInfo/changelogDb.listing", "supportextract.log")), entries::toString);
    assertTrue(out.contains("The archive has been written"), out);
  }

  @Test
  void maxLogFilesKeepsTheNewestLogFiles() throws Exception
  {
    // With a limit of one file, only the current access log stays; the older rotated access log
    // must be left out.
    assertEquals(0, supportExtract("-d", output.toString(), "--noServerInteraction", "--maxLogFiles", "1"), err);
    Set<String> entries = archiveEntries();
    assertTrue(entries.contains("logs/access"), entries::toString);
    assertFalse(entries.contains("logs/access.20261201000000Z"), entries::toString);
  }

  @Test
  void aFailingTaskIsReportedAndTheOthersRun() throws Exception
  {
    // Adds a REST endpoint whose configuration directory the test expects not to exist, so that
    // one collection task fails.
    Files.writeString(instance.resolve("config/config.ldif"), "\n"
        + "dn: ds-cfg-base-path=/api,cn=HTTP Endpoints,cn=config\n"
        + "objectClass: ds-cfg-http-endpoint\nobjectClass: ds-cfg-rest2ldap-endpoint\n"
        + "ds-cfg-base-path: /api\nds-cfg-config-directory: config/rest2ldap/missing\n",
        StandardOpenOption.APPEND);
    // The tool still returns 0. The failure appears only as a message on the error stream, and the
    // entries from the other tasks are still in the archive.
    assertEquals(0, supportExtract("-d", output.toString(), "--noServerInteraction"), err);
    assertTrue(err.contains("An error occurred while collecting the files"), err);
    assertTrue(archiveEntries().containsAll(Set.of("node/system.info", "logs/errors", "supportextract.log")));
  }

  @Test
  void aLogDirectoryThatIsMissingLeavesTheOtherLogsCollected() throws Exception
  {
    Path config = instance.resolve("config/config.ldif");
    // Rewrites every occurrence of logs/access in the configuration so that it points into a
    // subdirectory that is never created.
    Files.writeString(config, Files.readString(config).replace("logs/access", "logs/missing/access"));
    assertEquals(0, supportExtract("-d", output.toString(), "--noServerInteraction"), err);
    assertTrue(archiveEntries().contains("logs/errors"), err);
  }

  @Test
  void theOutputDirectoryIsRequired() throws Exception
  {
    // Without -d the required-argument check fails, so the tool returns 2 and names
    // --outputDirectory.
    assertEquals(2, supportExtract("--noServerInteraction"));
    assertTrue(err.contains("--outputDirectory"), err);
  }
}
