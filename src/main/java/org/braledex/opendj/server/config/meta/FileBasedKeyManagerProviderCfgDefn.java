package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.FileBasedKeyManagerProviderCfgClient;

/** The definition of a key manager provider over a key store file. */
public final class FileBasedKeyManagerProviderCfgDefn extends ManagedObjectDefinition<FileBasedKeyManagerProviderCfgClient, Object>
{
  private static final FileBasedKeyManagerProviderCfgDefn INSTANCE = new FileBasedKeyManagerProviderCfgDefn();

  private FileBasedKeyManagerProviderCfgDefn()
  {
    super(FileBasedKeyManagerProviderCfgClient.class, "ds-cfg-key-manager-provider", "ds-cfg-file-based-key-manager-provider");
  }

  /** Returns the definition. */
  public static FileBasedKeyManagerProviderCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
