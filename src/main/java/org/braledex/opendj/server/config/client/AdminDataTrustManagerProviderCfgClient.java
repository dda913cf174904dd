package org.braledex.opendj.server.config.client;

/** The client view of the trust manager provider that trusts the certificates of cn=admin data. */
public interface AdminDataTrustManagerProviderCfgClient extends TrustManagerProviderCfgClient
{
}
