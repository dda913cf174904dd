package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;

/** The configuration of a proxy backend. */
public interface ProxyBackendCfg extends BackendCfg
{
  /** Returns the base DNs of the backend. */
  SortedSet<Dn> getBaseDn();
}
