package org.braledex.opendj.server.config.server;

/** The configuration of an HTTP endpoint which maps REST requests to LDAP. */
public interface Rest2ldapEndpointCfg extends HttpEndpointCfg
{
  /** Returns the path under which the endpoint is served, for example /api. */
  String getBasePath();

  /** Returns the directory of the endpoint's mapping files, relative to the instance. */
  String getConfigDirectory();
}
