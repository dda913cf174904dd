/*
 * Gathers server log files into the support package under the "logs" scope. run reads the server
 * configuration through ConfigFileReader, then collectFiles walks the backends (adding three JE
 * diagnostic files from each database directory and logging its jdb file count), each family of
 * log publishers, the GC logs named in java.properties, and finally server.out. Publisher log
 * files that match the configured base name plus optional timestamp, index and .gz suffixes are
 * sorted newest first by the date in their names, then filtered by the context's after-date and
 * maximum-count limits. Failures on single files are logged and skipped, while a failure adding
 * server.out is rethrown as a ClientException.
 */
package org.evdevex.server.tools.supportextract;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static org.evdevex.messages.AdminToolMessages.*;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.evdevex.server.tools.supportextract.ConfigFileReader.BackendInfo;
import org.evdevex.server.tools.supportextract.ConfigFileReader.LogPublisherInfo;

final class LogFilesCollectorTask extends SupportToolsBaseTask
{
  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();
  /**
   * Matches 14 digits in year-to-second order followed by a literal Z, the timestamp carried by
   * rotated log names; SimpleDateFormat keeps parse state, so this instance belongs to one task
   * and is used only by parseDateFromLogFilename.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
  /**
   * Set by run before collectFiles is called; every collection step reads its backend and
   * publisher lists from it.
   */
  private ConfigFileReader reader;



  @Override
  int run() throws ClientException
  {
    reader = new ConfigFileReader(getContext().getConfigFile());
    return collectFiles();
  }

  @Override
  public String getPackageScope()
  {
    return "logs";
  }

  private int collectFiles() throws ClientException
  {
    logger.info(INFO_COLLECTING_BACKEND_INFO);
    // Each backend is pushed as its own level in the package, so its JE files land under the
    // backend id.
    packageJELogFiles(reader.getBackends());

    logger.info(INFO_COLLECTING_LOG_FILES);

    packageLogPublisherFiles(reader.getAccessLogPublisherInfo());
    packageLogPublisherFiles(reader.getHttpLogPublisherInfo());
    packageLogPublisherFiles(reader.getJsonAccessLogPublisherInfo());
    packageLogPublisherFiles(reader.getJsonHttpAccessLogPublisherInfo());
    if (getContext().isNoAuditFiles())
    {
      logger.info(LocalizableMessage.valueOf(" * ( " + INFO_SKIPPING_AUDIT.get() + " ) *"));
    }
    else
    {
      packageLogPublisherFiles(reader.getAuditLogPublisherInfo());
    }
    packageLogPublisherFiles(reader.getErrorLogPublisherInfo());
    packageLogPublisherFiles(reader.getDebugLogPublisherInfo());
    packageGCLogFiles();

    try
    {
      // A missing server.out is not an error, but a failure while adding an existing one aborts
      // the whole task.
      Path serverOutPath = Paths.get(getContext().getLogsDirectory(), "server.out");
      if(Files.exists(serverOutPath))
      {
        getContext().getPackageManager().addFile(serverOutPath);
      }
    }
    catch (Exception e)
    {
      logger.error(LocalizableMessage.valueOf(e.getMessage()));
      throw ClientException.newClientException(e);
    }

    return ReturnCode.SUCCESS.intValue();
  }

