/*
 * Answers lookups against the server's LDIF configuration file: keystore and truststore settings,
 * HTTP endpoint configuration locations, enabled backends and their database directories, LDIF and
 * task backing files, and log publisher file locations. Every query reopens the file and scans it
 * from the start, through listEntriesWithClass (matching by objectClass value) or getEntry
 * (matching by DN). No state is kept beyond the path, so calls may come in any order, but each one
 * costs a full read. Read failures become a ClientException with ERROR_UNEXPECTED, and results
 * come back as the small holder classes at the end.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldif.LdifEntryReader;
import org.evdevex.messages.AdminToolMessages;

/**
 * Extracts the required information from the config.ldif.
 */
final class ConfigFileReader
{
  private final Path configFilePath;

  /**
   * Gets the info of the keystores for this instance.
   *
   * @return  Returns the list of keystore info for the keystores of this
   *          instance.
   * @throws ClientException
   *           If a file system error occurs.
   */
  List<KeystoreInfo> getKeystoreInfo() throws ClientException
  {
    // Key manager entries use the "ds-cfg-key" prefix; trust manager providers and trust store
    // backends share "ds-cfg-trust". As a result, key stores come first in the results, followed
    // by trust stores.
    final List<KeystoreInfo> results = new ArrayList<>();
    final List<Entry> kmEntries =
        listEntriesWithClass("ds-cfg-file-based-key-manager-provider");
    getKeystoreInfos(kmEntries, "ds-cfg-key", results);
    final List<Entry> tmEntries =
        listEntriesWithClass("ds-cfg-file-based-trust-manager-provider");
    // listEntriesWithClass returns a new ArrayList, so appending to it here is allowed.
    tmEntries.addAll(listEntriesWithClass("ds-cfg-trust-store-backend"));
    getKeystoreInfos(tmEntries, "ds-cfg-trust", results);
    return results;
  }

  /**
   * For the prefix "ds-cfg-trust", this reads ds-cfg-trust-store-pin-file, -store-pin, -store-type
   * and -store-file. The pin, pin file and type may each be null.
   */
  private void getKeystoreInfos(List<Entry> entries, final String attrPrefix,
      List<KeystoreInfo> results)
  {
    for (Entry entry : entries)
    {
      final KeystoreInfo ksInfo = new KeystoreInfo();
      ksInfo.setPinFilePath(
          entry.parseAttribute(attrPrefix + "-store-pin-file").asString());
      ksInfo.setPin(
          entry.parseAttribute(attrPrefix + "-store-pin").asString());
      ksInfo.setKeyStoreType(
          entry.parseAttribute(attrPrefix + "-store-type").asString());
      final String file =
          entry.parseAttribute(attrPrefix + "-store-file").asString();
      // Entries with no store file are dropped, so every result has a non-null storePath.
      if (file != null)
      {
        ksInfo.setStorePath(file);
        results.add(ksInfo);
      }
    }
  }

  /**
   * Constructor for the ConfigFileReader.
   *
   * @param configFilePath
   *          The path of the configuration file to use.
   */
  ConfigFileReader(final Path configFilePath)
  {
    this.configFilePath = configFilePath;
  }

  /**
   * Constructor for the ConfigFileReader.
   *
   * @param configFile
   *          The configuration file to use.
   */
  ConfigFileReader(String configFile)
  {
    this(Paths.get(configFile));
  }

  /**
   * Gets the list of http endpoints for this server instance.
   *
   * @return the list of endpoint records for this instance.
   * @throws Exception
   *           If ldif configFilePath reading exception occurs.
   */
  List<EndPoint> getHttpEndpoints() throws Exception
  {
    List<EndPoint> endpoints = new ArrayList<>();

    // first get endpoints configured under the rest2ldap endpoint place.
    List<Entry> entries = listEntriesWithClass("ds-cfg-rest2ldap-endpoint");
    for (Entry entry : entries)
    {
      final String endpointConfigDir =
          entry.parseAttribute("ds-cfg-config-directory").asString();
      // A missing base path becomes "", and stripSlash then removes leading slashes, so "//api"
      // becomes "api".
      final String basePath = entry.parseAttribute("ds-cfg-base-path").asString("");

      if (endpointConfigDir != null)
      {
        final EndPoint endPointRecord = new EndPoint();
        endPointRecord.setConfigDirectory(endpointConfigDir);
        endPointRecord.setBasePath(stripSlash(basePath));
        endpoints.add(endPointRecord);
      }
    }

    entries = listEntriesWithClass("ds-cfg-http-connection-handler");
    for (Entry entry : entries)
    {
      // For connection handlers, the config file path is stored in the configDirectory field, and
      // the base path is always empty.
      final String endpointConfigDir =
          entry.parseAttribute("ds-cfg-config-file").asString();
      if (endpointConfigDir != null)
      {
        final EndPoint endpointRecord = new EndPoint();
        endpointRecord.setConfigDirectory(endpointConfigDir);
        endpointRecord.setBasePath("");
        endpoints.add(endpointRecord);
      }
    }
    return endpoints;
  }

