/*
 * Holds the single definition of the LDAP connection handler type, reached through getInstance.
 */
package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.LdapConnectionHandlerCfgClient;

/** The definition of an LDAP connection handler. */
public final class LdapConnectionHandlerCfgDefn extends ManagedObjectDefinition<LdapConnectionHandlerCfgClient, Object>
{
  /**
   * Built once at class initialization, so every caller shares it.
   */
  private static final LdapConnectionHandlerCfgDefn INSTANCE = new LdapConnectionHandlerCfgDefn();

  private LdapConnectionHandlerCfgDefn()
  {
    // Shares its first name with the HTTP connection handler definition.
    super(LdapConnectionHandlerCfgClient.class, "ds-cfg-connection-handler", "ds-cfg-ldap-connection-handler");
  }

  /** Returns the definition. */
  public static LdapConnectionHandlerCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
