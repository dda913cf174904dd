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
   * Returns the administration connector.
   *
   * @throws ConfigException if there is none
   */
  AdministrationConnectorCfg getAdministrationConnector() throws ConfigException;

  /**
   * Returns the crypto manager.
   *
   * @throws ConfigException if there is none
   */
  CryptoManagerCfg getCryptoManager() throws ConfigException;

  /** Returns the names of the connection handlers. */
  String[] listConnectionHandlers();

  /**
   * Returns the connection handler with the name.
   *
   * @throws ConfigException if there is none
   */
  ConnectionHandlerCfg getConnectionHandler(String name) throws ConfigException;

  /** Returns the names of the log publishers. */
  String[] listLogPublishers();

  /**
   * Returns the log publisher with the name.
   *
   * @throws ConfigException if there is none
   */
  LogPublisherCfg getLogPublisher(String name) throws ConfigException;

  /** Returns the names of the key manager providers. */
  String[] listKeyManagerProviders();

  /**
   * Returns the key manager provider with the name.
   *
   * @throws ConfigException if there is none
   */
  KeyManagerProviderCfg getKeyManagerProvider(String name) throws ConfigException;

  /** Returns the names of the trust manager providers. */
  String[] listTrustManagerProviders();

  /**
   * Returns the trust manager provider with the name.
   *
   * @throws ConfigException if there is none
   */
  TrustManagerProviderCfg getTrustManagerProvider(String name) throws ConfigException;

  /** Returns the names of the HTTP endpoints. */
  String[] listHttpEndpoints();

  /**
   * Returns the HTTP endpoint with the name.
   *
   * @throws ConfigException if there is none
   */
  HttpEndpointCfg getHttpEndpoint(String name) throws ConfigException;

  /**
   * Returns the synchronization provider with the name.
   *
   * @throws ConfigException if there is none
   */
  SynchronizationProviderCfg getSynchronizationProvider(String name) throws ConfigException;

  /**
   * Returns the service discovery mechanism of the name.
   *
   * @throws ConfigException if there is none
   */
  ServiceDiscoveryMechanismCfg getServiceDiscoveryMechanism(String name) throws ConfigException;
  /** Returns the names of the global access control policies. */
  String[] listGlobalAccessControlPolicies();

  /**
   * Returns the global access control policy with the name.
   *
   * @throws ConfigException if there is none
   */
  GlobalAccessControlPolicyCfg getGlobalAccessControlPolicy(String name) throws ConfigException;

  /**
   * Returns the identity mapper with the name.
   *
   * @throws ConfigException if there is none
   */
  IdentityMapperCfg getIdentityMapper(String name) throws ConfigException;

  /**
   * Returns the HTTP authorization mechanism with the name.
   *
   * @throws ConfigException if there is none
   */
  HttpAuthorizationMechanismCfg getHttpAuthorizationMechanism(String name) throws ConfigException;
}
