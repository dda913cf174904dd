package org.braledex.opendj.server.config.server;

import org.braledex.opendj.ldap.Dn;

/** The configuration of a replication domain. */
public interface ReplicationDomainCfg
{
  /** Returns the base DN of the replicated data. */
  Dn getBaseDn();

  /** Returns whether the domain is enabled. */
  boolean isEnabled();
}
