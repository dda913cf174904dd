/*
 * Gathers diagnostic files into the archive in four steps: the logs of each enabled JE backend,
 * the current and rotated files of file-based and JSON log publishers, the server output files,
 * and GC logs located through the start-ds JVM arguments in java.properties. Checked copy and
 * listing failures inside a step are printed, so the later steps still run. Publisher files are
 * matched by name, ordered newest first by the timestamp read from the name, then filtered by the
 * context's date and file-count limits. The GC step reads java.properties with its own parser so
 * that lines continued with a trailing backslash are joined.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.StaticUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.FileBasedAccessLogPublisherCfg;
import org.braledex.opendj.server.config.server.FileBasedAuditLogPublisherCfg;
import org.braledex.opendj.server.config.server.FileBasedErrorLogPublisherCfg;
import org.braledex.opendj.server.config.server.FileBasedHttpAccessLogPublisherCfg;
import org.braledex.opendj.server.config.server.JeBackendCfg;
import org.braledex.opendj.server.config.server.JsonFileAccessLogPublisherCfg;
import org.braledex.opendj.server.config.server.JsonFileHttpAccessLogPublisherCfg;
import org.braledex.opendj.server.config.server.LogPublisherCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.messages.ServerMessages;

/**
 * Task that collects the following files:
 * <ul>
 *   <li>file based log files (access, HTTP access, error, audit) and JSON file access log files</li>
 *   <li>server&#42;.out</li>
 *   <li>je.info.0, je.config.csv, je.stat.csv</li>
 *   <li>GC log files</li>
 * </ul>
 */
final class LogFilesCollectorTask extends SupportToolsBaseTask
{
  /**
   * Reads a fourteen-digit component, optionally followed by a literal Z, as a UTC instant; the
   * zone is needed because the pattern carries no offset of its own.
   */
  private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss['Z']")
                                                                .withZone(ZoneOffset.UTC);
  /**
   * containsGcLogsArgs looks for these prefixes anywhere in the arguments, while getGcLogParam
   * needs an argument to start with one.
   */
  private static final List<String> JVM_GC_LOG_ARGS =
      List.of("-Xloggc:", "-Xverbosegclog:", "-Xlog:");
  /**
   * If any of these appears anywhere in the arguments, the GC glob gets a trailing "*" so files
   * with a rotation suffix are included.
   */
  private static final List<String> JVM_GC_ROTATION_ARGS =
      List.of("UseGCLogFileRotation", "filecount", "filesize");

  LogFilesCollectorTask(Tool tool)
  {
    super(tool, "logs");
  }

  @Override
  public void run(SupportToolsContext context, ZipDirectory dir) throws ClientException
  {
    // Exports JE backends information
    tool.println(ServerMessages.INFO_COLLECTING_BACKEND_INFO.get());
    packageJeLogFiles(context, dir);

    // Exports logs
    tool.println(ServerMessages.INFO_COLLECTING_LOG_FILES.get());
    // Only a notice is printed here; audit publishers are actually left out by getLogPath, which
    // returns null for them when this flag is set.
    if (context.isNoAuditFiles())
    {
      tool.println(ServerMessages.INFO_SKIPPING_AUDIT.get());
    }
    packageLogPublisherFiles(context, dir);

    // Exports server output files
    try
    {
      // A ClientException from the first copy skips the second copy and the deletion, so the copy
      // file stays on disk.
      copyFile(dir, context.getServerOutPath());
      copyFile(dir, context.getServerOutCopyPath());
      // The copy file is removed only after it has been added, so its content is kept in the
      // archive.
      deleteFile(context.getServerOutCopyPath(),
          ServerMessages.INFO_DELETING_SERVEROUTCOPY_FILE.get(context.getServerOutCopyPath().getFileName()));
    }
    catch (ClientException e)
    {
      tool.errPrintln(StaticUtils.getExceptionMessage(e));
    }

    // Exports GC log files
    packageGCLogFiles(context, dir);
  }

