package org.braledex.opendj.server.config.server;

import org.braledex.opendj.ldap.Dn;

/** The configuration of a service discovery mechanism. */
public interface ServiceDiscoveryMechanismCfg
{
  /** Returns the name of the configuration entry. */
  Dn dn();

  /** Returns the name of the mechanism, the RDN value of its entry. */
  String name();

  /** Returns the class that implements the mechanism. */
  String getJavaClass();
}
