/*
 * Copies the running server's monitoring subtree into a support archive as LDIF. The run method
 * first checks the context, then reads the administration connector's address and port from the
 * server configuration and connects there over SSL, binding with the context's DN and password.
 * Every entry found under cn=monitor is streamed into a monitor.ldif entry of the given
 * ZipDirectory. Configuration, connection and I/O failures are all rethrown as ClientException
 * with the same monitoring-data error message.
 */
package org.evdevex.server.tools.supportextract;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.Host;

import java.io.IOException;
import java.security.KeyManagementException;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldif.ConnectionEntryReader;
import org.braledex.opendj.ldif.LdifEntryWriter;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.opendj.server.config.server.AdministrationConnectorCfg;
import org.braledex.util.Options;
import org.evdevex.messages.ServerMessages;

/** Task that exports the monitoring information of the running server. */
final class MonitoringDataCollectorTask extends SupportToolsBaseTask
{

  MonitoringDataCollectorTask(Tool tool)
  {
    super(tool, "monitor");
  }

  /** Export monitoring information. */
  @Override
  public void run(SupportToolsContext context, ZipDirectory dir) throws ClientException
  {
    // Nothing is collected when the server is stopped or server interaction is disabled; an info
    // message is printed and the archive gets no monitor.ldif.
    if (!context.isServerRunning() || context.isNoServerInteraction())
    {
      tool.println(ServerMessages.INFO_NO_MONITORING_DATA.get());
      return;
    }
    tool.println(ServerMessages.INFO_COLLECTING_MONITORING_INFO.get());
    final AdministrationConnectorCfg adminConnectorCfg;
    try
    {
      adminConnectorCfg = context.getRootConfig().getAdministrationConnector();
    }
    catch (ConfigException e)
    {
      throw ClientException.unexpectedError(ServerMessages.ERR_MONITORING_DATA.get(e), e);
    }

    // Only the first advertised listen address is used, cast to Host and turned into a string for
    // the connection factory.
    final String host = ((Host) adminConnectorCfg.getAdvertisedListenAddress().first()).toString();
    final int port = adminConnectorCfg.getListenPort();
    // Resources close in reverse order (writer, reader, connection, factory), so the LDIF output
    // is closed before the connection is released.
    try (ConnectionFactory factory = new LdapConnectionFactory(host, port, getConnectionOptions(context));
        Connection conn = factory.getConnection();
        ConnectionEntryReader reader = conn.search(
            Requests.newSearchRequest("cn=monitor", SearchScope.WHOLE_SUBTREE));
        LdifEntryWriter writer = new LdifEntryWriter(dir.createEntry("monitor.ldif")))
    {
      while (reader.hasNext())
      {
        writer.writeEntry(reader.readEntry());
      }
    }
    catch (ClientException | IOException e)
    {
      throw ClientException.unexpectedError(ServerMessages.ERR_MONITORING_DATA.get(e), e);
    }
  }

  private Options getConnectionOptions(SupportToolsContext context) throws ClientException
  {
    SslOptions sslOptions;
    try
    {
      // A null key manager means no client certificate is offered; server certificates are checked
      // only by the trust manager from TrustManagers.trustAll.
      sslOptions = SslOptions.newSslOptions(null, TrustManagers.trustAll());
    }
    catch (KeyManagementException e)
    {
      throw ClientException.newClientException(e);
    }
    // SSL is used from the start rather than StartTLS, and the simple bind is sent on connect, so
    // the search already runs as the context's bind DN.
    return Options.defaultOptions()
        .set(LdapClients.SSL_OPTIONS, sslOptions)
        .set(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS, false)
        .set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, Boolean.TRUE)
        .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST,
            Requests.newSimpleBindRequest(context.getBindDN(), context.getBindPassword()));
  }
}
