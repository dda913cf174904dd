package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a password storage scheme. */
public interface PasswordStorageSchemeCfgClient extends ConfigurationClient
{
  /** Returns whether the scheme is enabled. */
  ValueOrExpression<Boolean> isEnabled();
}
