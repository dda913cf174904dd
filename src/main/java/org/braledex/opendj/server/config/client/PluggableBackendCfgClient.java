package org.braledex.opendj.server.config.client;

import java.util.Collection;
import java.util.SortedSet;

import org.braledex.opendj.config.ManagedObjectDefinition;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.Dn;

/** The client view of a pluggable backend. */
public interface PluggableBackendCfgClient extends LocalBackendCfgClient
{
  /** Returns the base DNs of the backend, each a value or an expression. */
  SortedSet<ValueOrExpression<Dn>> getBaseDn();

  /** Sets the base DNs. */
  void setBaseDn(Collection<ValueOrExpression<Dn>> values);

  /** Sets the confidentiality-enabled flag. */
  void setConfidentialityEnabled(ValueOrExpression<Boolean> value);

  /** Returns a new index of this backend, written by its commit. */
  <C extends BackendIndexCfgClient> C createBackendIndex(ManagedObjectDefinition<C, ?> definition, String name, Collection<?> exceptions);
}
