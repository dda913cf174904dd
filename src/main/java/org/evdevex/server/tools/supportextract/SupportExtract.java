/*
 * Parses the command line into a shared SupportToolsContext, creates a timestamped zip archive in
 * the output directory, and runs a fixed group of collection tasks that write into it. Every
 * message printed through the overridden print methods goes to the console and is also copied, in
 * English with a timestamp and an INFO or ERROR tag, into an in-memory buffer. That buffer is
 * stored in the archive as supportextract.log after the tasks, even when they fail. Argument
 * parsing must come before the archive path is generated, because the output directory comes from
 * the arguments.
 */
package org.evdevex.server.tools.supportextract;

import static com.braledex.opendj.cli.CommonArguments.bindDnArgument;
import static com.braledex.opendj.cli.CommonArguments.bindPasswordFileArgument;
import static com.braledex.opendj.cli.ReturnCode.ERROR_USER_DATA;
import static com.braledex.opendj.util.StaticUtils.appendToFileName;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;
import static java.util.Locale.ENGLISH;
import static org.evdevex.messages.AdminToolMessages.*;

import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.FileBasedArgument;
import com.braledex.opendj.cli.IntegerArgument;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.util.OperatingSystem;
import com.braledex.opendj.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.server.config.server.RootCfg;
import org.evdevex.messages.AdminToolMessages;
import org.evdevex.server.core.DirectoryServer.DirectoryServerVersionHandler;
import org.evdevex.server.core.DirectoryServer.InitializationBuilder;
import org.evdevex.server.types.InitializationException;

/**
 * Command-line tool collecting support data into a zip archive.
 */
public final class SupportExtract extends Tool
{
  /**
   * Tag written by printlnArchive for messages from the standard-output print methods.
   */
  private static final String INFO = "INFO";
  /**
   * Tag written by printlnArchive for messages from the errPrint methods.
   */
  private static final String ERROR = "ERROR";
  /**
   * Prefix for archive log lines: ISO date, a space, then two-digit hour and minute. Seconds come
   * from the optional section, which ZonedDateTime.now() always supplies, so 9:05:07 prints as
   * 09:05:07.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER =
      new DateTimeFormatterBuilder()
          .parseCaseInsensitive()
          .append(DateTimeFormatter.ISO_LOCAL_DATE) // Date part
          .appendLiteral(" ")
          .appendValue(ChronoField.HOUR_OF_DAY, 2)
          .appendLiteral(':')
          .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
          .optionalStart()
          .appendLiteral(':')
          .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
          .toFormatter(Locale.ROOT);
  /**
   * Limits the lock loop in generateUniqueArchivePath. After five attempts, the last generated
   * path is returned whether or not a lock was obtained.
   */
  private static final int MAX_UNIQUE_ARCHIVE_ATTEMPTS = 5;

  /**
   * Filled in by run and parseCliArgumentsAndSetContext, then passed to every task through
   * TaskGroup.run.
   */
  private final SupportToolsContext context;

  /**
   * Tool entry point.
   *
   * @param args the command-line arguments
   */
  public static void main(String[] args)
  {
    // Runs the tool with the real console streams. Each message is still duplicated into the
    // archive buffer by the overrides below.
    Utils.runToolAndExit(new SupportExtract(System.out, System.err), args);
  }

  /** A byte stream containing only the supportextract messages. */
  private final ByteArrayOutputStream archiveLogs = new ByteArrayOutputStream();
  /**
   * Receives every archived message. archiveLogs turns it back into text in
   * addSupportExtractLogsToArchive.
   */
  private final PrintStream archivePrintStream = new PrintStream(archiveLogs);

  /**
   * Field initializers run before the constructor body, so the tasks receive this while context is
   * still unset. They only get the context later, through taskGroup.run.
   */
  private final TaskGroup taskGroup = createTaskGroup();

  /**
   * Instantiates a new support extract.
   *
   * @param out
   *          the printstream used for standard output.
   * @param err
   *          the printstream used for error output.
   */
  private SupportExtract(PrintStream out, PrintStream err)
  {
    super(out, err);
    this.context = new SupportToolsContext();
  }

