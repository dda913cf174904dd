package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.PluginCfgClient;

/** The definition of a plugin. */
public final class PluginCfgDefn extends ManagedObjectDefinition<PluginCfgClient, Object>
{
  private static final PluginCfgDefn INSTANCE = new PluginCfgDefn();

  private PluginCfgDefn()
  {
    super(PluginCfgClient.class, "ds-cfg-plugin");
  }

  /** Returns the definition. */
  public static PluginCfgDefn getInstance()
  {
    return INSTANCE;
  }

  /** When a plugin is called. */
  public enum PluginType
  {
    /** When the server starts. */
    INITIALIZATION
  }
}
