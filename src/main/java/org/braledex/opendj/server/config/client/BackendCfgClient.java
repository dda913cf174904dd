package org.braledex.opendj.server.config.client;

/** The client-side configuration of a backend. */
public interface BackendCfgClient
{
}
