package org.braledex.opendj.server.config.meta;

import java.util.Map;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.ReplicationServerCfgClient;

/** The definition of a replication server. */
public final class ReplicationServerCfgDefn extends ManagedObjectDefinition<ReplicationServerCfgClient, Object>
{
  private static final ReplicationServerCfgDefn INSTANCE = new ReplicationServerCfgDefn();

  private ReplicationServerCfgDefn()
  {
    super(ReplicationServerCfgClient.class, Map.of("replication-db-directory", "changelogDb"),
        "ds-cfg-replication-server");
  }

  /** Whether the replication server keeps the external changelog (cn=changelog) of its domains. */
  public enum ChangelogEnabled
  {
    ENABLED, DISABLED
  }

  /** Returns the definition. */
  public static ReplicationServerCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
