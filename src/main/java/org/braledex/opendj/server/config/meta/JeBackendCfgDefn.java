/*
 * Holds the single JE backend definition, whose constructor supplies fixed values for the
 * java-class and db-directory keys.
 */
package org.braledex.opendj.server.config.meta;

import java.util.Map;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.JeBackendCfgClient;

/** The definition of a JE backend. */
public final class JeBackendCfgDefn extends ManagedObjectDefinition<JeBackendCfgClient, Object>
{
  private static final JeBackendCfgDefn INSTANCE = new JeBackendCfgDefn();

  private JeBackendCfgDefn()
  {
    // Map.of yields an immutable map; the names run from backend through local and pluggable to
    // JE.
    super(JeBackendCfgClient.class,
        Map.of("java-class", "org.evdevex.server.backends.jeb.BackendImpl", "db-directory", "db"),
        "ds-cfg-backend", "ds-cfg-local-backend", "ds-cfg-pluggable-backend", "ds-cfg-je-backend");
  }

  /** Returns the definition. */
  public static JeBackendCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
