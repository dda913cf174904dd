package org.braledex.opendj.server.config.server;

/** The configuration of a trust manager provider reading a trust store file. */
public interface FileBasedTrustManagerProviderCfg extends TrustManagerProviderCfg
{
  /** Returns the type of the trust store, for example PKCS12. */
  String getTrustStoreType();

  /** Returns the trust store file, relative to the instance. */
  String getTrustStoreFile();

  /** Returns the PIN of the trust store. */
  String getTrustStorePin();
}