  private void packageJELogFiles(List<BackendInfo> backends)
  {
    for (BackendInfo backend : backends)
    {
      try
      {
        // The matching pop sits in finally, so an error in one backend cannot leave later backends
        // nested under its id.
        getContext().getPackageManager().push(backend.getBackendId());
        Path backendPath;
        // A relative database directory is resolved against the instance directory, so "db" with
        // backend "userRoot" becomes instance/db/userRoot.
        if (Paths.get(backend.getDbDir()).isAbsolute())
        {
          backendPath = Paths.get(backend.getDbDir(), backend.getBackendId());
        }
        else
        {
          backendPath = Paths.get(getContext().getInstanceDirectory(), backend.getDbDir(), backend.getBackendId());
        }
        File f = backendPath.toFile();
        // File.listFiles returns null when the path is not a readable directory, and the resulting
        // NullPointerException is caught below, so none of that backend's JE files are added.
        int jdbCount = f.listFiles(file -> file.isFile() && file.toString().contains("jdb")).length;
        logger.info(LocalizableMessage.raw(" - " + backend.getBackendId() + ": total jdb files " + jdbCount));

        for (String name : new String[] {"je.info.0", "je.config.csv", "je.stat.csv" })
        {
          // Each file gets its own try so one missing file does not stop the other two from being
          // added.
          try
          {
            getContext().getPackageManager().addFile(Paths.get(backendPath.toString(), name));
          }
          catch (Exception e)
          {
            logger.error(LocalizableMessage.valueOf(e.getMessage()));
          }
        }
      }
      catch (Exception e)
      {
        logger.error(LocalizableMessage.valueOf(e.getMessage()));
      }
      finally
      {
        getContext().getPackageManager().pop();
      }
    }
    logger.info(LocalizableMessage.valueOf(" - Adding je.info.0, je.config.csv and je.stat.csv"));
  }

  private void packageLogPublisherFiles(List<LogPublisherInfo> logPublishers)
  {
    for (LogPublisherInfo info : logPublishers)
    {
      Path logPath = logPath(info.getLogDirectory(), info.getLogFile());
      String logFileName = logPath.getFileName().toString();

      logger.info(LocalizableMessage.valueOf(" * " + logPath.toString() + " *"));

      ArrayList<Path> sortedLogPaths = new ArrayList<>();

      // The base name is quoted with \Q..\E so dots in it match literally; the tail allows an
      // optional 14-digit timestamp with Z, a numeric index and .gz, so base "access" matches
      // "access", "access.1" and "access.1.gz".
      DirectoryStream.Filter<Path> filter = file ->
          file.getFileName().toString().matches(
              "^\\Q" + logFileName + "\\E\\.?(([0-9]){14})?Z?(\\.[0-9]{1,})?(\\.gz)?$");

      try(DirectoryStream<Path> ds = Files.newDirectoryStream(logPath.getParent(), filter))
      {
        for (Path path : ds)
        {
          Date fileDate = parseDateFromLogFilename(path);
          if (fileDate != null)
          {
            sortedLogPaths.add(path);
          }
        }
      }
      catch (IOException e)
      {
        logger.error(LocalizableMessage.valueOf(e.getMessage()));
      }

      LogFilesCollectorTask thisTask = this;

      // Newest first: a name without a parsable timestamp, such as the live "access" file, is
      // dated at the current time and so sorts ahead of rotated files.
      Collections.sort(sortedLogPaths,
          new Comparator<Path>()
          {
            @Override
            public int compare(Path p1, Path p2)
            {
              Date date1 = thisTask.parseDateFromLogFilename(p1);
              Date date2 = thisTask.parseDateFromLogFilename(p2);

              if (date1.compareTo(date2) < 0)
              {
                return 1;
              }
              else if (date1.compareTo(date2) > 0)
              {
                return -1;
              }
              else
              {
                return 0;
              }
            }
          });

      // One-based rank in the newest-first order; it advances for every file, including ones
      // skipped or failing to add.
      int logNumber = 1;

      Date afterDate = getContext().getLogsAfterDate();
      Number maxLogFiles = getContext().getMaxLogFiles();

      for (Path path : sortedLogPaths)
      {
        try
        {
          if (isEligibleForCollection(path, afterDate, maxLogFiles, logNumber))
          {
            getContext().getPackageManager().addFile(path);
          }
        }
        catch (Exception e)
        {
          logger.error(LocalizableMessage.valueOf(e.getMessage()));
        }

        logNumber++;
      }
    }
  }

