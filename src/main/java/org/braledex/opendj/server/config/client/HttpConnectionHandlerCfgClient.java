package org.braledex.opendj.server.config.client;

import java.util.Collection;

import org.braledex.opendj.config.ValueOrExpression;

/** The client view of an HTTP connection handler. */
public interface HttpConnectionHandlerCfgClient extends ConnectionHandlerCfgClient
{
  /** Sets the listen port. */
  void setListenPort(ValueOrExpression<Integer> value);

  /** Sets the use ssl. */
  void setUseSsl(ValueOrExpression<Boolean> value);

  /** Sets the api descriptor enabled. */
  void setApiDescriptorEnabled(ValueOrExpression<Boolean> value);

  /** Sets the key manager provider. */
  void setKeyManagerProvider(ValueOrExpression<String> value);

  /** Sets the trust manager provider. */
  void setTrustManagerProvider(Collection<ValueOrExpression<String>> values);

  /** Sets the ssl protocol. */
  void setSslProtocol(Collection<ValueOrExpression<String>> values);

  /** Sets the ssl cipher suite. */
  void setSslCipherSuite(Collection<ValueOrExpression<String>> values);

  /** Sets the ssl cert nickname. */
  void setSslCertNickname(Collection<ValueOrExpression<String>> values);
}
