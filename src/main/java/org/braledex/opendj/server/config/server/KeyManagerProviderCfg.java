package org.braledex.opendj.server.config.server;

/** The configuration of a key manager provider. */
public interface KeyManagerProviderCfg
{
  /** Returns whether the key manager provider is enabled. */
  boolean isEnabled();
}
