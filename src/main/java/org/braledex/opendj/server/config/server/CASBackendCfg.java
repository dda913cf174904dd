package org.braledex.opendj.server.config.server;

import org.braledex.opendj.config.server.ConfigurationChangeListener;

/**
 * A server-side interface for querying CAS backend settings.
 */
public interface CASBackendCfg extends PluggableBackendCfg
{
  /**
   * Get the DB directory.
   *
   * @return The DB directory.
   */
  String getDBDirectory();
  /**
   * Registers a change listener with this configuration managed object.
   * The listener's methods will be invoked following attempts to change
   * this managed object.
   *
   * @param listener
   *          The change listener to be registered.
   */
  void addCASChangeListener(ConfigurationChangeListener<CASBackendCfg> listener);

  /**
   * Removes a change listener with this configuration managed object.
   * The listener's methods will no longer be invoked following
   * attempts to change this managed object.
   *
   * @param listener
   *          The change listener to be removed.
   */
  void removeCASChangeListener(ConfigurationChangeListener<CASBackendCfg> listener);

  /**
   * Gets the configuration class associated with this CAS backend. The return type is bounded to
   * CASBackendCfg and its subtypes, so callers holding this interface can use the result as a CAS
   * backend configuration class without a cast.
   */
  @Override
  Class<? extends CASBackendCfg> configurationClass();

  /**
   * Gets the name of the Java class used to create a CAS backend.
   *
   * @return The name of the Java class used to create a CAS backend.
   */
  @Override
  String getJavaClass();

}
