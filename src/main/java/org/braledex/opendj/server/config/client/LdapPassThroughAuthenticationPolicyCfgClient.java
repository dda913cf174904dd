package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ValueOrExpression;

/** The client view of an authentication policy that checks passwords on another LDAP server. */
public interface LdapPassThroughAuthenticationPolicyCfgClient extends AuthenticationPolicyCfgClient
{
  /** Returns the storage scheme of the passwords kept in cache. */
  ValueOrExpression<String> getCachedPasswordStorageScheme();
}
