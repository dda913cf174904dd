package org.evdevex.server.api;

import java.util.Collections;
import java.util.List;
import org.braledex.i18n.LocalizableMessage;
import java.util.Set;
import java.util.function.Consumer;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.opendj.server.core.ResponseStream;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.types.InitializationException;

/**
 * A backend of the server: configured from its configuration entry, then opened; it holds the
 * entries of its base DNs and answers the requests that the router hands it.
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

  /** Returns the base DNs of the entries this backend holds. */
  public abstract Set<Dn> getBaseDNs();

  /** Returns whether this backend holds user data, rather than data of the server itself. */
  public boolean isPublicBackend()
  {
    return true;
  }

  /** Registers the monitor of this backend with the server. */
  public void registerBackendMonitor()
  {
  }

  /** Deregisters the monitor of this backend. */
  public void deregisterBackendMonitor()
  {
  }

  /**
   * Handles a request for entries of this backend; the responses, the result last, go to out.
   *
   * @throws LdapException if the request fails
   */
  public abstract void handleRequest(RequestContext requestContext, Request request, Consumer<ResponseStream> out)
      throws LdapException;

  /** Returns the OIDs of the controls the backend supports. */
  public Set<String> getSupportedControls()
  {
    return Collections.emptySet();
  }

  /** Returns the OIDs of the features the backend supports. */
  public Set<String> getSupportedFeatures()
  {
    return Collections.emptySet();
  }

  /** Returns whether the configuration can be used, adding the reasons why not. */
  public boolean isConfigurationAcceptable(C cfg, List<LocalizableMessage> unacceptableReasons,
      ServerContext serverContext)
  {
    return true;
  }
}
