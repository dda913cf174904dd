/*
 * Holds the single crypto manager definition and one string property for the cipher transformation
 * that wraps secret keys, with its default set here.
 */
package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.DefinedDefaultBehaviorProvider;
import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.config.StringPropertyDefinition;
import org.braledex.opendj.server.config.client.CryptoManagerCfgClient;

/** The definition of the crypto manager. */
public final class CryptoManagerCfgDefn extends ManagedObjectDefinition<CryptoManagerCfgClient, Object>
{
  /**
   * Declared before INSTANCE, so static initialization builds it first; the default string follows
   * the javax.crypto algorithm/mode/padding form.
   */
  private static final StringPropertyDefinition KEY_WRAPPING_TRANSFORMATION = new StringPropertyDefinition(
      new DefinedDefaultBehaviorProvider<>("RSA/ECB/OAEPWITHSHA-1ANDMGF1PADDING"));

  private static final CryptoManagerCfgDefn INSTANCE = new CryptoManagerCfgDefn();

  private CryptoManagerCfgDefn()
  {
    super(CryptoManagerCfgClient.class, "ds-cfg-crypto-manager");
  }

  /** Returns the definition. */
  public static CryptoManagerCfgDefn getInstance()
  {
    return INSTANCE;
  }

  /** Returns the definition of the cipher transformation that wraps secret keys. */
  public StringPropertyDefinition getKeyWrappingTransformationPropertyDefinition()
  {
    // Returns the same static object on every call, so all users share one property definition.
    return KEY_WRAPPING_TRANSFORMATION;
  }
}
