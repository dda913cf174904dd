package org.evdevex.server.util;

import java.util.SortedSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import org.braledex.opendj.security.KeyManagers;

/** Key managers that present only the certificates of chosen aliases. */
public final class SelectableCertificateKeyManager
{
  private SelectableCertificateKeyManager()
  {
  }

  /**
   * Returns the key managers, each X509 one wrapped so that it presents only the certificates of
   * the aliases.
   */
  public static KeyManager[] wrap(KeyManager[] keyManagers, SortedSet<String> aliases, String componentName)
  {
    final KeyManager[] wrapped = new KeyManager[keyManagers.length];
    for (int i = 0; i < keyManagers.length; i++)
    {
      wrapped[i] = keyManagers[i] instanceof X509KeyManager
          ? KeyManagers.useAnyCertificate((X509KeyManager) keyManagers[i], componentName, aliases)
          : keyManagers[i];
    }
    return wrapped;
  }
}
