package org.braledex.opendj.server.config.client;

import java.util.Collection;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.server.config.meta.BackendIndexCfgDefn;

/** The client view of an index of a backend. */
public interface BackendIndexCfgClient extends ConfigurationClient
{
  /** Sets the index types. */
  void setIndexType(Collection<ValueOrExpression<BackendIndexCfgDefn.IndexType>> values);

  /** Sets the confidentiality-enabled flag. */
  void setConfidentialityEnabled(ValueOrExpression<Boolean> value);
}
