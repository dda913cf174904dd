package org.braledex.opendj.server.config.server;

/** The configuration of a JMX connection handler. */
public interface JmxConnectionHandlerCfg extends ConnectionHandlerCfg
{
  /** Returns whether the connection handler accepts SSL connections only. */
  boolean isUseSsl();

  /** Returns the port the connection handler listens on. */
  int getListenPort();
}
