package org.braledex.opendj.server.config.meta;

/** The definition of the global configuration. */
public final class GlobalCfgDefn
{
  /** What the server does with requests of clients that are not authenticated. */
  public enum UnauthenticatedRequestsPolicy
  {
    /** Every request is handled. */
    ALLOW,
    /** Only binds, StartTLS and base searches of the root DSE are handled. */
    ALLOW_DISCOVERY,
    /** Only binds and StartTLS are handled. */
    REJECT
  }

  private GlobalCfgDefn()
  {
  }
}
