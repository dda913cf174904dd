package org.braledex.opendj.server.config.server;

import org.braledex.opendj.config.Configuration;
import org.braledex.opendj.ldap.Dn;

/** The configuration of a backend. */
public interface BackendCfg extends Configuration
{
  /** Returns the name of the configuration entry. */
  Dn dn();

  /** Returns the id of the backend. */
  String getBackendId();

  /** Returns whether the backend is enabled. */
  boolean isEnabled();

  /** Returns the class that implements the backend. */
  String getJavaClass();

  Class<? extends BackendCfg> configurationClass();
}
