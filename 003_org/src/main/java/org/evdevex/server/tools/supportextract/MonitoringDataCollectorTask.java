/*
 * Exports the server's monitoring tree into the support package under the "monitor" scope. When
 * the server is running and server interaction is allowed, it connects to the admin address and
 * port over SSL with a simple bind using the context's bind DN and password, searches the whole
 * cn=monitor subtree and writes every returned entry as LDIF into a "monitor.ldif" package entry.
 * Otherwise it only logs that no monitoring data is gathered and still reports success. A failure
 * while connecting or searching becomes a ClientException with ERROR_UNEXPECTED.
 */
package org.evdevex.server.tools.supportextract;

import static org.evdevex.messages.AdminToolMessages.*;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;

import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldif.ConnectionEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.security.SslOptions;

import org.braledex.util.Options;

final class MonitoringDataCollectorTask extends SupportToolsBaseTask
{
  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  @Override
  int run() throws ClientException
  {
    if (getContext().isServerRunning() && !getContext().isNoServerInteraction())
    {
      logger.info(org.evdevex.messages.AdminToolMessages.INFO_COLLECTING_MONITORING_INFO);
      PackageManager packageManager = getContext().getPackageManager();

      try
      {
        // Nested try-with-resources closes the search reader and connection before the factory.
        try (LdapConnectionFactory ldapConnectionFactory = new LdapConnectionFactory(
            getContext().getAdminListenAddress(), getContext().getAdminPort(), getConnectionOptions()))
        {
          try (Connection connection = ldapConnectionFactory.getConnection();
              ConnectionEntryReader reader = connection.search(
              Requests.newSearchRequest("cn=monitor", SearchScope.WHOLE_SUBTREE)))
          {
            OutputStream out = packageManager.createEntry("monitor.ldif");
            LdifEntryWriter writer = new LdifEntryWriter(out);
            while (reader.hasNext())
            {
              writer.writeEntry(reader.readEntry());
            }

            // Flushes buffered LDIF into the entry stream before closeEntry runs; the writer
            // itself is not closed, leaving the stream to the package manager.
            writer.flush();
          }
        }
      }
      catch (Exception e)
      {
        logger.error(ERR_LDAP_CLIENT_EXCEPTION.get(e.getLocalizedMessage()));
        throw new ClientException(
            ReturnCode.ERROR_UNEXPECTED,
            ERR_MONITORING_DATA.get(e.getLocalizedMessage()),
            e);
      }
      finally
      {
        try
        {
          // Runs on both success and failure; an exception thrown here replaces one thrown from
          // the catch block above.
          packageManager.closeEntry();
        }
        catch (Exception e)
        {
          throw ClientException.newClientException(e);
        }
      }
    }
    else
    {
      logger.info(INFO_NO_MONITORING_DATA);
    }

    return ReturnCode.SUCCESS.intValue();
  }

  private Options getConnectionOptions() throws ClientException
  {
    Options options = Options.defaultOptions();

    SslOptions sslOptions;
    try
    {
      // A null key manager means no client certificate is offered; server certificates are checked
      // against the JVM's default trust store.
      sslOptions = SslOptions.newSslOptions(null, defaultTrustManager());
    }
    catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e)
    {
      throw ClientException.newClientException(e);
    }
    options.set(LdapClients.SSL_OPTIONS, sslOptions);

    // With StartTLS off, the SSL options apply from the start of the connection rather than after
    // an upgrade.
    options.set(LdapConnectionFactory.SSL_USE_STARTTLS, false);
    options.set(LdapConnectionFactory.AUTHN_BIND_REQUEST,
        Requests.newSimpleBindRequest(getContext().getBindDN(), getContext().getBindPassword()));

    return options;
  }

  private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException
  {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // Initialising with a null KeyStore makes the factory use the JVM default trust store; the
    // first X509 trust manager it offers is returned.
    factory.init((KeyStore) null);
    for (TrustManager trustManager : factory.getTrustManagers())
    {
      if (trustManager instanceof X509TrustManager)
      {
        return (X509TrustManager) trustManager;
      }
    }
    throw new KeyStoreException("No X509TrustManager available");
  }

  @Override
  public String getPackageScope()
  {
    return "monitor";
  }
}
