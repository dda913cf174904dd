package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.config.server.ConfigurationChangeListener;
import org.braledex.opendj.ldap.Dn;

/** The configuration of a mechanism that finds the naming contexts of listed servers. */
public interface StaticServiceDiscoveryMechanismCfg extends ServiceDiscoveryMechanismCfg
{
  /** Returns the "host:port" of the servers used first. */
  SortedSet<String> getPrimaryServer();

  /** Returns the "host:port" of the servers used when no primary server can be. */
  SortedSet<String> getSecondaryServer();

  /** Returns the seconds between two searches of the servers. */
  long getDiscoveryInterval();

  boolean isUseSsl();

  boolean isUseStartTls();

  Dn getTrustManagerProviderDn();

  Dn getKeyManagerProviderDn();

  /** Returns the aliases of the certificates presented to the servers, all when empty. */
  SortedSet<String> getSslCertNickname();

  void addStaticChangeListener(ConfigurationChangeListener<StaticServiceDiscoveryMechanismCfg> listener);

  void removeStaticChangeListener(ConfigurationChangeListener<StaticServiceDiscoveryMechanismCfg> listener);
}
