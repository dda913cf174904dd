package org.braledex.opendj.server.config.client;

import java.util.Collection;

import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.ldap.LdapException;

/** The client view of the root of the server configuration. */
public interface RootCfgClient extends ConfigurationClient
{
  /** Returns the global configuration. */
  GlobalCfgClient getGlobalConfiguration() throws LdapException, AdminException;

  /** Returns the administration connector. */
  AdministrationConnectorCfgClient getAdministrationConnector() throws LdapException, AdminException;

  /** Returns the crypto manager. */
  CryptoManagerCfgClient getCryptoManager() throws LdapException, AdminException;

  /** Returns the root of the plugins. */
  PluginRootCfgClient getPluginRoot() throws LdapException, AdminException;

  /** Returns the backend of the given name. */
  BackendCfgClient getBackend(String name) throws LdapException, AdminException;

  /** Returns the synchronization provider of the given name. */
  SynchronizationProviderCfgClient getSynchronizationProvider(String name) throws LdapException, AdminException;

  /** Returns the trust manager provider of the given name. */
  TrustManagerProviderCfgClient getTrustManagerProvider(String name) throws LdapException, AdminException;

  /** Returns the names of the password policies. */
  String[] listPasswordPolicies() throws LdapException, AdminException;

  /** Returns the password policy of the given name. */
  AuthenticationPolicyCfgClient getPasswordPolicy(String name) throws LdapException, AdminException;

  /** Returns the names of the password storage schemes. */
  String[] listPasswordStorageSchemes() throws LdapException, AdminException;

  /** Returns the password storage scheme of the given name. */
  PasswordStorageSchemeCfgClient getPasswordStorageScheme(String name) throws LdapException, AdminException;

  /** Returns the log publisher of the given name. */
  LogPublisherCfgClient getLogPublisher(String name) throws LdapException, AdminException;

  /** Returns a new backend, written by its commit. */
  <C extends BackendCfgClient> C createBackend(ManagedObjectDefinition<C, ?> definition, String name, Collection<?> exceptions);

  /** Returns a new connection handler, written by its commit. */
  <C extends ConnectionHandlerCfgClient> C createConnectionHandler(ManagedObjectDefinition<C, ?> definition, String name, Collection<?> exceptions);

  /** Returns a new key manager provider, written by its commit. */
  <C extends KeyManagerProviderCfgClient> C createKeyManagerProvider(ManagedObjectDefinition<C, ?> definition, String name, Collection<?> exceptions);

  /** Returns a new trust manager provider, written by its commit. */
  <C extends TrustManagerProviderCfgClient> C createTrustManagerProvider(ManagedObjectDefinition<C, ?> definition, String name, Collection<?> exceptions);
}
