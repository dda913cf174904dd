/*
 * Holds the single definition of a trust manager provider type that trusts every certificate,
 * reached through getInstance.
 */
package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.BlindTrustManagerProviderCfgClient;

/** The definition of a trust manager provider that trusts every certificate. */
public final class BlindTrustManagerProviderCfgDefn extends ManagedObjectDefinition<BlindTrustManagerProviderCfgClient, Object>
{
  /**
   * Created once during class initialization; the private constructor keeps it the only instance.
   */
  private static final BlindTrustManagerProviderCfgDefn INSTANCE = new BlindTrustManagerProviderCfgDefn();

  private BlindTrustManagerProviderCfgDefn()
  {
    // The shared trust-manager-provider name comes before this type's own name.
    super(BlindTrustManagerProviderCfgClient.class, "ds-cfg-trust-manager-provider", "ds-cfg-blind-trust-manager-provider");
  }

  /** Returns the definition. */
  public static BlindTrustManagerProviderCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
