package org.braledex.opendj.server.config.server;

/** The configuration of a log publisher. */
public interface LogPublisherCfg
{
  /** Returns whether the log publisher is enabled. */
  boolean isEnabled();
}
