/*
 * Records the replication changelog database directory of an instance into the support archive.
 * The output is a recursive, ls -lR style listing written to the changelogDb.listing entry, plus a
 * copy of domains.state. run reads the replication server's database directory from the root
 * configuration, and listDirectoryContents then opens the listing entry and hands its writer to
 * visitDirectory, which recurses through subdirectories. Each directory's children are ordered by
 * a fresh caching comparator, their attributes are read through readBasicFileAttributes, and each
 * line is formatted by writeAttributes. When no replication server is configured, the listing
 * entry holds only a failure message.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.config.server.ReplicationSynchronizationProviderCfg;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Pair;
import org.evdevex.messages.ServerMessages;

/**
 * This class list files in the Replication changelogDb directory and copies the
 * domains.state file.
 */
public final class ChangelogDbDataCollectorTask extends SupportToolsBaseTask
{
  ChangelogDbDataCollectorTask(Tool tool)
  {
    super(tool, "changelogDbInfo");
  }

  @Override
  public void run(SupportToolsContext ctx, ZipDirectory directory)
      throws ClientException
  {
    tool.println(ServerMessages.INFO_COLLECTING_CHANGELOG_INFO.get());
    try
    {
      // The cast assumes the provider named "Multimaster Synchronization" is a replication
      // provider. A ConfigException from this lookup ends the task with an unexpected-error
      // ClientException.
      final ReplicationSynchronizationProviderCfg syncProviderCfg =
          (ReplicationSynchronizationProviderCfg) ctx.getRootConfig().getSynchronizationProvider("Multimaster Synchronization");
      if (syncProviderCfg.hasReplicationServer())
      {
        // Dump list of files in the changelogDb directory
        final Path changelogDbDir = ctx.instancePath(syncProviderCfg.getReplicationServer().getReplicationDbDirectory());
        // The listing is written before the copy, and a missing domains.state is skipped by
        // copyFile without any message.
        listDirectoryContents(directory, changelogDbDir);
        // Copy domains.state file
        copyFile(directory, changelogDbDir.resolve("domains.state"));
      } else {
        // With no replication server there is nothing to list, but the same entry name is still
        // created and holds only the failure message.
        LocalizableMessage failureMessage =
            ServerMessages.INFO_COLLECTING_CHANGELOG_INFO_FAILURE.get();
        tool.println(listItem(0, failureMessage));
        try (PrintWriter writer = directory.createEntry("changelogDb.listing"))
        {
          writer.println(listItem(0, failureMessage));
        }
        catch (ClientException ce)
        {
          tool.errPrintln(StaticUtils.getExceptionMessage(ce));
        }
      }
    }
    catch (ConfigException ce)
    {
      throw ClientException.unexpectedError(
          ServerMessages.INFO_COLLECTING_CHANGELOG_INFO_FAILURE.get());
    }
    catch (IOException | ClientException ce)
    {
      // I/O and archive failures are printed on the error stream and not rethrown, so run returns
      // normally after them.
      tool.errPrintln(StaticUtils.getExceptionMessage(ce));
    }
  }

  /**
   * Adds the file to the archive only when it exists; an absent file produces neither a console
   * line nor an error.
   */
  private void copyFile(ZipDirectory directory, Path file)
      throws ClientException
  {
    if (Files.exists(file))
    {
      tool.println(listItem(0, ServerMessages.INFO_ADDING_FILE.get(file.getFileName())));
      directory.copyFile(file);
    }
  }

  /**
   * Writes the root directory header before recursing. A ClientException from creating the entry
   * is printed and swallowed here, while IOExceptions from the walk propagate to run.
   */
  void listDirectoryContents(ZipDirectory dir, Path changelogDbDir)
      throws IOException
  {
    tool.println(listItem(0, LocalizableMessage.raw("Adding files list")));
    try (PrintWriter writer = dir.createEntry("changelogDb.listing"))
    {
      // For each file in the changelogs directory and subdirs:
      // get permissions, owner, group, size, last modification time
      writer.printf("%s:%n", changelogDbDir);
      visitDirectory(changelogDbDir, writer);
    }
    catch (ClientException ce)
    {
      tool.errPrintln(StaticUtils.getExceptionMessage(ce));
    }
  }

  /**
   * Writes one directory block and then recurses. All children of dir are written first, then each
   * subdirectory gets a blank line, a "path:" header and its own block, which gives depth-first
   * output. Children whose attributes cannot be read are dropped from both loops. Symbolic links
   * and other special files are reported only on the console, never in the listing.
   */
  private void visitDirectory(Path dir, PrintWriter writer) throws IOException
  {
    try (Stream<Path> children = Files.list(dir))
    {
      // List content
      List<Pair<Path, BasicFileAttributes>> paths =
          children.sorted(directoriesLastThenFilesByTimestampThenDirectoriesByName())
            .map(path -> Pair.of(path, readBasicFileAttributes(path)))
            .filter(pair -> pair.getSecond() != null)
            .collect(Collectors.toList());
      for (Pair<Path, BasicFileAttributes> pathAndFileAttributes : paths)
      {
        Path path = pathAndFileAttributes.getFirst();
        BasicFileAttributes fileAttributes = pathAndFileAttributes.getSecond();
        if (fileAttributes.isDirectory())
        {
          writeAttributes('d', path, fileAttributes, writer);
        }
        else if (fileAttributes.isRegularFile())
        {
          writeAttributes('-', path, fileAttributes, writer);
        }
        else if (fileAttributes.isSymbolicLink())
        {
          tool.println(
              listItem(0, LocalizableMessage.raw("Symbolic link: %s", path)));
        }
        else
        {
          tool.println(
              listItem(0, LocalizableMessage.raw("Other: %s ", path)));
        }
      }
      // Recurse into subdirectories
      for (Pair<Path, BasicFileAttributes> pathAndFileAttributes : paths)
      {
        Path path = pathAndFileAttributes.getFirst();
        BasicFileAttributes fileAttributes = pathAndFileAttributes.getSecond();
        if (fileAttributes.isDirectory())
        {
          writer.printf("%n%s:%n", path);
          visitDirectory(path, writer);
        }
      }
    }
  }

