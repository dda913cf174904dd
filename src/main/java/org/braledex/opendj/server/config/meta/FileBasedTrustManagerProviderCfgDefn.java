/*
 * Holds the single definition of a trust manager provider type backed by a trust store file,
 * reached through getInstance.
 */
package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.FileBasedTrustManagerProviderCfgClient;

/** The definition of a trust manager provider over a trust store file. */
public final class FileBasedTrustManagerProviderCfgDefn extends ManagedObjectDefinition<FileBasedTrustManagerProviderCfgClient, Object>
{
  /**
   * Built eagerly at class initialization, so getInstance needs no locking.
   */
  private static final FileBasedTrustManagerProviderCfgDefn INSTANCE = new FileBasedTrustManagerProviderCfgDefn();

  private FileBasedTrustManagerProviderCfgDefn()
  {
    // Starts with the same trust-manager-provider name the blind provider uses.
    super(FileBasedTrustManagerProviderCfgClient.class, "ds-cfg-trust-manager-provider", "ds-cfg-file-based-trust-manager-provider");
  }

  /** Returns the definition. */
  public static FileBasedTrustManagerProviderCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
