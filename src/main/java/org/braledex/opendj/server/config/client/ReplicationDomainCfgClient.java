package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.Dn;

/** The client view of a replication domain. */
public interface ReplicationDomainCfgClient extends ConfigurationClient
{
  /** Sets the base DN. */
  void setBaseDn(ValueOrExpression<Dn> value);

  /** Returns whether the domain is enabled. */
  ValueOrExpression<Boolean> isEnabled();

  /** Sets the enabled flag. */
  void setEnabled(ValueOrExpression<Boolean> value);
}
