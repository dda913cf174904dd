package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;

/** The configuration of the identity mapper that matches an attribute of entries with the id. */
public interface ExactMatchIdentityMapperCfg extends IdentityMapperCfg
{
  /** Returns the attributes that hold the id, uid when none. */
  SortedSet<String> getMatchAttribute();

  /** Returns the DNs below which entries are searched, the public naming contexts when none. */
  SortedSet<Dn> getMatchBaseDn();
}
