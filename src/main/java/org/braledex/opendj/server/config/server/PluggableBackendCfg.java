package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;

/** The configuration of a pluggable backend. */
public interface PluggableBackendCfg extends BackendCfg
{
  /** Returns the base DNs of the backend. */
  SortedSet<Dn> getBaseDn();
}
