package org.braledex.opendj.server.config.server;

/** The configuration of an HTTP connection handler. */
public interface HttpConnectionHandlerCfg extends ConnectionHandlerCfg
{
  /** Returns whether the connection handler accepts SSL connections only. */
  boolean isUseSsl();

  /** Returns the port the connection handler listens on. */
  int getListenPort();
}
