/*
 * Client-side accessors for a backend's properties, with each value wrapped in ValueOrExpression.
 */
package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.server.config.server.BackendCfg;

/** The client view of a backend. */
public interface BackendCfgClient extends ConfigurationClient
{
  /** Sets the enabled flag. */
  ManagedObjectDefinition<? extends BackendCfgClient, ? extends BackendCfg> definition();

  ValueOrExpression<String> getJavaClass();

  /**
   * Takes the class name in the same ValueOrExpression wrapper that getJavaClass returns.
   */
  void setJavaClass(ValueOrExpression<String> value);

  /**
   * Takes the flag wrapped in ValueOrExpression, like the other setters.
   */
  void setEnabled(ValueOrExpression<Boolean> value);
}
