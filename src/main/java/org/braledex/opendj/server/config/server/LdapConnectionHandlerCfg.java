package org.braledex.opendj.server.config.server;

import org.braledex.opendj.ldap.Dn;

/** The configuration of an LDAP connection handler. */
public interface LdapConnectionHandlerCfg extends ConnectionHandlerCfg
{
  /** Returns whether the connection handler accepts SSL connections only. */
  boolean isUseSsl();

  /** Returns whether the connection handler answers StartTLS requests on its plain connections. */
  boolean isAllowStartTls();

  /** Returns the port the connection handler listens on. */
  int getListenPort();

  /** Returns the key manager provider of the handler's certificate when it uses SSL, by name or by the name of its entry. */
  String getKeyManagerProvider();

  /** Returns the name of the configuration entry. */
  Dn dn();
}
