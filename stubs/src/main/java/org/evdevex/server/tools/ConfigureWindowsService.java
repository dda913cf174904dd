/*
 * Stand-in for the directory server's Windows service tool (org.evdevex.server.tools), a part of the host
 * that is not in this project: there is no Windows service manager here, so enabling the service always
 * reports that it cannot be registered.
 */
package org.evdevex.server.tools;

import java.io.PrintStream;

import org.braledex.i18n.LocalizableMessage;

/**
 * Registers the server as a Windows service. Registering a service needs the Windows service
 * manager, which this build does not ship: enabling reports an error.
 */
public final class ConfigureWindowsService
{
  /** The outcomes of enabling the service. */
  public enum EnableServiceReturnCode
  {
    /** The service was registered. */
    SERVICE_ENABLE_SUCCESS,
    /** The service was registered already. */
    SERVICE_ALREADY_ENABLED,
    /** The service could not be registered. */
    SERVICE_ENABLE_ERROR
  }

  private final PrintStream err;

  public ConfigureWindowsService(final PrintStream out, final PrintStream err)
  {
    this.err = err;
  }

  /** Registers the service. */
  public EnableServiceReturnCode enableService()
  {
    err.println(LocalizableMessage.raw("This build cannot register a Windows service"));
    return EnableServiceReturnCode.SERVICE_ENABLE_ERROR;
  }
}
