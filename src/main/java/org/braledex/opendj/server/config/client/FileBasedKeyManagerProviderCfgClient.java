package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a key manager provider over a key store file. */
public interface FileBasedKeyManagerProviderCfgClient extends KeyManagerProviderCfgClient
{
  /** Sets the key store type. */
  void setKeyStoreType(ValueOrExpression<String> value);

  /** Sets the key store file. */
  void setKeyStoreFile(ValueOrExpression<String> value);

  /** Sets the key store PIN. */
  void setKeyStorePin(ValueOrExpression<String> value);
}
