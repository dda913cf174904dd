package org.braledex.opendj.server.config.server;

import org.braledex.opendj.config.server.ConfigException;

/** The configuration of the replication synchronization provider. */
public interface ReplicationSynchronizationProviderCfg extends SynchronizationProviderCfg
{
  /** Returns whether this server runs a replication server. */
  boolean hasReplicationServer();

  /**
   * Returns the configuration of the replication server.
   *
   * @throws ConfigException if there is none
   */
  ReplicationServerCfg getReplicationServer() throws ConfigException;
}
