package org.braledex.opendj.server.config.server;

/** The configuration of a key manager provider reading a key store file. */
public interface FileBasedKeyManagerProviderCfg extends KeyManagerProviderCfg
{
  /** Returns the type of the key store, for example PKCS12. */
  String getKeyStoreType();

  /** Returns the key store file, relative to the instance. */
  String getKeyStoreFile();

  /** Returns the PIN of the key store. */
  String getKeyStorePin();
}
