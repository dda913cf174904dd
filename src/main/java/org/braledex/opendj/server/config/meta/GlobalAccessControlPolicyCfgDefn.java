package org.braledex.opendj.server.config.meta;

/** The definition of global access control policies. */
public final class GlobalAccessControlPolicyCfgDefn
{
  /** What a policy lets clients do with the entries it applies to. */
  public enum Permission
  {
    /** Read entries. */
    READ,
    /** Add, change and delete entries. */
    WRITE
  }

  private GlobalAccessControlPolicyCfgDefn()
  {
  }
}
