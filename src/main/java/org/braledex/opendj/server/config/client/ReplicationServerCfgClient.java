package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a replication server. */
public interface ReplicationServerCfgClient extends ConfigurationClient
{
  /** Sets the replication port. */
  void setReplicationPort(ValueOrExpression<Integer> value);

  ValueOrExpression<Integer> getReplicationPort();
}
