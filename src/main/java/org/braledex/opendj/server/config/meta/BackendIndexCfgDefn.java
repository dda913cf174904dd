package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.BackendIndexCfgClient;

/** The definition of an index of a backend. */
public final class BackendIndexCfgDefn extends ManagedObjectDefinition<BackendIndexCfgClient, Object>
{
  private static final BackendIndexCfgDefn INSTANCE = new BackendIndexCfgDefn();

  private BackendIndexCfgDefn()
  {
    super(BackendIndexCfgClient.class, "ds-cfg-backend-index");
  }

  /** Returns the definition. */
  public static BackendIndexCfgDefn getInstance()
  {
    return INSTANCE;
  }

  /** The kinds of index. */
  public enum IndexType
  {
    /** Finds the entries whose value equals the one sought. */
    EQUALITY,
    /** Finds the entries whose value holds the substrings sought. */
    SUBSTRING
  }
}
