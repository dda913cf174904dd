package org.braledex.opendj.server.config.client;

/** The client view of a JE backend. */
public interface JeBackendCfgClient extends PluggableBackendCfgClient
{
}
