package org.braledex.opendj.server.config.client;

import java.util.Collection;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.server.config.meta.PluginCfgDefn;

/** The client view of a plugin. */
public interface PluginCfgClient extends ConfigurationClient
{
  /** Sets the enabled. */
  void setEnabled(ValueOrExpression<Boolean> value);

  /** Sets the java class. */
  void setJavaClass(ValueOrExpression<String> value);

  /** Sets the plugin type. */
  void setPluginType(Collection<ValueOrExpression<PluginCfgDefn.PluginType>> values);
}
