package org.braledex.opendj.server.config.server;

/** The configuration of a file-based access log publisher. */
public interface FileBasedAccessLogPublisherCfg extends LogPublisherCfg
{
  /** Returns the log file, relative to the instance. */
  String getLogFile();
}
