package org.braledex.opendj.server.config.server;

import org.braledex.opendj.ldap.Dn;

/** The configuration of a way to authorize HTTP requests. */
public interface HttpAuthorizationMechanismCfg
{
  /** Returns the name of the configuration entry. */
  Dn dn();

  boolean isEnabled();

  /** Returns the class that implements the mechanism. */
  String getJavaClass();

  /** Returns the configuration interface of the mechanism's kind. */
  Class<? extends HttpAuthorizationMechanismCfg> configurationClass();
}
