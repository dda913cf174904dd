package org.evdevex.server.api;

import javax.net.ssl.TrustManager;

import org.braledex.opendj.ldap.LdapException;

/**
 * Provides the trust managers that decide which certificates of peers the server trusts.
 *
 * @param <C> the configuration of the provider
 */
public abstract class TrustManagerProvider<C>
{
  /**
   * Returns the trust managers.
   *
   * @throws LdapException if they cannot be made
   */
  public abstract TrustManager[] getTrustManagers() throws LdapException;
}
