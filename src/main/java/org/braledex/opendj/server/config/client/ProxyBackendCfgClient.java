package org.braledex.opendj.server.config.client;

import java.util.Collection;
import java.util.SortedSet;

import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.Dn;

/** The client view of a proxy backend. */
public interface ProxyBackendCfgClient extends BackendCfgClient
{
  /** Returns the base DNs of the backend, each a value or an expression. */
  SortedSet<ValueOrExpression<Dn>> getBaseDn();

  /** Sets the base DNs. */
  void setBaseDn(Collection<ValueOrExpression<Dn>> values);
}
