package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

import org.braledex.opendj.ldap.Dn;

/** The configuration of a ldif backend. */
public interface LdifBackendCfg extends BackendCfg
{
  /** Returns the base DNs of the backend. */
  SortedSet<Dn> getBaseDn();

  /** Returns the LDIF file which holds the backend's entries, relative to the instance. */
  String getLdifFile();
}