  /**
   * Tries POSIX, then DOS, then basic attributes, all without following links. The runtime type of
   * the returned object tells writeAttributes which format to use. An IOException is reported on
   * the console and yields null, which visitDirectory filters out.
   */
  private BasicFileAttributes readBasicFileAttributes(Path path)
  {
    try
    {
      try
      {
        return Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      }
      catch (UnsupportedOperationException e)
      {
        // Posix not supported. Try Windows.
        try
        {
          return Files.readAttributes(path, DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        catch (UnsupportedOperationException e2)
        {
          // Posix and Windows not supported. Try generic.
          return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
      }
    }
    catch (IOException e)
    {
      tool.println(
          listItem(0, LocalizableMessage.raw("Getting basic file attributes failed. path: '%s', error: '%s'", path, e)));
      return null;
    }
  }

  /**
   * Formats one tab-separated listing line. For POSIX, the type character is followed by the rwx
   * flags, so a regular file with mode 640 shows as "-rw-r-----", then owner, group, size
   * right-aligned in 9 columns, modification time and name. For DOS, the type character is
   * followed by the archive, read-only and hidden flags, so a read-only directory with no other
   * flags shows as "d-r-", then owner, size, time and name. Any other attribute type raises
   * IllegalArgumentException.
   */
  private void writeAttributes(final char fileType, final Path path, final BasicFileAttributes fileAttributes,
      final PrintWriter writer) throws IOException
  {
    if (fileAttributes instanceof DosFileAttributes)
    {
      final DosFileAttributes fileModes = (DosFileAttributes) fileAttributes;
      writer.printf("%s%s%s%s\t%s\t%9d\t%s\t%s%n", fileType,
          fileModes.isArchive() ? "a" : "-", fileModes.isReadOnly() ? "r" : "-", fileModes.isHidden() ? "h" : "-",
          Files.getOwner(path), fileAttributes.size(), fileAttributes.lastModifiedTime(), path.getFileName());
    }
    else if (fileAttributes instanceof PosixFileAttributes)
    {
      final PosixFileAttributes posixFileAttributes = (PosixFileAttributes) fileAttributes;
      writer.printf("%s%s\t%s\t%s\t%9d\t%s\t%s%n", fileType,
          PosixFilePermissions.toString(posixFileAttributes.permissions()), posixFileAttributes.owner().getName(),
          posixFileAttributes.group().getName(), fileAttributes.size(), fileAttributes.lastModifiedTime(),
          path.getFileName());
    }
    else
    {
      throw new IllegalArgumentException(
          String.format("Unhandled BasicFileAttributes type for path %s: %s", path, fileAttributes.getClass()));
    }
  }

  /**
   * Builds a new comparator for each directory. Non-directories come first in ascending
   * modification time, and directories come last in name order. For example, file a (mtime 200),
   * file b (mtime 100) and directory z sort as b, a, z. Directory flags and timestamps are cached
   * per path in the comparator's maps, so each is looked up at most once per sort.
   */
  private Comparator<Path> directoriesLastThenFilesByTimestampThenDirectoriesByName()
  {
    return new Comparator<Path>()
    {
      private final Map<Path, Boolean> directories = new HashMap<>();
      private final Map<Path, Long> lastModifiedTimes = new HashMap<>();

      @Override
      public int compare(Path p1, Path p2)
      {
        boolean isDirectory1 = isDirectory(p1);
        boolean isDirectory2 = isDirectory(p2);
        if (isDirectory1)
        {
          return isDirectory2 ? p1.getFileName().compareTo(p2.getFileName()) : 1;
        }
        else if (isDirectory2)
        {
          return -1;
        }
        return Long.compare(getLastModifiedTime(p1), getLastModifiedTime(p2));
      }

      // Files.isDirectory follows symbolic links, unlike the attribute reads used for the listing
      // itself.
      private boolean isDirectory(Path p)
      {
        return directories.computeIfAbsent(p,
            LambdaExceptionUtils.rethrowFunction(ignored -> Files.isDirectory(p)));
      }

      // An unreadable timestamp is cached as -1, so such a file sorts before every file that has a
      // real time.
      private long getLastModifiedTime(Path p)
      {
        return lastModifiedTimes.computeIfAbsent(p,
            LambdaExceptionUtils.rethrowFunction(ignored ->
            {
              try
              {
                return Files.getLastModifiedTime(p).toMillis();
              }
              catch (IOException e)
              {
                return (long)-1;
              }
            }));
      }
    };
  }

}
