package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.meta.GlobalCfgDefn.UnauthenticatedRequestsPolicy;

/** The global configuration of the server. */
public interface GlobalCfg
{
  /** Returns the server id, unique within a replication topology. */
  String getServerId();

  /** Returns the group id: servers that share it form a group in the replication topology. */
  String getGroupId();

  /** Returns what the server does with requests of clients that are not authenticated. */
  UnauthenticatedRequestsPolicy getUnauthenticatedRequestsPolicy();

  /** Returns the base DNs that a search of the root DSE's subtree visits, none for all naming contexts. */
  SortedSet<Dn> getSubordinateBaseDn();
}
