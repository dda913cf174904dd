package org.braledex.opendj.server.config.server;

import org.braledex.opendj.ldap.Dn;

/** The configuration of HDAP authorization: DNs and passwords, and the JSON web tokens it issues. */
public interface HdapAuthorizationMechanismCfg extends HttpAuthorizationMechanismCfg
{
  /** Returns the algorithm that signs the tokens, for example "HS256". */
  String getJwtAlgorithm();

  /** Returns the alias of the key that signs the tokens, null to derive keys from the deployment. */
  String getJwtKeyAlias();

  Dn getJwtKeyManagerProviderDn();

  /** Returns the seconds a token is valid. */
  long getJwtValidityPeriod();
}