  /**
   * Add Berkeley DB Java Edition logs (je.info.0, je.config.csv, je.stat.csv)
   * to a directory named after each enabled JE backend.
   */
  private void packageJeLogFiles(SupportToolsContext context, ZipDirectory dir)
  {
    RootCfg rootCfg = context.getRootConfig();
    for (String backendName : rootCfg.listBackends())
    {
      BackendCfg backendCfg;
      try
      {
        backendCfg = rootCfg.getBackend(backendName);
        // Disabled backends and backends of other types are passed over without a message.
        if (!backendCfg.isEnabled() || !(backendCfg instanceof JeBackendCfg))
        {
          continue;
        }
      }
      catch (ConfigException e)
      {
        tool.errPrintln(StaticUtils.getExceptionMessage(e));
        continue;
      }

      String dbDir = ((JeBackendCfg) backendCfg).getDbDirectory();
      final String backendId = backendCfg.getBackendId();
      try (ZipDirectory subDir = dir.pushDirectory(backendId))
      {
        // The JE files sit in a subdirectory named after the backend id under the configured db
        // directory.
        Path backendPath = context.instancePath(Paths.get(dbDir, backendId));
        // Counts regular files whose full path string contains "jdb"; the count is only printed.
        int jdbCount = backendPath.toFile().listFiles(f -> f.isFile() && f.toString().contains("jdb")).length;
        tool.println(listItem(0, LocalizableMessage.raw(backendId + ": total jdb files " + jdbCount)));

        // Add the JE log files to the directory
        for (String name : new String[] {"je.info.0", "je.config.csv", "je.stat.csv"})
        {
          try
          {
            tool.println(listItem(0, ServerMessages.INFO_ADDING_FILE.get(name)));
            // Each file is copied on its own, so a failure on one is printed and the others are
            // still tried.
            subDir.copyFile(backendPath.resolve(name));
          }
          catch (ClientException e)
          {
            tool.errPrintln(StaticUtils.getExceptionMessage(e));
          }
        }
      }
    }
  }

  /** Add Log Publisher files to the "logs" directory. */
  private void packageLogPublisherFiles(SupportToolsContext context, ZipDirectory dir)
  {
    RootCfg rootCfg = context.getRootConfig();
    for (String logPublisherName : rootCfg.listLogPublishers())
    {
      Path logPath;
      try
      {
        logPath = getLogPath(rootCfg.getLogPublisher(logPublisherName), context);
        // Null marks a publisher with nothing to collect: an unhandled type, or an audit publisher
        // while audit files are excluded.
        if (logPath == null) {
          continue;
        }
      }
      catch (ConfigException e)
      {
        tool.errPrintln(StaticUtils.getExceptionMessage(e));
        continue;
      }
      logPath = context.instancePath(logPath);

      // Default trace log setting is /dev/null, therefore skip it.
      if (logPath.getParent().toString().equals("/dev"))
      {
        tool.println(listItem(0, LocalizableMessage.raw(ServerMessages.ERR_SKIPPING_LOG_FILE.get(logPath))));
      }
      else
      {
        // Matches the log file name, optionally followed by a timestamp, a rotation number and a .gz extension
        Pattern logFilePattern = Pattern.compile("^\\Q"+ logPath.getFileName() +"\\E\\.?(([0-9]){14})?Z?(\\.[0-9]+)?(\\.gz)?$");
        List<Path> sortedLogFiles;
        try (Stream<Path> dirStream = Files.list(logPath.getParent()))
        {
          // Newest first; names without a timestamp, such as the live file, parse as the current
          // time and so lead the list.
          sortedLogFiles = dirStream.filter(f -> logFilePattern.matcher(f.getFileName().toString()).matches())
              .filter(f -> parseDateFromLogFilename(f) != null)
              .sorted(this::sortByDateFromLogFilename)
              .collect(Collectors.toList());
        }
        catch (IOException e)
        {
          tool.errPrintln(StaticUtils.getExceptionMessage(e));
          // A directory that cannot be listed skips only this publisher.
          continue;
        }

        Instant afterDate = context.getLogsAfterDate();
        Integer maxLogFiles = context.getMaxLogFiles();
        // The 1-based position in the sorted list, advanced for every file whether copied or not.
        int logNumber = 1;
        for (Path logFile : sortedLogFiles)
        {
          if (isEligibleForCollection(logFile, afterDate, maxLogFiles, logNumber))
          {
            try
            {
              tool.println(listItem(0, ServerMessages.INFO_ADDING_FILE.get(logFile)));
              dir.copyFile(logFile);
            }
            catch (ClientException e)
            {
              tool.errPrintln(StaticUtils.getExceptionMessage(e));
            }
          }
          logNumber++;
        }
      }
    }
  }

