package org.braledex.opendj.server.config.server;

import com.braledex.opendj.util.HostPort;

import java.util.SortedSet;

import org.braledex.opendj.config.server.ConfigurationChangeListener;
import org.braledex.opendj.ldap.Dn;

/** The configuration of a mechanism that finds the servers of a replication topology. */
public interface ReplicationServiceDiscoveryMechanismCfg extends ServiceDiscoveryMechanismCfg
{
  /** Returns the administration endpoints of the replication servers asked for the topology. */
  SortedSet<HostPort> getBootstrapReplicationServer();

  /** Returns the group id of the primary servers; all servers are primary when it is null. */
  String getPrimaryGroupId();

  /** Returns the seconds between two searches of the topology. */
  long getDiscoveryInterval();

  Dn getBindDn();

  String getBindPassword();

  /** Returns whether the mechanism binds with its certificate (SASL EXTERNAL) in place of the bind DN. */
  boolean isUseSaslExternal();

  boolean isUseSsl();

  boolean isUseStartTls();

  Dn getTrustManagerProviderDn();

  Dn getKeyManagerProviderDn();

  SortedSet<String> getSslCertNickname();

  SortedSet<String> getSslCipherSuite();

  SortedSet<String> getSslProtocol();

  void addReplicationChangeListener(ConfigurationChangeListener<ReplicationServiceDiscoveryMechanismCfg> listener);

  void removeReplicationChangeListener(ConfigurationChangeListener<ReplicationServiceDiscoveryMechanismCfg> listener);
}
