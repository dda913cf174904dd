package org.braledex.opendj.server.config.meta;

/** The definition of a local backend. */
public final class LocalBackendCfgDefn
{
  /** Whether a backend takes changes. */
  public enum WritabilityMode
  {
    /** It takes every change. */
    ENABLED
  }

  private LocalBackendCfgDefn()
  {
  }
}
