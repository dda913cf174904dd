package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;

/** The configuration of an HTTP endpoint. */
public interface HttpEndpointCfg
{

  boolean isEnabled();

  /** Returns the path of the endpoint's URLs, such as "/hdap". */
  String getBasePath();

  /** Returns the authorization mechanisms that requests to the endpoint go through. */
  SortedSet<Dn> getAuthorizationMechanismDns();
}
