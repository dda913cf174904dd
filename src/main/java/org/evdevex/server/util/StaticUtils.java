package org.evdevex.server.util;

import com.braledex.opendj.cli.ClientException;

import org.braledex.i18n.LocalizableMessage;

/** Helpers of the server and its tools. */
public final class StaticUtils
{
  private StaticUtils()
  {
  }

  /**
   * Checks that the instance's data is of the version of these binaries. No instance records the
   * version of its data yet, so there is nothing to compare.
   *
   * @throws ClientException if the versions differ
   */
  public static void checkVersionMismatch() throws ClientException
  {
  }

  /** Returns the message of an exception: its message object when it has one, else its type and text. */
  public static LocalizableMessage getExceptionMessage(Throwable t)
  {
    return com.braledex.opendj.util.StaticUtils.getExceptionMessage(t);
  }
}
