package org.braledex.opendj.setup.model;

import com.braledex.opendj.util.OperatingSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The paths of the installation: where the binaries are, and the instance they run. The instance is
 * the install path itself, unless the install path holds an instance.loc file naming another one.
 */
public final class Installation
{
  /** The configuration file, relative to the instance path. */
  public static final Path CONFIG_FILE_RELATIVE_PATH = Paths.get("config", "config.ldif");
  /** The file listing the profiles the instance was set up with, relative to the instance path. */
  public static final Path PROFILES_VERSION_FILE_RELATIVE_PATH = Paths.get("config", "profile.versions");

  private static final Installation INSTANCE = new Installation();

  /** The file of the install path which names the instance, when the instance lies elsewhere. */
  private static final String INSTANCE_LOCATION_FILE = "instance.loc";

  private Installation()
  {
  }

  /** Returns the installation of this process. */
  public static Installation getInstance()
  {
    return INSTANCE;
  }

  /** Takes in a new instance location; the paths are read again on each call, so nothing is kept. */
  public void refreshPaths()
  {
    // every path is computed when asked for
  }

  /**
   * Returns the install path: the system property install.root that the launchers set, else the
   * working directory.
   */
  public static Path installPath()
  {
    return Paths.get(System.getProperty("install.root", "")).toAbsolutePath();
  }

  /**
   * Returns the instance path: the one the instance location file of the install path names, else
   * the install path.
   */
  public static Path instancePath()
  {
    final Path instancePath = getInstancePathFromInstallPath(installPath());
    return instancePath != null ? instancePath : installPath();
  }

  /** Returns the files that may name the instance of an install path, in the order they are read. */
  public static List<Path> getSupportedInstanceLocFileLocation(Path installPath)
  {
    return List.of(installPath.resolve(INSTANCE_LOCATION_FILE));
  }

  /**
   * Returns the instance path that the first existing instance location file of the install path
   * names on its first line (relative to the install path), or null when there is none.
   */
  public static Path getInstancePathFromInstallPath(Path installPath)
  {
    for (Path instanceLocFile : getSupportedInstanceLocFileLocation(installPath))
    {
      try (BufferedReader reader = Files.newBufferedReader(instanceLocFile))
      {
        final String line = reader.readLine();
        return line == null || line.isBlank() ? null : installPath.resolve(line.strip()).normalize();
      }
      catch (NoSuchFileException e)
      {
        // Try the next location.
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    }
    return null;
  }

  /** Returns the launcher of a tool of the install path, in its bin folder. */
  public static Path getToolPath(Path installPath, String tool)
  {
    return installPath.resolve("bin").resolve(getToolName(tool));
  }

  /** Returns the instance's configuration file. */
  public static Path instanceConfigFilePath()
  {
    return instancePath().resolve(CONFIG_FILE_RELATIVE_PATH);
  }

  /** Returns the file name of a tool's launcher. */
  public static String getToolName(final String tool)
  {
    return OperatingSystem.isWindows() ? tool + ".bat" : tool;
  }

  /** Returns the launcher of a tool of this installation. */
  public static Path getToolPath(final String tool)
  {
    return getToolPath(installPath(), tool);
  }
}
