package org.evdevex.server.api;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;

/**
 * Provides the key managers that present the server's certificates, from a key store.
 *
 * @param <C> the configuration of the provider
 */
public abstract class KeyManagerProvider<C>
{
  /**
   * Returns the key store holding the keys, loaded anew.
   *
   * @throws LdapException if it cannot be read
   */
  public abstract KeyStore getKeyStore() throws LdapException;

  /**
   * Returns the PIN of the keys of the key store.
   *
   * @throws LdapException if it cannot be read
   */
  protected abstract char[] getKeyPin() throws LdapException;

  /**
   * Returns the key managers of the key store.
   *
   * @throws LdapException if the key store cannot be read
   */
  public KeyManager[] getKeyManagers() throws LdapException
  {
    try
    {
      final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(getKeyStore(), getKeyPin());
      return factory.getKeyManagers();
    }
    catch (GeneralSecurityException e)
    {
      throw LdapException.newLdapException(ResultCode.OTHER, e.getMessage(), e);
    }
  }

  /** Returns whether the key store holds at least one private key; false when it cannot be read. */
  public boolean containsAtLeastOneKey()
  {
    try
    {
      final KeyStore keyStore = getKeyStore();
      return Collections.list(keyStore.aliases()).stream().anyMatch(alias -> isKeyEntry(keyStore, alias));
    }
    catch (LdapException | KeyStoreException e)
    {
      return false;
    }
  }

  /** Returns whether the key store holds a private key under the alias; false when it cannot be read. */
  public boolean containsKeyWithAlias(final String alias)
  {
    try
    {
      return isKeyEntry(getKeyStore(), alias);
    }
    catch (LdapException e)
    {
      return false;
    }
  }

  private static boolean isKeyEntry(final KeyStore keyStore, final String alias)
  {
    try
    {
      return keyStore.isKeyEntry(alias);
    }
    catch (KeyStoreException e)
    {
      return false;
    }
  }
}
