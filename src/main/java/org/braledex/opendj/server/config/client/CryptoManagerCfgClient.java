package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ConfigurationClient;
import org.braledex.opendj.config.ValueOrExpression;

/** The client view of the crypto manager. */
public interface CryptoManagerCfgClient extends ConfigurationClient
{
  /** Sets the key manager provider. */
  void setKeyManagerProvider(ValueOrExpression<String> value);

  /** Sets the master key alias. */
  void setMasterKeyAlias(ValueOrExpression<String> value);

  /** Sets the key wrapping transformation. */
  void setKeyWrappingTransformation(ValueOrExpression<String> value);
}
