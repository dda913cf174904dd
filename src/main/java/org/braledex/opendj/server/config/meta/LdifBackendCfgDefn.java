/*
 * Holds the single LDIF backend definition, which supplies a fixed java-class value and three
 * names.
 */
package org.braledex.opendj.server.config.meta;

import java.util.Map;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.server.config.client.LdifBackendCfgClient;

/** The definition of an LDIF backend. */
public final class LdifBackendCfgDefn extends ManagedObjectDefinition<LdifBackendCfgClient, Object>
{
  private static final LdifBackendCfgDefn INSTANCE = new LdifBackendCfgDefn();

  private LdifBackendCfgDefn()
  {
    // The single-entry map is immutable; the names go backend, local, LDIF, skipping the pluggable
    // level the JE definition has.
    super(LdifBackendCfgClient.class, Map.of("java-class", "org.evdevex.server.backends.LDIFBackend"),
        "ds-cfg-backend", "ds-cfg-local-backend", "ds-cfg-ldif-backend");
  }

  /** Returns the definition. */
  public static LdifBackendCfgDefn getInstance()
  {
    return INSTANCE;
  }
}
