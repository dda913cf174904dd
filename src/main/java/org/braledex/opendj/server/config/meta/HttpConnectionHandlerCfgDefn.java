/*
 * Holds the single definition of the HTTP connection handler type, reached through getInstance.
 */
package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.HttpConnectionHandlerCfgClient;

/** The definition of an HTTP connection handler. */
public final class HttpConnectionHandlerCfgDefn extends ManagedObjectDefinition<HttpConnectionHandlerCfgClient, Object>
{
  /**
   * Built once at class initialization; the private constructor allows no other instance.
   */
  private static final HttpConnectionHandlerCfgDefn INSTANCE = new HttpConnectionHandlerCfgDefn();

  private HttpConnectionHandlerCfgDefn()
  {
    // Shares its first name with the LDAP connection handler definition.
    super(HttpConnectionHandlerCfgClient.class, "ds-cfg-connection-handler", "ds-cfg-http-connection-handler");
  }

  /** Returns the definition. */
  public static HttpConnectionHandlerCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
