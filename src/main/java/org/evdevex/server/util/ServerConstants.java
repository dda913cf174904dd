package org.evdevex.server.util;

import java.util.regex.Pattern;

/** Constants of the server. */
public final class ServerConstants
{
  /** A server ID: letters and digits. */
  public static final Pattern SERVER_ID_PATTERN = Pattern.compile("[0-9a-zA-Z]+");

  private ServerConstants()
  {
  }
}
