/*
 * Holds the single replication domain definition, which pairs the enabled key with the value true.
 */
package org.braledex.opendj.server.config.meta;

import java.util.Map;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.ReplicationDomainCfgClient;

/** The definition of a replication domain. */
public final class ReplicationDomainCfgDefn extends ManagedObjectDefinition<ReplicationDomainCfgClient, Object>
{
  private static final ReplicationDomainCfgDefn INSTANCE = new ReplicationDomainCfgDefn();

  private ReplicationDomainCfgDefn()
  {
    // The value is the string "true", not a Boolean; Map.of makes the map immutable.
    super(ReplicationDomainCfgClient.class, Map.of("enabled", "true"), "ds-cfg-replication-domain");
  }

  /** Returns the definition. */
  public static ReplicationDomainCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