  /**
   * Each task gets this tool, so its own printing passes through the overrides that copy into the
   * archive log.
   */
  private TaskGroup createTaskGroup()
  {
    return new TaskGroup(
        this,
        new JavaHeapDumpTask(this),
        new MonitoringDataCollectorTask(this),
        new ProcessStatisticsTask(this),
        new ConfigCollectorTask(this),
        new SystemNodeInfoTask(this),
        new ChangelogDbDataCollectorTask(this),
        new LogFilesCollectorTask(this));
  }

  /**
   * Order matters: pid lookup, argument parsing, archive path, root config, then tasks. A
   * ClientException from parsing stops the tool before any archive file is created.
   */
  @Override
  public ReturnCode run(String... args) throws ClientException
  {
    // Determine PID of server process as early as possible.
    this.context.setServerPid(getServerPid());

    // Also prints whether the instance is running and fills the context that the tasks read.
    final Path outputDirectory = parseCliArgumentsAndSetContext(args);

    // Goes through the println override, so the version also appears in supportextract.log.
    println(LocalizableMessage.raw("VERSION: " + Version.binaryVersion()));

    // May block for about a second per attempt while it claims the name with a lock file.
    final Path archivePath = generateUniqueArchivePath(outputDirectory);
    // Assigned only on the success path. Any exception propagates before the return.
    final ReturnCode code;
    // TRUNCATE_EXISTING overwrites an existing file of the same name. Resources close in reverse
    // order: ZipDirectory, then the zip stream, then the file stream.
    try (OutputStream out = Files.newOutputStream(archivePath,
                      StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                      StandardOpenOption.WRITE);
         ZipOutputStream zout = zipOutputStream(out);
         ZipDirectory dir = new ZipDirectory(zout))
    {
      // The inner finally writes the log entry even when config loading or a task throws, so the
      // failure messages reach the archive.
      try {
        this.context.setRootConfig(retrieveRootConfig());
        this.taskGroup.run(this.context, dir);
        code = ReturnCode.SUCCESS;
      } finally {
        // Runs while the zip is still open. Messages printed after this point, such as the
        // archive-written notice, are not in supportextract.log.
        addSupportExtractLogsToArchive(dir);
      }
    }
    catch (IOException e)
    {
      // Covers IOExceptions from opening the file and from closing the zip streams.
      throw ZipDirectory.internalPackagingError(e);
    }
    finally
    {
      // This finally runs on success and on failure, so the archive location is reported even when
      // a task has thrown.
      if (archivePath != null) {
        println();
        println(INFO_ARCHIVE_HAS_BEEN_WRITTEN.get(archivePath));
      }
    }

    return code;
  }

  /**
   * Tries to claim a name by locking "<archive>.lock". If another process holds that lock, it
   * waits a second and builds a fresh name; the name has one-second resolution, so the wait moves
   * it to a new timestamp. Once the lock is acquired, it holds the lock for a second, so a
   * concurrent run in the same second sees the lock, then releases it and deletes the lock file.
   */
  private Path generateUniqueArchivePath(Path outputDirectory) {
    Path archivePath = generateArchivePath(outputDirectory);

    try
    {
      FileLock fileLock = null;
      int numAttempts = 0;
      // The loop ends as soon as a lock is obtained or after MAX_UNIQUE_ARCHIVE_ATTEMPTS tries.
      while (fileLock == null && numAttempts < MAX_UNIQUE_ARCHIVE_ATTEMPTS)
      {
        numAttempts++;
        Path archiveLockPath = appendToFileName(archivePath, ".lock");
        try (FileChannel fc =
            FileChannel.open(archiveLockPath, CREATE, READ, WRITE))
        {
          fileLock = fc.tryLock();
          if (fileLock == null)
          {
            // Wait some time.
            Thread.sleep(1000);

            // Try another archive path.
            archivePath = generateArchivePath(outputDirectory);
          }
          else
          {
            // Lock acquired, wait some time.
            Thread.sleep(1000);

            // Release the lock and delete the lock file.
            fileLock.close();
            // The archive name is kept, but the lock file is removed before the archive itself is
            // written.
            Files.delete(archiveLockPath);
          }
        }
        catch (InterruptedException | IOException e)
        {
          // Only the failure of the last attempt is printed. Earlier failures retry silently with
          // the same archive path.
          if (numAttempts == MAX_UNIQUE_ARCHIVE_ATTEMPTS)
          {
            errPrintln(LocalizableMessage.valueOf(e.getMessage()));
          }

          try
          {
            // Clears a lock file left behind by the failed attempt so it does not linger in the
            // output directory.
            Files.deleteIfExists(archiveLockPath);
          }
          catch (IOException io)
          {
            // ignore
          }
        }
      }
    }
    catch (SecurityException e)
    {
      // Reports the error and falls through to return whichever path was generated last.
      errPrintln(LocalizableMessage.valueOf(e.getMessage()));
    }

    return archivePath;
  }

