package org.braledex.opendj.server.config.client;

import java.util.SortedSet;

import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.Dn;

/** The client-side configuration of a pluggable backend. */
public interface PluggableBackendCfgClient extends BackendCfgClient
{
  /** Returns the base DNs of the backend, each a value or an expression. */
  SortedSet<ValueOrExpression<Dn>> getBaseDn();
}
