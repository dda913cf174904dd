package org.braledex.opendj.server.config.client;

import java.util.Collection;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of the administration connector. */
public interface AdministrationConnectorCfgClient extends ConfigurationClient
{
  /** Sets the listen port. */
  void setListenPort(ValueOrExpression<Integer> value);

  /** Sets the key manager provider. */
  void setKeyManagerProvider(ValueOrExpression<String> value);

  /** Sets the trust manager providers. */
  void setTrustManagerProvider(Collection<ValueOrExpression<String>> values);

  /** Sets the SSL protocols. */
  void setSslProtocol(Collection<ValueOrExpression<String>> values);

  /** Sets the SSL cipher suites. */
  void setSslCipherSuite(Collection<ValueOrExpression<String>> values);

  /** Sets the SSL certificate nicknames. */
  void setSslCertNickname(Collection<ValueOrExpression<String>> values);
}
