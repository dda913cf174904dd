package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.config.PropertyException;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.server.config.server.CASBackendCfg;

/**
 * A client interface which can be used to create new {@link CASBackendCfg}
 * instances and update existing ones.
 */
public interface CASBackendCfgClient extends PluggableBackendCfgClient
{
  /**
   * Get the configuration definition associated with this CAS backend.
   *
   * @return The configuration definition associated with this CAS backend.
   */
  @Override
  ManagedObjectDefinition<? extends CASBackendCfgClient, ? extends CASBackendCfg> definition();

  /**
   * Get the DB directory.
   *
   * @return The DB directory.
   */
  ValueOrExpression<String> getDBDirectory();

  /**
   * Set the DB directory.
   *
   * @param value The DB directory.
   * @throws PropertyException
   *           If the new value is invalid.
   */
  void setDBDirectory(ValueOrExpression<String> value) throws PropertyException;

  /**
   * Gets the name of the Java class used to create a CAS backend.
   *
   * @return The name of the Java class used to create a CAS backend.
   */
  @Override
  ValueOrExpression<String> getJavaClass();

  /**
   * Sets the name of the Java class used to create a CAS backend.
   *
   * @param value The name of the Java class used to create a CAS backend.
   * @throws PropertyException
   *           If the new value is invalid.
   */
  @Override
  void setJavaClass(ValueOrExpression<String> value) throws PropertyException;

}
