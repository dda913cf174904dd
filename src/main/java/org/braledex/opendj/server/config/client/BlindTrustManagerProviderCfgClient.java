package org.braledex.opendj.server.config.client;

/** The client view of a trust manager provider that trusts every certificate. */
public interface BlindTrustManagerProviderCfgClient extends TrustManagerProviderCfgClient
{
}
