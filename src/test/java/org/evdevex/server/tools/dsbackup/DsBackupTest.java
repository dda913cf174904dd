/*
 * Runs each dsbackup subcommand offline against a fresh instance copied from template/, whose
 * userRoot folder gets a people.ldif, and writes the backups into a separate backups folder. The
 * dsbackup helper builds the argument list, runs DsBackup through its stream-taking constructor
 * and Utils.runTool, and leaves the output of the last run in out and err for the assertions. The
 * tests observe backups through the files in the backups folder: one .idx per backup id, and .dsbk
 * data files with .info files beside them. Return code 0 means success, 1 a failed verification
 * and 2 a refused request.
 */
package org.evdevex.server.tools.dsbackup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.evdevex.server.tools.TemplateInstance;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** dsbackup's subcommands, run offline through DsBackup on an instance made from template/. */
class DsBackupTest
{
  @TempDir
  Path tmp;
  private Path data;
  private Path backups;
  private String out;
  private String err;

  @BeforeEach
  void makeInstance() throws IOException
  {
    // Runs before each test, and each test gets its own tmp, so every test starts from an
    // untouched instance with no backups.
    TemplateInstance.copyTo(tmp.resolve("instance"));
    data = tmp.resolve("instance/db/userRoot");
    // Adds to the template's userRoot data a file whose content the tests change between backups.
    Files.writeString(data.resolve("people.ldif"), "dn: ou=people,dc=example,dc=com\nobjectClass: organizationalUnit\n");
    backups = Files.createDirectory(tmp.resolve("backups"));
  }

  private int dsbackup(String subcommand, String... options) throws Exception
  {
    // Every run targets the same backup folder and the instance's config.ldif, and the subcommand
    // comes first.
    List<String> args = new ArrayList<>(List.of(subcommand, "-d", backups.toString(),
        "--configFile", tmp.resolve("instance/config/config.ldif").toString()));
    args.addAll(List.of(options));
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    // Reflection reaches the constructor that takes the output and error streams.
    Constructor<DsBackup> constructor = DsBackup.class.getDeclaredConstructor(PrintStream.class, PrintStream.class);
    constructor.setAccessible(true);
    int rc = Utils.runTool(constructor.newInstance(new PrintStream(outBytes, true), new PrintStream(errBytes, true)),
        args.toArray(new String[0])).get();
    out = outBytes.toString();
    err = errBytes.toString();
    return rc;
  }

  /** Creates a backup, after changing people.ldif when a content is given; returns its id. */
  private String create(String peopleContent) throws Exception
  {
    if (peopleContent != null)
    {
      Files.writeString(data.resolve("people.ldif"), peopleContent);
    }
    // The pause keeps backups made one after another apart in time. The new id is then taken as
    // the last .idx name in sorted order.
    Thread.sleep(5);
    assertEquals(0, dsbackup("create", "--offline"), err);
    List<String> ids = ids();
    return ids.get(ids.size() - 1);
  }

  private List<String> ids() throws IOException
  {
    // A backup id is the name of its .idx file without the extension.
    return files(".idx").stream().map(f -> f.replace(".idx", "")).collect(Collectors.toList());
  }