  /**
   * Builds "opendj-support-data-<yyyyMMdd-HHmmss>.zip" in the system default zone. Two calls
   * within the same second return the same path.
   */
  private Path generateArchivePath(Path directory)
  {
    String now = DateTimeFormatter
        .ofPattern("yyyyMMdd-HHmmss")
        .withZone(ZoneId.systemDefault())
        .format(Instant.now());
    return directory.resolve("opendj-support-data-" + now + ".zip");
  }

  private static ZipOutputStream zipOutputStream(OutputStream out)
  {
    ZipOutputStream zout = new ZipOutputStream(out);
    // DEFAULT_COMPRESSION selects the Deflater's default level.
    zout.setLevel(Deflater.DEFAULT_COMPRESSION);
    return zout;
  }

  /**
   * Initializes the server configuration from the context's config file. It is called inside run's
   * inner try, so a failure here still leaves supportextract.log in the archive.
   */
  private RootCfg retrieveRootConfig() throws ClientException
  {
    try
    {
      return new InitializationBuilder(this.context.getConfigFile())
          .initialize()
          .getRootConfig();
    }
    catch (InitializationException e)
    {
      // The InitializationException becomes a ClientException, which propagates out of run.
      throw ClientException.newClientException(e);
    }
  }

  private void addSupportExtractLogsToArchive(ZipDirectory dir)
      throws ClientException
  {
    // The entry contains everything buffered up to now, including messages printed before the
    // archive was opened.
    try (PrintWriter writer = dir.createEntry("supportextract.log"))
    {
      writer.write(archiveLogs.toString());
    }
  }

