package org.braledex.opendj.server.config.server;

/** The configuration of a JSON file HTTP access log publisher. */
public interface JsonFileHttpAccessLogPublisherCfg extends LogPublisherCfg
{
  /** Returns the directory of the log files, relative to the instance. */
  String getLogDirectory();

  /** Returns the start of the log files' names. */
  String getLogFileNamePrefix();
}
