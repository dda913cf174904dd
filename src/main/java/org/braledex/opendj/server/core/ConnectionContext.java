package org.braledex.opendj.server.core;

import java.net.InetAddress;

import org.braledex.services.context.Context;
import org.evdevex.server.types.AuthenticationInfo;

/** The context of a client connection, in the parent chain of each of its requests. */
public interface ConnectionContext extends Context
{
  /** Returns the strength of the connection's security layer, 0 when it has none. */
  int getSsf();

  /** Returns the port of the server that the client connected to. */
  int getServerPort();

  /** Returns the protocol of the connection, such as "LDAP" or "LDAPS". */
  String getProtocol();

  InetAddress getRemoteAddress();

  /** Returns who the client is, as its last bind set. */
  AuthenticationInfo getAuthenticationInfo();
}
