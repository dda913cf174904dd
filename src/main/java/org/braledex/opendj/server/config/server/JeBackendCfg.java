package org.braledex.opendj.server.config.server;

/** The configuration of a database backend. */
public interface JeBackendCfg extends PluggableBackendCfg
{
  /** Returns the directory, relative to the instance, that holds a directory per backend. */
  String getDbDirectory();
}
