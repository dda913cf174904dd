package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a key manager provider. */
public interface KeyManagerProviderCfgClient extends ConfigurationClient
{
  /** Sets the enabled flag. */
  void setEnabled(ValueOrExpression<Boolean> value);
}
