package org.evdevex.server.api;

import org.braledex.opendj.server.config.server.BackendCfg;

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
}
