package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.server.config.meta.LocalBackendCfgDefn;

/** The client view of a local backend. */
public interface LocalBackendCfgClient extends BackendCfgClient
{
  /** Sets the writability mode. */
  void setWritabilityMode(ValueOrExpression<LocalBackendCfgDefn.WritabilityMode> value);
}
