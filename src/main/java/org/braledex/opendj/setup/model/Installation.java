package org.braledex.opendj.setup.model;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The paths of the installation: where the binaries are, and the instance they run. */
public final class Installation
{
  /** The configuration file, relative to the instance path. */
  public static final Path CONFIG_FILE_RELATIVE_PATH = Paths.get("config", "config.ldif");

  private Installation()
  {
  }

  /**
   * Returns the install path: the system property install.root that the launchers set, else the
   * working directory.
   */
  public static Path installPath()
  {
    return Paths.get(System.getProperty("install.root", "")).toAbsolutePath();
  }

  /** Returns the instance path, which is the install path. */
  public static Path instancePath()
  {
    return installPath();
  }

  /** Returns the instance's configuration file. */
  public static Path instanceConfigFilePath()
  {
    return instancePath().resolve(CONFIG_FILE_RELATIVE_PATH);
  }
}
