package org.evdevex.server.api;

/** A connection handler of the server, which accepts client connections on a port. */
public interface ConnectionHandler
{
  /** Returns whether this is the administration connector, whose clients may work in lockdown mode. */
  boolean isAdministrative();
}
