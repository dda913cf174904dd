package org.evdevex.server.util;

/** What the platform offers. */
public final class Platform
{
  /** The kinds of key pair of a self-signed certificate. */
  public enum KeyType
  {
    /** An RSA key pair. */
    RSA
  }

  private Platform()
  {
  }
}
