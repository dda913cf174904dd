package org.braledex.opendj.server.config.server;

/** The configuration of a file-based error log publisher. */
public interface FileBasedErrorLogPublisherCfg extends LogPublisherCfg
{
  /** Returns the log file, relative to the instance. */
  String getLogFile();
}
