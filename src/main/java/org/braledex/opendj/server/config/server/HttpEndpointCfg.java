package org.braledex.opendj.server.config.server;

/** The configuration of an HTTP endpoint. */
public interface HttpEndpointCfg
{
}
