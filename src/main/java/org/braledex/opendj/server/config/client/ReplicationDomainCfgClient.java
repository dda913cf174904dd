package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.Dn;

/** The client view of a replication domain. */
public interface ReplicationDomainCfgClient extends ConfigurationClient
{
  /** Sets the base dn. */
  void setBaseDn(ValueOrExpression<Dn> value);

  /** Sets the enabled. */
  void setEnabled(ValueOrExpression<Boolean> value);
}
