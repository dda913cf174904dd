package org.braledex.opendj.server.config.server;

/** The configuration of a trust manager provider. */
public interface TrustManagerProviderCfg
{
  /** Returns whether the trust manager provider is enabled. */
  boolean isEnabled();
}
