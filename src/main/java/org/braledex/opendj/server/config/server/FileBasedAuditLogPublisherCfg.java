package org.braledex.opendj.server.config.server;

/** The configuration of a file-based audit log publisher. */
public interface FileBasedAuditLogPublisherCfg extends LogPublisherCfg
{
  /** Returns the log file, relative to the instance. */
  String getLogFile();
}