  private Path parseCliArgumentsAndSetContext(String[] args)
      throws ClientException
  {
    // Usage output goes to the tool's output stream.
    final ArgumentParser argParser =
        ArgumentParser
            .builder(SupportExtract.class.getName())
            .toolDescription(INFO_EXTRACT_TOOL_DESCRIPTION.get())
            .shortToolDescription(REF_SHORT_DESC_EXTRACT_TOOL.get())
            .versionHandler(new DirectoryServerVersionHandler())
            .usageOutputStream(getOutputStream())
            .build();

    final StringArgument outputDirectoryArg =
        StringArgument
            .builder("outputDirectory")
            .shortIdentifier('d')
            .required()
            .valuePlaceholder(INFO_EXTRACT_OUTPUT_DIRECTORY_PLACEHOLDER.get())
            .description(INFO_EXTRACT_OUTPUT_DIRECTORY.get())
            .buildAndAddToParser(argParser);

    // Bind DN option with an empty default value.
    final StringArgument bindDnArg = argParser.addArgument(bindDnArgument(""));

    final StringArgument bindPasswordArg =
        StringArgument
            .builder("bindPassword")
            .shortIdentifier('w')
            .valuePlaceholder(INFO_EXTRACT_BINDPASSWORD_PLACEHOLDER.get())
            .description(INFO_EXTRACT_BINDPASSWORD.get())
            .secret()
            .buildAndAddToParser(argParser);

    final FileBasedArgument bindPasswordFileArg =
        argParser.addArgument(bindPasswordFileArgument());

    // The default is java.home/bin when a jstack binary is there, otherwise java.home itself.
    // Because of this default, the required constraint is always satisfied.
    final StringArgument jdkToolsDirArg =
        StringArgument
            .builder("jdkToolsDirectory")
            .shortIdentifier('t')
            .defaultValue(jrePathToJdkToolPath(System.getProperty("java.home")).toString())
            .required()
            .valuePlaceholder(INFO_EXTRACT_TOOLSDIR_PLACEHOLDER.get())
            .description(INFO_EXTRACT_TOOLSDIR.get())
            .buildAndAddToParser(argParser);

    final BooleanArgument noAuditCollectingArg =
        BooleanArgument
            .builder("noAuditFiles")
            .description(INFO_EXTRACT_NOAUDIT.get())
            .buildAndAddToParser(argParser);

    final BooleanArgument noKeystoreCollectingArg =
        BooleanArgument
            .builder("noKeystoreFiles")
            .description(INFO_EXTRACT_NOKEYSTORE.get())
            .buildAndAddToParser(argParser);

    final BooleanArgument noServerInteractionArg =
        BooleanArgument
            .builder("noServerInteraction")
            .description(INFO_EXTRACT_NOSERVERINTERACTION.get())
            .buildAndAddToParser(argParser);

    final BooleanArgument needJavaHeapDumpArg =
        BooleanArgument
            .builder("needJavaHeapDump")
            .description(INFO_EXTRACT_NEEDJAVAHEAPDUMP.get())
            .buildAndAddToParser(argParser);

    // getMaxLogFiles reads the value only when isPresent reports true, and returns null otherwise.
    final IntegerArgument maxLogsFileArg =
        IntegerArgument
            .builder("maxLogFiles")
            .valuePlaceholder(INFO_EXTRACT_MAX_LOG_FILES_PLACEHOLDER.get())
            .defaultValue(100)
            .description(INFO_EXTRACT_MAX_LOG_FILES.get())
            .buildAndAddToParser(argParser);

    final StringArgument logsAfterDateArg =
        StringArgument
            .builder("logsAfterDate")
            .valuePlaceholder(INFO_EXTRACT_LOGS_AFTER_DATE_PLACEHOLDER.get())
            .description(INFO_EXTRACT_LOGS_AFTER_DATE.get())
            .buildAndAddToParser(argParser);

    final IntegerArgument serverPidArg =
        IntegerArgument
            .builder("serverPID")
            .valuePlaceholder(INFO_EXTRACT_SERVERPID_PLACEHOLDER.get())
            .description(INFO_EXTRACT_SERVERPID.get())
            .buildAndAddToParser(argParser);

    parseArguments(argParser, args);

    this.context.setNoServerInteraction(noServerInteractionArg.isPresent());
    this.context.setNeedJavaHeapDump(needJavaHeapDumpArg.isPresent());

    // Credentials are demanded only when server interaction is allowed and the server is running.
    if (!this.context.isNoServerInteraction() && this.context.isServerRunning())
    {
      println(INFO_INSTANCE_RUNNING.get());
      // && binds tighter than ||. This fails when the DN is missing, or when neither the password
      // nor the password file is given.
      if (!bindDnArg.isPresent()
          || !bindPasswordArg.isPresent() && !bindPasswordFileArg.isPresent())
      {
        throw new ClientException(ERROR_USER_DATA,
            ERR_MISSING_CREDENTIAL_ARGS.get());
      }

      // Supplying both a password and a password file is rejected, rather than one silently
      // winning.
      if (bindPasswordArg.isPresent() && bindPasswordFileArg.isPresent())
      {
        throw new ClientException(ReturnCode.CONFLICTING_ARGS,
            AdminToolMessages.ERR_CONFLICTING_PASSWORD_ARGS.get());
      }

      this.context.setBindDN(bindDnArg.getValue());
      // Exactly one password source is present here, because of the two checks above.
      this.context.setBindPassword(bindPasswordArg.isPresent()
          ? bindPasswordArg.getValue() : bindPasswordFileArg.getValue());
    }
    else
    {
      println(INFO_INSTANCE_NOT_RUNNING.get());
      // With the server stopped or interaction disabled, the tasks see empty credentials rather
      // than null.
      this.context.setBindDN("");
      this.context.setBindPassword("");
    }

    if (!outputDirectoryArg.isPresent())
    {
      throw new ClientException(ERROR_USER_DATA,
          ERR_MISSING_OUTPUTDIR_ARG.get());
    }
    final Path outputDirectory = Paths.get(outputDirectoryArg.getValue());
    try
    {
      // Creates any missing parent directories and succeeds if the directory already exists. Any
      // failure is reported as a user-data error.
      Files.createDirectories(outputDirectory);
    }
    catch (IOException e)
    {
      throw new ClientException(
          ERROR_USER_DATA,
          ERR_OUTPUT_DIRECTORY_NOT_FOUND.get(outputDirectory));
    }
    this.context.setTmpDir(outputDirectory);

    // True when the user did not override the option. The message then shows the default path that
    // will be used.
    if (Objects.equals(jdkToolsDirArg.getDefaultValue(), jdkToolsDirArg.getValue()))
    {
      println(AdminToolMessages.INFO_JDKTOOLS_DIRECTORY_DEFAULT_VALUE.get(
          '-' + "-" + jdkToolsDirArg.getLongIdentifier(), jdkToolsDirArg.getDefaultValue()));
    }
    this.context.setJdkToolsDir(Paths.get(jdkToolsDirArg.getValue()));
    this.context.setNoAuditFiles(noAuditCollectingArg.isPresent());
    this.context.setNoKeystoreFiles(noKeystoreCollectingArg.isPresent());
    this.context.setMaxLogFiles(getMaxLogFiles(maxLogsFileArg));
    this.context.setLogsAfterDate(getLogsAfterDate(logsAfterDateArg));

    // When the server is not running, this replaces the pid read from server.pid at the start of
    // run. If --serverPID is absent, the replacement is null.
    if (!this.context.isServerRunning())
    {
      this.context.setServerPid(getServerPid(serverPidArg));
    }

    return outputDirectory;
  }