  private Path getLogPath(final LogPublisherCfg logPublisherCfg, final SupportToolsContext context)
  {
    if (logPublisherCfg instanceof FileBasedAccessLogPublisherCfg)
    {
      FileBasedAccessLogPublisherCfg accessCfg = (FileBasedAccessLogPublisherCfg) logPublisherCfg;
      return Path.of(accessCfg.getLogFile());
    }
    else if (logPublisherCfg instanceof FileBasedHttpAccessLogPublisherCfg)
    {
      FileBasedHttpAccessLogPublisherCfg httpAccessCfg = (FileBasedHttpAccessLogPublisherCfg) logPublisherCfg;
      return Path.of(httpAccessCfg.getLogFile());
    }
    else if (logPublisherCfg instanceof FileBasedAuditLogPublisherCfg && !context.isNoAuditFiles())
    {
      // This branch is taken only when audit files are wanted.
      FileBasedAuditLogPublisherCfg auditCfg = (FileBasedAuditLogPublisherCfg) logPublisherCfg;
      return Path.of(auditCfg.getLogFile());
    }
    else if (logPublisherCfg instanceof FileBasedErrorLogPublisherCfg)
    {
      FileBasedErrorLogPublisherCfg errorCfg = (FileBasedErrorLogPublisherCfg) logPublisherCfg;
      return Path.of(errorCfg.getLogFile());
    }
    else if (logPublisherCfg instanceof JsonFileAccessLogPublisherCfg)
    {
      JsonFileAccessLogPublisherCfg jsonAccessCfg = (JsonFileAccessLogPublisherCfg) logPublisherCfg;
      return logFile(jsonAccessCfg.getLogDirectory(), jsonAccessCfg.getLogFileNamePrefix());
    }
    else if (logPublisherCfg instanceof JsonFileHttpAccessLogPublisherCfg)
    {
      JsonFileHttpAccessLogPublisherCfg jsonHttpAccessCfg = (JsonFileHttpAccessLogPublisherCfg) logPublisherCfg;
      return logFile(jsonHttpAccessCfg.getLogDirectory(), jsonHttpAccessCfg.getLogFileNamePrefix());
    }
    return null;
  }

  private Path logFile(String logDirectory, String logFileNamePrefix)
  {
    // For prefix "ldap-access" this gives "ldap-access.audit.json" in the log directory; its
    // rotated files are found by the name pattern.
    return Paths.get(logDirectory, logFileNamePrefix + ".audit.json");
  }

  private int sortByDateFromLogFilename(Path path1, Path path2)
  {
    Instant date1 = parseDateFromLogFilename(path1);
    Instant date2 = parseDateFromLogFilename(path2);
    // The arguments are reversed to give descending order.
    return date2.compareTo(date1);
  }

  private boolean isEligibleForCollection(Path path, Instant afterDate, Integer maxLogFiles, int logNumber)
  {
    // A file qualifies if any limit admits it: with no limits every file is taken; with
    // maxLogFiles 2 positions 1 and 2 pass; with a date, files stamped strictly after it pass.
    // When both are set, meeting one is enough.
    return (afterDate == null && maxLogFiles == null)
            || (afterDate != null && afterDate.compareTo(parseDateFromLogFilename(path)) < 0)
            || (maxLogFiles != null && maxLogFiles >= logNumber);
  }

  /**
   * Extract the date from the given file name. OpenDJ log names are expected
   * to contain the date as a part of the name. For example,
   * filename.yyyyMMddHHmmss[Z].ext. Obtains the date from the file name which
   * contains a part formatted exactly to "yyyyMMddHHmmss" or at least
   * "yyyyMMddHHmmssZ".
   *
   * @return The parsed date from the file name or Instant.now if cannot parse
   *         the date from the filename.
   */
  private Instant parseDateFromLogFilename(Path path)
  {
    final String basename = path.getFileName().toString();
    // Components are tried from last to first; for "access", a dot, fourteen digits with "Z", then
    // ".gz", the "gz" part fails and the timestamp part is returned.
    final String[] components = basename.split("\\.");
    int index = components.length;
    while (--index >= 0)
    {
      try
      {
        return dateFormat.parse(components[index], Instant::from);
      }
      catch (DateTimeParseException e)
      {
        // Ignore exception and try the next token.
      }
    }
    // No component parsed, so the file counts as written now; the result is therefore never null.
    return Instant.now();
  }

