package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;

/** The configuration of a memory backend. */
public interface MemoryBackendCfg extends BackendCfg
{
  /** Returns the base DNs of the backend. */
  SortedSet<Dn> getBaseDn();
}
