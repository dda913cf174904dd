package org.braledex.opendj.server.config.server;

import com.braledex.opendj.util.Host;

import java.util.SortedSet;

/** The configuration of the administration connector, the LDAPS port of the administration tools. */
public interface AdministrationConnectorCfg
{
  /** Returns the host names or addresses that clients are told to connect to. */
  SortedSet<Host> getAdvertisedListenAddress();

  /** Returns the port the connector listens on. */
  int getListenPort();

  /** Returns the key manager provider of the connector's certificate, by name or by the name of its entry. */
  String getKeyManagerProvider();
}
