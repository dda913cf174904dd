package org.braledex.opendj.server.config.client;

import org.braledex.opendj.config.ValueOrExpression;

/** The client view of a key manager provider over a PKCS#11 token. */
public interface Pkcs11KeyManagerProviderCfgClient extends KeyManagerProviderCfgClient
{
  /** Sets the key store PIN. */
  void setKeyStorePin(ValueOrExpression<String> value);
}