  /**
   * Returns null when the option is not present. A value that cannot be read as an integer is a
   * user-data error.
   */
  private Integer getMaxLogFiles(IntegerArgument maxLogsFileArg)
      throws ClientException
  {
    if (maxLogsFileArg.isPresent())
    {
      try
      {
        return maxLogsFileArg.getIntValue();
      }
      catch (ArgumentException e)
      {
        throw new ClientException(ERROR_USER_DATA,
            ERR_INVALID_MAX_LOG_FILES.get());
      }
    }
    return null;
  }

  /**
   * Expects 14 digits, year through seconds, read in the system default zone and converted to an
   * Instant. Returns null when the option is absent. A parse failure keeps the cause in the
   * ClientException.
   */
  private Instant getLogsAfterDate(StringArgument logsAfterDateArg)
      throws ClientException
  {
    if (!logsAfterDateArg.isPresent())
    {
      return null;
    }

    try
    {
      DateTimeFormatter format = DateTimeFormatter
          .ofPattern("yyyyMMddHHmmss")
          .withZone(ZoneId.systemDefault());
      return format.parse(logsAfterDateArg.getValue(), Instant::from);
    }
    catch (DateTimeParseException e)
    {
      throw new ClientException(ERROR_USER_DATA,
          ERR_INVALID_LOG_AFTER_DATE.get(), e);
    }
  }

  /**
   * Returns null when the option is absent, or fails when the value is not an integer.
   */
  private Integer getServerPid(IntegerArgument serverPidArg)
      throws ClientException
  {
    try
    {
      return serverPidArg.isPresent() ? serverPidArg.getIntValue() : null;
    }
    catch (ArgumentException e)
    {
      throw new ClientException(ERROR_USER_DATA,
          ERR_INVALID_SERVER_PID.get());
    }
  }

  /**
   * Retrieve server pid from server.pid file in the logs directory.
   */
  private Integer getServerPid()
  {
    try {
      // Surrounding whitespace, such as a trailing newline, is stripped before parsing. A missing
      // file or non-numeric content gives null.
      return Integer.parseInt(Files.readString(this.context.getLogsDirectory()
                                                           .resolve("server.pid"))
                                   .strip());
    } catch (IOException | NumberFormatException e) {
      // Could not get the pid, but no need to return an error
      return null;
    }
  }