  /**
   * With neither limit set every file qualifies; otherwise meeting either limit is enough, so with
   * maxLogFiles 2 and no after-date, ranks 1 and 2 are added and rank 3 is not.
   */
  private boolean isEligibleForCollection(Path path, Date afterDate, Number maxLogFiles, int logNumber)
  {
    return ((afterDate == null && maxLogFiles == null) ||
        (afterDate != null && afterDate.compareTo(parseDateFromLogFilename(path)) < 0) ||
        (maxLogFiles != null && maxLogFiles.intValue() >= logNumber));
  }

  /**
   * When either part is missing only the file name goes to instancePath; otherwise the directory
   * and file name are joined first.
   */
  private Path logPath(String logDirectory, String logFile)
  {
    if (logDirectory == null || logFile == null)
    {
      return instancePath(logFile);
    }
    else
    {
      return instancePath(Paths.get(logDirectory, logFile).toString());
    }
  }

  /**
   * Splits the file name on dots and tries each component from last to first, keeping the first
   * that parses as a timestamp; parsing with a ParsePosition returns null instead of throwing, so
   * "access.<14 digits>Z.gz" fails on "gz" and then parses the middle part.
   */
  private Date parseDateFromLogFilename(Path path)
  {
    Date date = null;

    String basename = path.toFile().getName();

    String[] components = basename.split("\\.");

    int index = components.length;

    do
    {
      index--;
      date = dateFormat.parse(components[index], new ParsePosition(0));
    }
    while (date == null && index != 0);

    // With no timestamp found the current time is returned, so callers never see null.
    return (date == null) ? new Date() : date;
  }

  /**
   * Reads java.properties next to the config file and returns false when it is missing or
   * unreadable or when start-ds.java-args enables no GC logging; otherwise it returns true, even
   * if no file was collected.
   */
  boolean packageGCLogFiles()
  {
    Path configFilePath = Paths.get(getContext().getConfigFile());
    Path configDirPath = configFilePath.getParent();
    Path javaPropertiesPath = Paths.get(configDirPath.toString(), "java.properties");

    Properties prop = new Properties();
    BufferedReader reader;
    try
    {
      // Opened outside the try-with-resources so a missing file gives its own error message before
      // the reader is closed below.
      reader = new BufferedReader(new FileReader(javaPropertiesPath.toFile()));
    }
    catch (FileNotFoundException e)
    {
      logger.error(ERROR_NO_JAVA_PROPERTIES);
      return false;
    }

    try (BufferedReader propertiesReader = reader)
    {
      updateProperties(propertiesReader, prop);
    }
    catch (IOException e)
    {
      logger.error(ERROR_LOADING_JAVA_PROPERTIES.get(e.getMessage()));
      return false;
    }
    String startDsArgs = prop.getProperty("start-ds.java-args");
    if (startDsArgs == null || !containsGcLogsArgs(startDsArgs))
    {
      logger.info(INFO_NO_GC_LOGGING);
      return false;
    }
    logger.info(INFO_COLLECTING_GC_LOG_FILES);

    Path fullGcLogPath = getGcLogParam(startDsArgs);
    // A relative GC log path is made absolute against this tool's working directory before taking
    // its parent.
    Path gcLogPath = fullGcLogPath.toAbsolutePath().getParent();
    // The %p and %t placeholders become glob wildcards, so "gc-%p.log" is searched as "gc-*.log",
    // and with rotation enabled as "gc-*.log.*" to reach numbered files such as "gc-*.log.0".
    String gcLogFile = fullGcLogPath.getFileName().toString().replaceAll("%[pt]", "*");

    if (containsGCLogRotationArg(startDsArgs))
    {
      gcLogFile += ".*";
    }

    boolean filesCollected = false;
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(gcLogPath, gcLogFile) )
    {
      for (Path path : ds)
      {
        // Only regular files are packaged, and links are not followed when checking.
        if( Files.isRegularFile(path, NOFOLLOW_LINKS))
        {
          try
          {
            getContext().getPackageManager().addFile(path);
            logger.info(LocalizableMessage.valueOf("- " + path.toString()));
            filesCollected = true;
          }
          catch (ClientException e)
          {
            logger.info(LocalizableMessage.valueOf(e.getMessage()));
          }
        }
      }
    }
    catch (IOException e)
    {
      logger.info(LocalizableMessage.valueOf(" " + e.getMessage() + " file exception"));
    }
    if (!filesCollected)
    {
      logger.info(LocalizableMessage.valueOf(" - GC log files not collected"));
    }

