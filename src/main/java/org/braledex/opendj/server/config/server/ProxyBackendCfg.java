package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.config.server.ConfigurationChangeListener;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn;

/** The configuration of a proxy backend. Durations are in milliseconds, but for the discovery interval. */
public interface ProxyBackendCfg extends BackendCfg
{
  /** Returns the name of the backend, the RDN value of its entry. */
  String name();

  /** Returns the base DNs of the backend. */
  SortedSet<Dn> getBaseDn();

  /** Returns whether requests to every naming context of the remote servers are proxied. */
  boolean isRouteAll();

  /** Returns the names of the service discovery mechanisms, one a shard. */
  SortedSet<String> getShard();

  /** Returns the DNs of the service discovery mechanisms, one a shard. */
  SortedSet<Dn> getShardDns();

  /** Returns the base DNs below which entries are shared out among the shards. */
  SortedSet<Dn> getPartitionBaseDn();

  ProxyBackendCfgDefn.HashFunction getHashFunction();

  /** Returns the user the backend binds to the remote servers as. */
  Dn getProxyUserDn();

  String getProxyUserPassword();

  /** Returns whether the backend binds with its certificate (SASL EXTERNAL) in place of the proxy user. */
  boolean isUseSaslExternal();

  Dn getKeyManagerProviderDn();

  SortedSet<String> getSslCertNickname();

  long getConnectionTimeout();

  int getConnectionPoolMinSize();

  int getConnectionPoolMaxSize();

  long getConnectionPoolIdleTimeout();

  long getKeepAliveInterval();

  long getKeepAliveTimeout();

  Dn getKeepAliveSearchRequestBaseDn();

  String getKeepAliveSearchRequestFilter();

  long getAvailabilityCheckInterval();

  long getAvailabilityCheckTimeout();

  Dn getAvailabilityCheckSearchRequestBaseDn();

  String getAvailabilityCheckSearchRequestFilter();

  /** Returns the seconds between two reads of the remote servers' root DSEs. */
  long getDiscoveryInterval();

  void addProxyChangeListener(ConfigurationChangeListener<ProxyBackendCfg> listener);

  void removeProxyChangeListener(ConfigurationChangeListener<ProxyBackendCfg> listener);
}
