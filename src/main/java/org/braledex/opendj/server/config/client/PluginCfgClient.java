package org.braledex.opendj.server.config.client;

import java.util.Collection;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.server.config.meta.PluginCfgDefn;

/** The client view of a plugin. */
public interface PluginCfgClient extends ConfigurationClient
{
  /** Sets the enabled flag. */
  void setEnabled(ValueOrExpression<Boolean> value);

  /** Sets the Java class. */
  void setJavaClass(ValueOrExpression<String> value);

  /** Sets the plugin types. */
  void setPluginType(Collection<ValueOrExpression<PluginCfgDefn.PluginType>> values);
}
