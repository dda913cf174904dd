/*
 * Checks SslUtils.getKeyManagers against the PKCS12 key manager provider of a freshly initialized
 * instance. The alias helper asks the first returned manager which client alias it would present
 * for EC or RSA keys. A nickname set is expected to narrow the choice to certificates that the key
 * store really holds, and with no provider the empty key manager is returned.
 */
package org.evdevex.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.security.SslOptions;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.core.ServerInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The key managers of outgoing connections, from the key manager provider of an instance that setup made. */
class SslUtilsTest
{
  @TempDir
  Path tmp;

  private static String alias(KeyManager[] keyManagers)
  {
    // The null issuers and null socket leave the key type as the only filter. chooseClientAlias
    // returns null when no allowed alias matches.
    return ((X509KeyManager) keyManagers[0]).chooseClientAlias(new String[] { "EC", "RSA" }, null, null);
  }

  @Test
  void onlyTheNicknamedCertificatesThatTheKeyStoreHoldsArePresented() throws Exception
  {
    ServerContext context = new DirectoryServer.InitializationBuilder(ServerInstance.make(tmp, "")).initialize();
    Dn provider = Dn.valueOf("cn=PKCS12,cn=Key Manager Providers,cn=config");

    assertEquals("ssl-key-pair", alias(SslUtils.getKeyManagers(provider, "test", Set.of("ssl-key-pair"), context)));
    // A nickname the key store lacks is ignored as long as another nickname in the set matches.
    assertEquals("ssl-key-pair", alias(SslUtils.getKeyManagers(provider, "test", Set.of("ssl-key-pair", "unknown"),
        context)));
    // When every nickname is unknown, the managers offer no alias at all.
    assertNull(alias(SslUtils.getKeyManagers(provider, "test", Set.of("unknown"), context)));
    // A null provider DN returns the shared empty key manager option rather than an array.
    assertEquals(SslOptions.USE_EMPTY_KEY_MANAGER, SslUtils.getKeyManagers(null, "test", Set.of(), context));
  }
}
