package org.braledex.opendj.server.config.server;

/** The configuration of a file-based HTTP access log publisher. */
public interface FileBasedHttpAccessLogPublisherCfg extends LogPublisherCfg
{
  /** Returns the log file, relative to the instance. */
  String getLogFile();
}