    return true;
  }

  /**
   * Takes the first space-separated token that names a GC log option and uses the text after its
   * first colon, so "-Xloggc:logs/gc.log" yields "logs/gc.log".
   */
  private Path getGcLogParam(String args)
  {
    for (String element : args.split(" "))
    {
      if (containsGcLogsArgs(element))
      {
        return Paths.get(element.split(":")[1]);
      }
    }

    //We should never end up here since containsGcLogsArgs(startDsArgs) has returned true before
    throw new IllegalStateException("We should never end up here since containsGcLogsArgs(startDsArgs) has returned true before");
  }

  private boolean containsGcLogsArgs(String args)
  {
    return args.contains("Xloggc") || args.contains("Xverbosegclog");
  }

  private boolean containsGCLogRotationArg(String args)
  {
    return args.contains("UseGCLogFileRotation");
  }

  /**
   * Updates the content of the provided {@link Properties} with those found
   * inside the provided {@link BufferedReader}.
   * @param reader
   *            the reader contain few of the java.properties
   * @param properties output parameter
   * @throws IOException If there is any issue when processing the reader.
   */
  static void updateProperties(BufferedReader reader, Properties properties)
      throws IOException
  {
    // Keys come from the first line before '=' and are dropped if they contain a space; a line
    // ending in space-backslash continues the value, so "start-ds.java-args=-server \" followed by
    // "-Xmx1g" stores "-server -Xmx1g".
    String line;
    boolean slashInLastLine = false;
    String key = null;
    StringBuilder sbValue = null;
    while ((line = reader.readLine()) != null)
    {
      line = line.trim();
      // Comment lines leave slashInLastLine unchanged, so a continuation carries over a comment
      // line.
      if (line.startsWith("#"))
      {
        continue; // this is a commented out line.
      }
      if (!slashInLastLine)
      {
        key = null;
        sbValue = new StringBuilder();
        int index = line.indexOf('=');
        // Index greater than zero excludes lines starting with '=', which get no key.
        if (index > 0)
        {
          key = line.substring(0, index);
          // if there is a space this is not in the expected format
          if (key.indexOf(' ') != -1)
          {
            key = null;
          }
        }
      }
      // Check for line continuation symbol
      boolean hasSlash = line.endsWith(" \\");
      if (hasSlash)
      {
        line = line.substring(0, line.length()-1);
      }

      String lineValue = null;
      if (slashInLastLine)
      {
        lineValue = line;
      }
      else if (key != null) // this is the first line
      {
        int index = line.indexOf('=');
        // For "key=" nothing is appended, but sbValue was just reset, so the key is stored with an
        // empty value.
        if (index != -1 && index+1 < line.length())
        {
          lineValue = line.substring(index + 1);
        }
      }
      if (lineValue != null && !lineValue.isEmpty())
      {
        if (sbValue == null)
        {
          sbValue = new StringBuilder();
        }
        sbValue.append(lineValue);
      }
      // Line continuation found, don't save yet.
      if (!hasSlash && key != null && sbValue != null)
      {
        properties.put(key, sbValue.toString());
      }
      // Remembered so the next line is read as more of this value instead of a new key.
      slashInLastLine = hasSlash;
    }
  }
}
