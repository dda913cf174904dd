package org.braledex.opendj.server.config.client;

import java.util.Collection;
import java.util.SortedSet;

import com.braledex.opendj.util.HostPort;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.LdapException;

/** The client view of the replication synchronization provider. */
public interface ReplicationSynchronizationProviderCfgClient extends SynchronizationProviderCfgClient
{
  /** Sets the key manager provider. */
  void setKeyManagerProvider(ValueOrExpression<String> value);

  /** Sets the trust manager providers. */
  void setTrustManagerProvider(Collection<ValueOrExpression<String>> values);

  /** Sets the SSL certificate nicknames. */
  void setSslCertNickname(Collection<ValueOrExpression<String>> values);

  /** Returns the bootstrap replication servers. */
  SortedSet<ValueOrExpression<HostPort>> getBootstrapReplicationServer();

  /** Returns the trust manager providers. */
  SortedSet<ValueOrExpression<String>> getTrustManagerProvider();

  /** Returns the replication domain of the given name. */
  ReplicationDomainCfgClient getReplicationDomain(String name) throws LdapException, AdminException;

  /** Sets the bootstrap replication servers. */
  void setBootstrapReplicationServer(Collection<ValueOrExpression<HostPort>> values);

  /** Returns the new replication server of this provider, written by its commit. */
  <C extends ReplicationServerCfgClient> C createReplicationServer(ManagedObjectDefinition<C, ?> definition, Collection<?> exceptions);

  /** Returns a new replication domain, written by its commit. */
  <C extends ReplicationDomainCfgClient> C createReplicationDomain(ManagedObjectDefinition<C, ?> definition, String name, Collection<?> exceptions);

  ReplicationServerCfgClient getReplicationServer() throws LdapException, AdminException;
}