  /*
   * Utility methods for the Support Data tool
   */

  /**
   * Add a file to the zip file if the file exists.
   *
   * @param dir The destination directory in the zip file.
   * @param file The file to be added to the zip file.
   * @throws ClientException If there is a problem copying
   */
  private void copyFile(ZipDirectory dir, Path file) throws ClientException
  {
    // Missing files are skipped silently, and the full path is printed rather than just the file
    // name.
    if (Files.exists(file))
    {
      tool.println(listItem(0, ServerMessages.INFO_ADDING_FILE.get(file)));
      dir.copyFile(file);
    }
  }

  /**
   * Delete a file if it exists.
   *
   * @param file The file that should be deleted.
   * @param message The message containing information about the file deletion.
   */
  private void deleteFile(Path file, LocalizableMessage message)
  {
    if (Files.exists(file))
    {
      tool.println(message);
      try
      {
        // A delete failure is printed, not thrown.
        Files.delete(file);
      }
      catch (IOException e)
      {
        tool.errPrintln(StaticUtils.getExceptionMessage(e));
      }
    }
  }

  /**
   * Export GC logs.
   * <p>
   * GC log files name should end with a rotation number if a GC log rotation option is set.
   * The GC logging options are loaded from java.properties ("start-ds.java-args").
   */
  private void packageGCLogFiles(SupportToolsContext context, ZipDirectory dir)
  {
    // java.properties is read from the directory holding the server configuration file.
    Path javaPropertiesPath = context.getConfigFile().resolveSibling("java.properties");
    Properties prop = new Properties();
    try (BufferedReader reader = Files.newBufferedReader(javaPropertiesPath))
    {
      updateProperties(reader, prop);
    }
    catch (NoSuchFileException e)
    {
      // A missing file gets its own message; other read errors print the exception.
      tool.errPrintln(ServerMessages.ERROR_NO_JAVA_PROPERTIES.get());
      return;
    }
    catch (IOException e)
    {
      tool.errPrintln(ServerMessages.ERROR_LOADING_JAVA_PROPERTIES.get(e));
      return;
    }

    String startDsArgs = prop.getProperty("start-ds.java-args");
    if (startDsArgs == null || !containsGcLogsArgs(startDsArgs))
    {
      tool.println(ServerMessages.INFO_NO_GC_LOGGING.get());
      return;
    }

    tool.println(ServerMessages.INFO_COLLECTING_GC_LOG_FILES.get());
    Path fullGcLogPath = getGcLogParam(startDsArgs);
    // A relative GC path is made absolute against the tool's working directory.
    Path gcLogPath = fullGcLogPath.toAbsolutePath().getParent();
    // "gc-%t.log" becomes the glob "gc-*.log", and "gc-*.log*" once a rotation option is present.
    String gcLogFile = fullGcLogPath.getFileName().toString().replaceAll("%[pt]", "*");
    if (containsGCLogRotationArg(startDsArgs))
    {
      gcLogFile = gcLogFile + "*";
    }
    boolean filesCollected = false;
    // The glob is applied to the entries of that one directory only, without recursion.
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(gcLogPath, gcLogFile))
    {
      for (Path path : dirStream)
      {
        // Symbolic links and directories matching the glob are left out.
        if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        {
          try
          {
            tool.println(listItem(0, ServerMessages.INFO_ADDING_FILE.get(path)));
            dir.copyFile(path);
            filesCollected = true;
          }
          catch (ClientException e)
          {
            tool.errPrintln(StaticUtils.getExceptionMessage(e));
          }
        }
      }
    }
    catch (IOException e)
    {
      tool.errPrintln(listItem(0, StaticUtils.getExceptionMessage(e)));
    }
    // Also printed when the directory could not be listed, since nothing was copied then.
    if (!filesCollected)
    {
      tool.println(listItem(0, LocalizableMessage.valueOf(fullGcLogPath + " - GC log files not collected")));
    }
  }

  @VisibleForTesting
  static Path getGcLogParam(String args)
  {
    // Matches a drive-letter path such as "C:\logs\gc.log", whose colon the later trimming would
    // otherwise cut.
    Pattern windowsPathRegex = Pattern.compile("[a-zA-Z]:(?:\\\\[\\w-.%]+)+");
    // Arguments are split on single spaces, and the first element starting with a prefix decides;
    // later GC options are ignored.
    for (String element : args.split(" "))
    {
      for (String name : (JVM_GC_LOG_ARGS))
      {
        if (element.startsWith(name))
        {
          // Strip the unified logging selectors (e.g. "gc*:file=") to keep only the file path
          String firstPassPath = element.substring(name.length())
                                        .replaceAll("gc[:+*=](.*)file=", "");
          // For "-Xlog:gc*:file=/logs/gc.log:time", the prefix and "gc*:file=" are stripped,
          // leaving "/logs/gc.log:time"; with no drive letter, everything from the first colon is
          // cut, giving "/logs/gc.log".
          Matcher matcher = windowsPathRegex.matcher(firstPassPath);
          return Paths.get(matcher.find() ? matcher.group() : firstPassPath.replaceAll(":(.*)", ""));
        }
      }
    }
    // Thrown when a prefix occurs in the arguments but no space-separated element begins with one,
    // since containsGcLogsArgs only tests for a substring.
    throw new IllegalStateException("We should never end up here since containsGcLogsArgs(startDsArgs) has returned true before");
  }

  private static boolean containsGcLogsArgs(final String args)
  {
    return JVM_GC_LOG_ARGS.stream().anyMatch(args::contains);
  }

  private static boolean containsGCLogRotationArg(final String args)
  {
      return JVM_GC_ROTATION_ARGS.stream().anyMatch(args::contains);
  }

  /**
   * Lines are trimmed, and those starting with # are skipped even inside a continuation. A line
   * ending in a space and backslash continues onto the next, and only the backslash is dropped, so
   * "key=-server \" followed by "-Xmx1g" stores "-server -Xmx1g". A repeated key replaces the
   * earlier value.
   */
  static void updateProperties(BufferedReader reader, Properties properties) throws IOException
  {
    boolean slashInLastLine = false;
    String key = null;
    StringBuilder value = new StringBuilder();

    String line;
    while ((line = reader.readLine()) != null)
    {
      line = line.trim();
      if (line.startsWith("#"))
      {
        // Comment line
        continue;
      }
      if (!slashInLastLine)
      {
        value = new StringBuilder();
        // The key comes only from the first line of a logical line; continuation lines are
        // appended whole.
        key = readKey(line);
      }

      // The space is required: a line ending in "x\" is not continued and keeps its backslash in
      // the value.
      boolean hasSlash = line.endsWith(" \\");
      if (hasSlash)
      {
        line = line.substring(0, line.length() - 1);
      }

      String lineValue = getValue(line, slashInLastLine, key);
      if (!lineValue.isEmpty())
      {
        value.append(lineValue);
      }

      // A null key still collects text, but nothing is stored for it.
      if (!hasSlash && key != null && !value.isEmpty())
      {
        properties.put(key, value.toString());
      }
      slashInLastLine = hasSlash;
    }
  }

  private static String readKey(String line)
  {
    int index = line.indexOf('=');
    // index > 0 rejects a line starting with "=", and a key with a space, such as "a b=c", also
    // yields null.
    if (index > 0)
    {
      String key = line.substring(0, index);
      return key.indexOf(' ') == -1 ? key : null;
    }
    return null;
  }

  private static String getValue(String line, boolean slashInLastLine, String key)
  {
    if (slashInLastLine)
    {
      return line;
    }

    if (key != null)
    {
      int index = line.indexOf('=');
      // "key=" with nothing after the sign gives an empty string, which the caller does not store.
      if (index != -1 && index + 1 < line.length())
      {
        return line.substring(index + 1);
      }
    }
    return "";
  }
}
