package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.meta.ReplicationServerCfgDefn;

/** The configuration of a replication server. */
public interface ReplicationServerCfg
{
  /** Returns the directory of the changelog database, relative to the instance. */
  String getReplicationDbDirectory();

  /** Returns whether the replication server keeps the external changelog. */
  ReplicationServerCfgDefn.ChangelogEnabled getChangelogEnabled();

  /** Returns the domains that the external changelog leaves out. */
  SortedSet<Dn> getChangelogEnabledExcludedDomains();

  /** Returns the port the replication server listens on. */
  int getReplicationPort();
}