  private List<String> files(String extension) throws IOException
  {
    try (Stream<Path> files = Files.list(backups))
    {
      // Returns names only, sorted, so get(0) and the last element point to the same files across
      // calls.
      return files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(extension)).sorted()
          .collect(Collectors.toList());
    }
  }

  @Test
  void createBacksUpTheBackendAndReusesUnchangedFiles() throws Exception
  {
    create(null);
    assertEquals(1, ids().size());
    // The first backup stores two data files, each with an .info file.
    assertEquals(2, files(".dsbk").size());
    assertEquals(2, files(".info").size());
    assertTrue(out.contains("userRoot"), out);

    create(null);
    assertEquals(2, ids().size());
    // An unchanged backend adds a new id but no new data file.
    assertEquals(2, files(".dsbk").size(), "unchanged files are stored once");

    create("changed");
    // Only the changed people.ldif is stored again, which gives a third data file.
    assertEquals(3, files(".dsbk").size());
  }

  @Test
  void createWritesAgainADataFileLeftWithoutItsInfoFile() throws Exception
  {
    create(null);
    // A data file whose .info file is gone is not reused: the next create writes it again, and
    // that backup verifies.
    Files.delete(backups.resolve(files(".info").get(0)));
    String id = create(null);
    assertEquals(0, dsbackup("list", "--verify", "-n", "userRoot", "--last"), out);
    assertTrue(out.contains(id) && out.contains("VERIFIED"), out);
  }

  @Test
  void createRefusesAnUnknownBackend() throws Exception
  {
    // An unknown backend name gives code 2 and creates no backup id.
    assertEquals(2, dsbackup("create", "--offline", "-n", "nosuch"));
    assertTrue(err.contains("nosuch"), err);
    assertTrue(files(".idx").isEmpty());
  }

  @Test
  void listVerifiesBackupsAndReportsAChangedDataFileAsBad() throws Exception
  {
    String id = create(null);
    assertEquals(0, dsbackup("list", "--verify"), err);
    assertTrue(out.contains(id) && out.contains("VERIFIED"), out);

    Path dataFile = backups.resolve(files(".dsbk").get(0));
    byte[] bytes = Files.readAllBytes(dataFile);
    // Flipping the lowest bit of the middle byte changes the data file, so verification reports
    // BAD with code 1.
    bytes[bytes.length / 2] ^= 1;
    Files.write(dataFile, bytes);
    assertEquals(1, dsbackup("list", "--verify"));
    assertTrue(out.contains("BAD"), out);
  }

  @Test
  void purgeKeepsTheNewestBackupsAndDeletesTheDataFilesNoneUses() throws Exception
  {
    create("one");
    create("two");
    String newest = create("three");

    // Keeping one backup removes the two older ids and the data files that only they used.
    assertEquals(0, dsbackup("purge", "--offline", "--keepCount", "1"), err);
    assertEquals(List.of(newest), ids());
    assertEquals(2, files(".dsbk").size(), "only the files of the newest backup stay");
    assertEquals(0, dsbackup("list", "--verify"), out);
  }

  @Test
  void purgeOlderThanKeepsTheNewestBackupUnlessForced() throws Exception
  {
    create("one");
    String newest = create("two");

    // Both backups are younger than a day, so nothing is removed. With 0s both qualify, but the
    // newest stays unless --force is given.
    assertEquals(0, dsbackup("purge", "--offline", "--olderThan", "1d"), err);
    assertEquals(2, ids().size());
    assertEquals(0, dsbackup("purge", "--offline", "--olderThan", "0s"), err);
    assertEquals(List.of(newest), ids());
    assertEquals(0, dsbackup("purge", "--offline", "--olderThan", "0s", "--force"), err);
    assertTrue(ids().isEmpty());
    assertTrue(files(".dsbk").isEmpty());
    assertTrue(files(".info").isEmpty());
  }

  @Test
  void purgeByBackupIdDeletesThatBackupOnly() throws Exception
  {
    String oldest = create("one");
    String newest = create("two");

    // Purging the oldest id leaves the newest backup with its two data files.
    assertEquals(0, dsbackup("purge", "--offline", "--backupId", oldest), err);
    assertEquals(List.of(newest), ids());
    assertEquals(2, files(".dsbk").size());
  }

  @Test
  void purgeRefusesConflictingOptions() throws Exception
  {
    create(null);
    // Each of these is refused with code 2: --keepCount with --olderThan, --force without a
    // criterion, and no criterion at all. The backup survives all three.
    assertEquals(2, dsbackup("purge", "--offline", "--keepCount", "0", "--olderThan", "1d"));
    assertEquals(2, dsbackup("purge", "--offline", "--force"));
    assertEquals(2, dsbackup("purge", "--offline"));
    assertEquals(1, ids().size());
  }

  @Test
  void restoreBringsBackTheBackendFilesByteForByte() throws Exception
  {
    byte[] people = Files.readAllBytes(data.resolve("people.ldif"));
    byte[] userRoot = Files.readAllBytes(data.resolve("userRoot.ldif"));
    create(null);
    // Before the restore, both files differ from the backup: one is deleted and one is
    // overwritten.
    Files.delete(data.resolve("people.ldif"));
    Files.writeString(data.resolve("userRoot.ldif"), "changed");

    assertEquals(0, dsbackup("restore", "--offline", "-n", "userRoot"), err);
    assertArrayEquals(people, Files.readAllBytes(data.resolve("people.ldif")));
    assertArrayEquals(userRoot, Files.readAllBytes(data.resolve("userRoot.ldif")));
  }

  @Test
  void restoreRefusesBackupIdTogetherWithBackendName() throws Exception
  {
    String id = create(null);
    Files.writeString(data.resolve("people.ldif"), "changed");

    // --backupId together with -n is refused with code 2, the error names both options, and
    // people.ldif stays as changed.
    assertEquals(2, dsbackup("restore", "--offline", "--backupId", id, "-n", "userRoot"));
    assertTrue(err.contains("backupId") && err.contains("backendName"), err);
    assertEquals("changed", Files.readString(data.resolve("people.ldif")));
  }
}
