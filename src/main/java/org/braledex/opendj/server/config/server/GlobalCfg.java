package org.braledex.opendj.server.config.server;

/** The global configuration of the server. */
public interface GlobalCfg
{
  /** Returns the server id, unique within a replication topology. */
  String getServerId();
}
