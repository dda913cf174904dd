package org.braledex.opendj.server.config.server;

/** The configuration of a synchronization provider. */
public interface SynchronizationProviderCfg
{
}
