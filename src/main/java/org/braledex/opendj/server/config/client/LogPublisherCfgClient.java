package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a log publisher. */
public interface LogPublisherCfgClient extends ConfigurationClient
{
  /** Sets the enabled flag. */
  void setEnabled(ValueOrExpression<Boolean> value);
}
