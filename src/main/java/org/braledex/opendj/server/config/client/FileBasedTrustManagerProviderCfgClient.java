package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a trust manager provider over a trust store file. */
public interface FileBasedTrustManagerProviderCfgClient extends TrustManagerProviderCfgClient
{
  /** Sets the trust store type. */
  void setTrustStoreType(ValueOrExpression<String> value);

  /** Sets the trust store file. */
  void setTrustStoreFile(ValueOrExpression<String> value);

  /** Sets the trust store PIN. */
  void setTrustStorePin(ValueOrExpression<String> value);
}
