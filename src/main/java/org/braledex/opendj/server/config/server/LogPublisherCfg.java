package org.braledex.opendj.server.config.server;

/** The configuration of a log publisher. */
public interface LogPublisherCfg
{
}
