package org.braledex.opendj.server.config.server;

/** The configuration of a JSON file access log publisher. */
public interface JsonFileAccessLogPublisherCfg extends LogPublisherCfg
{
  /** Returns the directory of the log files, relative to the instance. */
  String getLogDirectory();

  /** Returns the start of the log files' names. */
  String getLogFileNamePrefix();
}
