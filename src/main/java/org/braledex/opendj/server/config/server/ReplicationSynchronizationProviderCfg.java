package org.braledex.opendj.server.config.server;

import com.braledex.opendj.util.HostPort;

import java.util.SortedSet;

import org.braledex.opendj.config.server.ConfigException;

/** The configuration of the replication synchronization provider. */
public interface ReplicationSynchronizationProviderCfg extends SynchronizationProviderCfg
{
  /** Returns the names of the replication domains. */
  String[] listReplicationDomains();

  /**
   * Returns the replication domain of the name.
   *
   * @throws ConfigException if there is none
   */
  ReplicationDomainCfg getReplicationDomain(String name) throws ConfigException;

  /** Returns whether this server runs a replication server. */
  boolean hasReplicationServer();

  /**
   * Returns the configuration of the replication server.
   *
   * @throws ConfigException if there is none
   */
  ReplicationServerCfg getReplicationServer() throws ConfigException;

  /** Returns the replication servers that this server's replication server connects to first. */
  SortedSet<HostPort> getBootstrapReplicationServer();
}