  /**
   * The id is concatenated straight into the DN; for example, "userRoot" gives
   * "ds-cfg-backend-id=userRoot,cn=Backends,cn=config".
   */
  Path getBackendPath(final String backendId) throws ClientException
  {
    return getPathFromEntry(
        "ds-cfg-backend-id=" + backendId + ",cn=Backends,cn=config",
        "ds-cfg-ldif-file");
  }

  Path getTasksPath() throws ClientException
  {
    return getPathFromEntry("ds-cfg-backend-id=tasks,cn=Backends,cn=config",
        "ds-cfg-task-backing-file");
  }

  /**
   * Returns null when no entry has this DN or the entry lacks the attribute. The value is used as
   * written, so a relative path is not resolved against anything.
   */
  private Path getPathFromEntry(String dn, String attributeDescription)
      throws ClientException
  {
    final Entry entry = getEntry(Dn.valueOf(dn));
    if (entry != null)
    {
      final String taskFile = entry.parseAttribute(attributeDescription)
          .asString();
      if (taskFile != null)
      {
        return Paths.get(taskFile);
      }
    }
    return null;
  }

  private Entry getEntry(Dn dn) throws ClientException
  {
    // try-with-resources closes the reader on the early return, on the not-found return and on
    // error. The scan stops at the first matching entry.
    try (LdifEntryReader configReader =
        new LdifEntryReader(Files.newInputStream(configFilePath)))
    {
      while (configReader.hasNext())
      {
        final Entry entry = configReader.readEntry();
        // The comparison is between Dn objects, not raw strings.
        if (entry.getName().equals(dn))
        {
          return entry;
        }
      }
      return null;
    }
    catch (IOException e)
    {
      // Only IOException is wrapped; any other exception raised while parsing propagates
      // unchanged.
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED,
          AdminToolMessages.ERR_CONFIG_READ.get(
              configFilePath, e.getLocalizedMessage()), e);
    }
  }

  private String stripSlash(final String value)
  {
    String strippedValue = value;
    // The loop removes every leading slash, and the isEmpty check stops it at "", so "/" yields
    // "". Trailing slashes are kept.
    while (!strippedValue.isEmpty() && strippedValue.charAt(0) == '/')
    {
      strippedValue = strippedValue.substring(1);
    }
    return strippedValue;
  }

  List<LogPublisherInfo> getAuditLogPublisherInfo() throws ClientException
  {
    return getLogPublisherInfo("ds-cfg-file-based-audit-log-publisher", null);
  }

  List<LogPublisherInfo> getAccessLogPublisherInfo() throws ClientException
  {
    return getLogPublisherInfo("ds-cfg-file-based-access-log-publisher", null);
  }

  List<LogPublisherInfo> getJsonAccessLogPublisherInfo() throws ClientException
  {
    // The JSON publishers pass a default file name for entries that set neither a log file nor a
    // file name prefix; the other publishers pass null.
    return getLogPublisherInfo("ds-cfg-json-file-access-log-publisher",
        Constants.JSON_ACCESS_FILENAME);
  }

  List<LogPublisherInfo> getJsonHttpAccessLogPublisherInfo() throws ClientException
  {
    return getLogPublisherInfo("ds-cfg-json-file-http-access-log-publisher",
        Constants.JSON_HTTP_ACCESS_FILENAME);
  }

  List<LogPublisherInfo> getErrorLogPublisherInfo() throws ClientException
  {
    return getLogPublisherInfo("ds-cfg-file-based-error-log-publisher", null);
  }

  List<LogPublisherInfo> getHttpLogPublisherInfo() throws ClientException
  {
    return getLogPublisherInfo("ds-cfg-file-based-http-access-log-publisher", null);
  }

  List<LogPublisherInfo> getDebugLogPublisherInfo() throws ClientException
  {
    return getLogPublisherInfo("ds-cfg-file-based-debug-log-publisher", null);
  }

  /**
   * Each matching entry yields exactly one LogPublisherInfo, even when both its directory and its
   * file are null.
   */
  private List<LogPublisherInfo> getLogPublisherInfo(
      final String logType, String defaultLogName) throws ClientException
  {
    final List<LogPublisherInfo> logPublishers = new ArrayList<>();
    List<Entry> entries = listEntriesWithClass(logType);
    for (Entry entry : entries)
    {
      final Attribute logDirectoryAttr = entry.getAttribute(
          "ds-cfg-log-directory");
      // Only the first value of a multi-valued directory attribute is used.
      final String logDirectory = logDirectoryAttr != null
          ? logDirectoryAttr.firstValueAsString() : null;
      final Attribute logFileAttr = entry.getAttribute("ds-cfg-log-file");
      final Attribute logFilePrefix =
          entry.getAttribute("ds-cfg-log-file-name-prefix");
      final String logFile;
      // Precedence is: an explicit ds-cfg-log-file, then the prefix plus ".audit.json" (prefix
      // "ldap-access" gives "ldap-access.audit.json"), then the default name.
      if (logFileAttr != null)
      {
        logFile = logFileAttr.firstValueAsString();
      }
      else if (logFilePrefix != null)
      {
        logFile = logFilePrefix.firstValueAsString() + ".audit.json";
      }
      else
      {
        logFile = defaultLogName;
      }
      logPublishers.add(new LogPublisherInfo(logDirectory, logFile));
    }
    return logPublishers;
  }

  private List<Entry> listEntriesWithClass(String objectClass) throws ClientException
  {
    try (LdifEntryReader configReader =
        new LdifEntryReader(Files.newInputStream(configFilePath)))
    {
      final List<Entry> entryList = new ArrayList<>();
      while (configReader.hasNext())
      {
        final Entry entry = configReader.readEntry();
        // An entry is kept when its objectClass attribute holds the requested value; the order of
        // the file is preserved.
        if (entry.containsAttribute("objectClass", objectClass))
        {
          entryList.add(entry);
        }
      }
      return entryList;
    }
    catch (IOException e)
    {
      throw new ClientException(ReturnCode.ERROR_UNEXPECTED,
          AdminToolMessages.ERR_CONFIG_READ.get(
              configFilePath, e.getLocalizedMessage()), e);
    }
  }

  List<BackendInfo> getBackends() throws ClientException
  {
    List<BackendInfo> backendIds = new ArrayList<>();
    List<Entry> entries = listEntriesWithClass("ds-cfg-backend");
    for (Entry entry : entries)
    {
      final String backendId =
          entry.parseAttribute("ds-cfg-backend-id").asString();
      // A missing ds-cfg-enabled counts as false, so only backends explicitly enabled and having
      // both an id and a database directory are returned.
      final boolean isEnabled =
          entry.parseAttribute("ds-cfg-enabled").asBoolean(false);
      final String dbDir =
          entry.parseAttribute("ds-cfg-db-directory").asString();
      if (isEnabled && backendId != null && dbDir != null)
      {
        backendIds.add(new BackendInfo(backendId, dbDir));
      }
    }
    return backendIds;
  }

  static final class EndPoint
  {
    /**
     * The base path starts as "" rather than null, so an endpoint whose base path is never set
     * still yields "".
     */
    private String basePath = "";
    private String configDirectory;

    String getBasePath()
    {
      return basePath;
    }

    String getConfigDirectory()
    {
      return configDirectory;
    }

    void setBasePath(final String basePath)
    {
      this.basePath = basePath;
    }

    void setConfigDirectory(String configDirectory)
    {
      this.configDirectory = configDirectory;
    }
  }

  /**
   * Holds values exactly as read from the configuration. Apart from storePath, any field may be
   * null.
   */
  static final class KeystoreInfo
  {
    private String keyStoreType;
    private String storePath;
    private String pinFilePath;
    private String pin;

    String getKeyStoreType()
    {
      return keyStoreType;
    }

    String getPin()
    {
      return pin;
    }

    String getPinFilePath()
    {
      return pinFilePath;
    }

    String getStorePath()
    {
      return storePath;
    }

    void setKeyStoreType(String keyStoreType)
    {
      this.keyStoreType = keyStoreType;
    }

    void setPin(String pin)
    {
      this.pin = pin;
    }

    void setPinFilePath(String pinFilePath)
    {
      this.pinFilePath = pinFilePath;
    }

    void setStorePath(String storePath)
    {
      this.storePath = storePath;
    }
  }

  static final class BackendInfo
  {
    private String dbDir;
    private String backendId;

    /**
     * The constructor is private, so only ConfigFileReader creates instances, through getBackends.
     */
    private BackendInfo(String backendId, String dbDir)
    {
      setBackendId(backendId);
      setDbDir(dbDir);
    }

    String getBackendId()
    {
      return backendId;
    }

    String getDbDir()
    {
      return dbDir;
    }

    void setBackendId(String backendId)
    {
      this.backendId = backendId;
    }

    void setDbDir(String dbDir)
    {
      this.dbDir = dbDir;
    }
  }

  static final class LogPublisherInfo
  {
    private String logDirectory;
    private String logFile;

    /**
     * The constructor is private, so instances come only from getLogPublisherInfo; either argument
     * may be null.
     */
    private LogPublisherInfo(String logDirectory, String logFile)
    {
      setLogFile(logFile);
      setLogDirectory(logDirectory);
    }

    String getLogDirectory()
    {
      return logDirectory;
    }

    String getLogFile()
    {
      return logFile;
    }

    void setLogDirectory(String logDirectory)
    {
      this.logDirectory = logDirectory;
    }

    void setLogFile(String logFile)
    {
      this.logFile = logFile;
    }
  }

}