  /**
   * Check whether the given Java home contains the JDK tools, by the presence
   * of the jstack binary in its bin folder.
   *
   * @param jrePathStr The path (JRE or JDK) to validate.
   * @return Returns the path to the JDK tools (the /bin folder), or the given path if it looks invalid.
   */
  private Path jrePathToJdkToolPath(String jrePathStr)
  {
    final Path jrePath = Paths.get(jrePathStr);

    // Only check for jstack binary. Very likely that other binaries are there if this one is present.
    final Path jstackFile = jrePath.resolve("bin")
                                   .resolve(OperatingSystem.isWindows() ? "jstack.exe" : "jstack");
    // Example: a java.home of /opt/jdk containing bin/jstack gives /opt/jdk/bin. Without jstack,
    // /opt/jdk is returned unchanged.
    if (Files.exists(jstackFile)) {
      return jstackFile.getParent();
    } else {
      return jrePath;
    }
  }

  /**
   * Each override below calls the console method first, then appends the same text to the archive
   * buffer with the matching tag.
   */
  @Override
  public void errPrintln()
  {
    super.errPrintln();
    printlnArchive(ERROR, LocalizableMessage.EMPTY);
  }

  @Override
  public void errPrintln(LocalizableMessage msg)
  {
    super.errPrintln(msg);
    printlnArchive(ERROR, msg);
  }

  @Override
  public void errPrintln(LocalizableMessage msg, int columns)
  {
    super.errPrintln(msg, columns);
    // The columns value becomes the number of indent spaces in the archive line. For example, 80
    // columns gives 80 spaces before the message.
    printlnArchive(ERROR, msg, columns);
  }

  @Override
  public void errPrintVerboseMessage(LocalizableMessage msg)
  {
    super.errPrintVerboseMessage(msg);
    printlnArchive(ERROR, msg);
  }

  @Override
  public void print(LocalizableMessage msg)
  {
    super.print(msg);
    // Written with no timestamp, tag or newline. The next archived line's prefix therefore follows
    // on the same line.
    this.archivePrintStream.print(msg.toString(ENGLISH));
  }

  @Override
  public void println()
  {
    super.println();
    printlnArchive(INFO, LocalizableMessage.EMPTY);
  }

  @Override
  public void println(LocalizableMessage msg)
  {
    super.println(msg);
    printlnArchive(INFO, msg);
  }

  @Override
  public void println(LocalizableMessage msg, int columns)
  {
    super.println(msg, columns);
    printlnArchive(INFO, msg, columns);
  }

  @Override
  public void printlnSurroundedByBlankLines(LocalizableMessage message)
  {
    super.printlnSurroundedByBlankLines(message);
    // The blank lines are not copied. The archive gets one tagged line.
    printlnArchive(INFO, message);
  }

  @Override
  public void errPrintlnSurroundedByBlankLines(LocalizableMessage errorMessage)
  {
    super.errPrintlnSurroundedByBlankLines(errorMessage);
    printlnArchive(ERROR, errorMessage);
  }

  @Override
  protected void logVerboseMessage(String logMessage)
  {
    super.logVerboseMessage(logMessage);
    // Verbose messages are archived with the INFO tag, even though errPrintVerboseMessage uses
    // ERROR.
    printlnArchive(INFO, logMessage, 0);
  }

  private void printlnArchive(String tag, LocalizableMessage message)
  {
    printlnArchive(tag, message, 0);
  }

  private void printlnArchive(String tag, LocalizableMessage message, int indent)
  {
    // Always renders in English, regardless of the locale used on the console.
    printlnArchive(tag, message.toString(Locale.ENGLISH), indent);
  }

  /**
   * Writes one line: formatted time, a space, the tag, three spaces, indent spaces, then the
   * message.
   */
  private void printlnArchive(String tag, String message, int indent)
  {
    this.archivePrintStream.print(ZonedDateTime.now().format(DATE_TIME_FORMATTER));
    this.archivePrintStream.print(" " + tag + "   ");

    for (int i = 0; i < indent; i++)
    {
      this.archivePrintStream.print(" ");
    }

    this.archivePrintStream.println(message);
  }
}
