package org.braledex.opendj.server.config.client;

import java.util.Collection;

import com.braledex.opendj.util.Host;
import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of the global configuration of the server. */
public interface GlobalCfgClient extends ConfigurationClient
{
  /** Sets the server ID. */
  void setServerId(ValueOrExpression<String> value);

  /** Sets the advertised listen addresses. */
  void setAdvertisedListenAddress(Collection<ValueOrExpression<Host>> values);
}
