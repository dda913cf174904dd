package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a backend. */
public interface BackendCfgClient extends ConfigurationClient
{
  /** Sets the enabled flag. */
  void setEnabled(ValueOrExpression<Boolean> value);
}
