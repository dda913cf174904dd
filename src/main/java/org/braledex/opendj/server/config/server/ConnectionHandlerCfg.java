package org.braledex.opendj.server.config.server;

/** The configuration of a connection handler. */
public interface ConnectionHandlerCfg
{
  /** Returns whether the connection handler is enabled. */
  boolean isEnabled();

  /** Returns the class that implements the connection handler. */
  String getJavaClass();
}
