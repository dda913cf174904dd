package org.braledex.opendj.server.config.server;

/** The configuration of the backend of the scheduled tasks. */
public interface TaskBackendCfg extends BackendCfg
{
  /** Returns the file which holds the tasks, relative to the instance. */
  String getTaskBackingFile();
}
