package org.evdevex.server.api;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.evdevex.server.types.WritabilityMode;

/**
 * A backend whose data the server holds itself, in the instance.
 *
 * @param <C> the configuration of the backend
 */
public abstract class LocalBackend<C extends BackendCfg> extends Backend<C>
{
  /** Operations that a local backend may support. */
  public enum BackendOperation
  {
    /** The backend's files can be backed up. */
    BACKUP,
    /** The backend can be restored while the server runs. */
    ONLINE_RESTORE
  }

  /** Returns whether this backend supports the operation. */
  public abstract boolean supports(BackendOperation backendOperation);

  /** Returns the number of entries of this backend. */
  public abstract long getEntryCount();

  /**
   * Returns the number of entries at and below the base DN.
   *
   * @throws LdapException if the base DN is not one of this backend
   */
  public abstract long getNumberOfEntriesInBaseDN(Dn baseDn) throws LdapException;

  /** Returns whether this backend takes changes. */
  public WritabilityMode getWritabilityMode()
  {
    return WritabilityMode.ENABLED;
  }
}
