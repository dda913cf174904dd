/*
 * Holds what the support-extract tasks share about one run. The instance directory is fixed when
 * the object is built, and every other path here is resolved from it. Whether the server runs is
 * asked once and then remembered. The remaining values start empty (null for the boxed and object
 * fields, false for the flags) and stay so until their setters run, so they must be set before any
 * task reads them.
 */
package org.evdevex.server.tools.supportextract;

import java.nio.file.Path;
import java.time.Instant;

import org.braledex.opendj.server.config.server.RootCfg;
import org.braledex.opendj.setup.model.Installation;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.util.StaticUtils;

/** What the support-extract tool knows about the instance and the options given, shared by its tasks. */
final class SupportToolsContext
{
  /**
   * Read once at construction, so every path this object returns stays under the same instance
   * even if the installation's notion of it changes later.
   */
  private final Path instanceDirectory = Installation.instancePath();
  /**
   * Boxed so that null can mean not yet asked, which isServerRunning tells apart from a remembered
   * false.
   */
  private Boolean serverRunning;
  /**
   * Null until setServerPid is called; callers must allow for no known process id.
   */
  private Integer serverPid;
  private RootCfg rootConfig;
  private Path tmpDir;
  private Path jdkToolsDir;
  private boolean noServerInteraction;
  private boolean needJavaHeapDump;
  private boolean noAuditFiles;
  private boolean noKeystoreFiles;
  private String bindDN;
  private String bindPassword;
  /**
   * Boxed, so null stays distinct from any count until setMaxLogFiles is called.
   */
  private Integer maxLogFiles;
  /**
   * Null until setLogsAfterDate is called.
   */
  private Instant logsAfterDate;

  Path getInstanceDirectory()
  {
    return instanceDirectory;
  }

  Path getConfigFile()
  {
    return instanceDirectory.resolve(Installation.CONFIG_FILE_RELATIVE_PATH);
  }

  Path getLogsDirectory()
  {
    return instanceDirectory.resolve("logs");
  }

  Path getServerOutPath()
  {
    return getLogsDirectory().resolve("server.out");
  }

  Path getServerOutCopyPath()
  {
    return getLogsDirectory().resolve("server.out.copy");
  }

  /** Resolves a path of the configuration, which may be relative to the instance directory. */
  Path instancePath(Path path)
  {
    return instanceDirectory.resolve(path);
  }

  Path instancePath(String path)
  {
    return instancePath(Path.of(path));
  }

  /** Tells whether the server runs; the answer of the first call is kept. */
  boolean isServerRunning()
  {
    if (serverRunning == null)
    {
      serverRunning = StaticUtils.isServerRunning(DirectoryServer.getInstance().getEnvironmentConfig());
    }
    return serverRunning;
  }

  Integer getServerPid()
  {
    return serverPid;
  }

  void setServerPid(Integer serverPid)
  {
    this.serverPid = serverPid;
  }

  RootCfg getRootConfig()
  {
    return rootConfig;
  }

  void setRootConfig(RootCfg rootConfig)
  {
    this.rootConfig = rootConfig;
  }

  Path getTmpDir()
  {
    return tmpDir;
  }

  void setTmpDir(Path tmpDir)
  {
    this.tmpDir = tmpDir;
  }

  Path getJdkToolsDir()
  {
    return jdkToolsDir;
  }

  void setJdkToolsDir(Path jdkToolsDir)
  {
    this.jdkToolsDir = jdkToolsDir;
  }

  boolean isNoServerInteraction()
  {
    return noServerInteraction;
  }

  void setNoServerInteraction(boolean noServerInteraction)
  {
    this.noServerInteraction = noServerInteraction;
  }

  boolean isNeedJavaHeapDump()
  {
    return needJavaHeapDump;
  }

  void setNeedJavaHeapDump(boolean needJavaHeapDump)
  {
    this.needJavaHeapDump = needJavaHeapDump;
  }

  boolean isNoAuditFiles()
  {
    return noAuditFiles;
  }

  void setNoAuditFiles(boolean noAuditFiles)
  {
    this.noAuditFiles = noAuditFiles;
  }

  boolean isNoKeystoreFiles()
  {
    return noKeystoreFiles;
  }

  void setNoKeystoreFiles(boolean noKeystoreFiles)
  {
    this.noKeystoreFiles = noKeystoreFiles;
  }

  String getBindDN()
  {
    return bindDN;
  }

  void setBindDN(String bindDN)
  {
    this.bindDN = bindDN;
  }

  String getBindPassword()
  {
    return bindPassword;
  }

  void setBindPassword(String bindPassword)
  {
    this.bindPassword = bindPassword;
  }

  Integer getMaxLogFiles()
  {
    return maxLogFiles;
  }

  void setMaxLogFiles(Integer maxLogFiles)
  {
    this.maxLogFiles = maxLogFiles;
  }

  Instant getLogsAfterDate()
  {
    return logsAfterDate;
  }

  void setLogsAfterDate(Instant logsAfterDate)
  {
    this.logsAfterDate = logsAfterDate;
  }
}
