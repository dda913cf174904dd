package org.braledex.opendj.server.config.server;

import java.util.SortedSet;

/** The configuration of the crypto manager. */
public interface CryptoManagerCfg
{
  /** Returns the cipher suites of the TLS connections the server opens, none for the JVM's defaults. */
  SortedSet<String> getSslCipherSuite();

  /** Returns the protocols of the TLS connections the server opens, none for the JVM's defaults. */
  SortedSet<String> getSslProtocol();
}
