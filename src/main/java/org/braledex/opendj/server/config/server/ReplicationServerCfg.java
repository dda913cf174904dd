package org.braledex.opendj.server.config.server;

/** The configuration of a replication server. */
public interface ReplicationServerCfg
{
  /** Returns the directory of the changelog database, relative to the instance. */
  String getReplicationDbDirectory();

  /** Returns the port the replication server listens on. */
  int getReplicationPort();
}
