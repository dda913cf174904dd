package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.ReplicationServerCfgClient;

/** The definition of a replication server. */
public final class ReplicationServerCfgDefn extends ManagedObjectDefinition<ReplicationServerCfgClient, Object>
{
  private static final ReplicationServerCfgDefn INSTANCE = new ReplicationServerCfgDefn();

  private ReplicationServerCfgDefn()
  {
    super(ReplicationServerCfgClient.class, "ds-cfg-replication-server");
  }

  /** Returns the definition. */
  public static ReplicationServerCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
