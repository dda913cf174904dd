package org.braledex.opendj.server.config.server;

/** The configuration of a trust manager provider that trusts every certificate. */
public interface BlindTrustManagerProviderCfg extends TrustManagerProviderCfg
{
}
