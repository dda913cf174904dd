package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;

/** The configuration of HTTP Basic authorization: user names are mapped to entries. */
public interface HttpBasicAuthorizationMechanismCfg extends HttpAuthorizationMechanismCfg
{
  /** Returns the identity mappers that map user names to entries. */
  SortedSet<Dn> getIdentityMapperDns();

  /** Returns whether the user name and the password are read from the two headers below. */
  boolean isAltAuthenticationEnabled();

  String getAltUsernameHeader();

  String getAltPasswordHeader();
}
