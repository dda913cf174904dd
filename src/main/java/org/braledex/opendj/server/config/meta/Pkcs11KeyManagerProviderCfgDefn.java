/*
 * Holds the single definition of a key manager provider type over a PKCS#11 token, reached through
 * getInstance.
 */
package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.Pkcs11KeyManagerProviderCfgClient;

/** The definition of a key manager provider over a PKCS#11 token. */
public final class Pkcs11KeyManagerProviderCfgDefn extends ManagedObjectDefinition<Pkcs11KeyManagerProviderCfgClient, Object>
{
  /**
   * Built once at class initialization; the private constructor allows no other instance.
   */
  private static final Pkcs11KeyManagerProviderCfgDefn INSTANCE = new Pkcs11KeyManagerProviderCfgDefn();

  private Pkcs11KeyManagerProviderCfgDefn()
  {
    // Shares its first name with the file-based key manager provider.
    super(Pkcs11KeyManagerProviderCfgClient.class, "ds-cfg-key-manager-provider", "ds-cfg-pkcs11-key-manager-provider");
  }

  /** Returns the definition. */
  public static Pkcs11KeyManagerProviderCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
