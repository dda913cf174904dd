package org.braledex.opendj.server.config.server;

import org.braledex.opendj.config.server.ConfigException;

/** The root of the server's configuration. */
public interface RootCfg
{
  /**
   * Returns the global configuration.
   *
   * @throws ConfigException if it cannot be read
   */
  GlobalCfg getGlobalConfiguration() throws ConfigException;

  /** Returns the ids of the backends. */
  String[] listBackends();

  /**
   * Returns the backend with the id.
   *
   * @throws ConfigException if there is none
   */
  BackendCfg getBackend(String name) throws ConfigException;

  /**
   * Returns the service discovery mechanism of the name.
   *
   * @throws ConfigException if there is none
   */
  ServiceDiscoveryMechanismCfg getServiceDiscoveryMechanism(String name) throws ConfigException;
}
