package org.evdevex.server.api;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.InitializationException;

/**
 * A backend of the server: configured from its configuration entry, then opened.
 *
 * @param <C> the configuration of the backend
 */
public abstract class Backend<C extends BackendCfg>
{
  private String backendID;

  /** Returns the id of this backend, the ds-cfg-backend-id of its configuration. */
  public final String getBackendID()
  {
    return backendID;
  }

  /** Sets the id of this backend. */
  public final void setBackendID(String backendID)
  {
    this.backendID = backendID;
  }

  /**
   * Configures this backend; it is opened afterwards.
   *
   * @throws ConfigException if the configuration is not acceptable
   */
  public abstract void configureBackend(C cfg, ServerContext serverContext) throws ConfigException;

  /**
   * Opens this backend for use.
   *
   * @throws ConfigException if the configuration is not acceptable
   * @throws InitializationException if the backend cannot be opened
   */
  public abstract void openBackend() throws ConfigException, InitializationException;

  /** Closes this backend; it may be opened again. */
  public void finalizeBackend()
  {
  }
}
