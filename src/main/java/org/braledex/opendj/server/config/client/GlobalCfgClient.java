package org.braledex.opendj.server.config.client;

import java.util.Collection;

import com.braledex.opendj.util.Host;
import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of the global configuration of the server. */
public interface GlobalCfgClient extends ConfigurationClient
{
  /** Sets the server id. */
  void setServerId(ValueOrExpression<String> value);

  /** Sets the advertised listen address. */
  void setAdvertisedListenAddress(Collection<ValueOrExpression<Host>> values);
}
