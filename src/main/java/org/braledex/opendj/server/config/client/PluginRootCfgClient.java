package org.braledex.opendj.server.config.client;

import java.util.Collection;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ManagedObjectDefinition;

/** The client view of the root of the plugins. */
public interface PluginRootCfgClient extends ConfigurationClient
{
  /** Returns a new plugin, written by its commit. */
  <C extends PluginCfgClient> C createPlugin(ManagedObjectDefinition<C, ?> definition, String name, Collection<?> exceptions);
}
