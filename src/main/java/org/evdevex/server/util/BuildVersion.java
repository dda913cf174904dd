package org.evdevex.server.util;

import com.braledex.opendj.util.Version;

import org.braledex.i18n.LocalizableMessage;
import org.evdevex.server.types.InitializationException;

/** The versions of this build. */
public final class BuildVersion
{
  private BuildVersion()
  {
  }

  /**
   * Returns the version of the configuration that this build writes: the version of the build.
   *
   * @throws InitializationException if the build does not record its version
   */
  public static Version configVersion() throws InitializationException
  {
    try
    {
      return Version.binaryVersion();
    }
    catch (RuntimeException e)
    {
      throw new InitializationException(LocalizableMessage.raw("The version of this build is unknown: %s", e), e);
    }
  }
}
