/*
 * Registers the local server on a server of a pre-7.0 topology. The entry to add is built first,
 * from the local instance's configuration. Only then is one connection opened, through the given
 * provider, to the old server. On that connection, each base DN and then cn=Servers,cn=admin data
 * is read to check that it exists, and the entry is added. Configuration, read and LDAP failures
 * all surface as ClientException. The static unwrapRxCause helper turns a runtime exception
 * carried by RxJava back into a ClientException.
 */
package org.braledex.opendj.tools.dsrepl;

import static org.braledex.opendj.tools.dsrepl.DsReplUtils.newConnectionFactory;
import static org.braledex.opendj.tools.dsrepl.DsReplUtils.newHostPort;
import static org.evdevex.messages.ServerMessages.ERR_DSREPL_CANNOT_READ_CONFIGURATION;
import static org.evdevex.messages.ServerMessages.ERR_DSREPL_MIGRATION_CANNOT_READ_ENTRY;
import static org.evdevex.messages.ServerMessages.INFO_PROGRESS_DONE;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.util.Set;
import java.util.function.Function;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.ConnectionFactory;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.server.config.server.AdministrationConnectorCfg;
import org.braledex.opendj.server.config.server.ConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.LdapConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.braledex.opendj.setup.model.Installation;
import org.evdevex.server.core.DirectoryServer.InitializationBuilder;
import org.evdevex.server.types.InitializationException;

/**
 * {@code dsrepl add-local-server-to-pre-7-0-topology} sub-command.
 * <p>
 * Makes the local server known to a topology of pre-7.0 servers: after checking that a server of that
 * topology holds each base DN, it registers the local server below cn=Servers,cn=admin data, where
 * those servers (and the replication service discovery) look for the servers of the topology. The
 * cleanup-migrated-pre-7-0-topology sub-command removes that registration once the migration is over.
 */
final class AddLocalServerToPre70TopologySubCommand implements DsReplSubCommand {
    /**
     * Parent of the added entry; the entry's RDN is cn=<host>:<adminport> below it.
     */
    private static final Dn SERVERS_DN = Dn.valueOf("cn=Servers,cn=admin data");

    /**
     * Gives the connection to the pre-7.0 server; its host and port also appear in the
     * read-failure message.
     */
    private final LdapClientProvider oldServerLdapClientProvider;
    private final Set<Dn> baseDns;
    private final Tool tool;

    AddLocalServerToPre70TopologySubCommand(LdapClientProvider oldServerLdapClientProvider, Set<Dn> baseDns,
            Tool tool) {
        this.oldServerLdapClientProvider = oldServerLdapClientProvider;
        this.baseDns = baseDns;
        this.tool = tool;
    }

    @Override
    public void run() throws ClientException {
        // Built before connecting, so a configuration that cannot be read ends the command without
        // any connection to the old server.
        final AddRequest localServer = localServerEntry();
        // Try-with-resources closes the connection and then the factory, on success and on failure
        // alike.
        try (ConnectionFactory factory = newConnectionFactory(oldServerLdapClientProvider);
                Connection connection = factory.getConnection()) {
            // The first base DN that cannot be read throws before the add, so nothing is written
            // to the old server.
            for (Dn baseDn : baseDns) {
                readEntry(connection, baseDn);
            }
            // The parent must be readable too, since the add below creates a child of it.
            readEntry(connection, SERVERS_DN);
            // A failure here, like one while opening the connection, is reported by the catch
            // below with the LDAP error text rather than a migration-specific message.
            connection.add(localServer);
        } catch (LdapException e) {
            throw ClientException.unexpectedError(StaticUtils.getExceptionMessage(e), e);
        }
        // Printed only when every read and the add succeeded.
        tool.println(INFO_PROGRESS_DONE.get());
    }

    private void readEntry(Connection connection, Dn dn) throws ClientException {
        try {
            // "1.1" is the LDAP attribute list that requests no attributes, so the read only
            // checks that the entry exists and can be read.
            connection.readEntry(dn, "1.1");
        } catch (LdapException e) {
            // The message names the DN, the old server as host:port and the LDAP error text.
            throw ClientException.unexpectedError(ERR_DSREPL_MIGRATION_CANNOT_READ_ENTRY.get(dn,
                    newHostPort(oldServerLdapClientProvider), StaticUtils.getExceptionMessage(e)), e);
        }
    }

    /**
     * Describes the local server as the pre-7.0 servers do: its host and administration port, and
     * its LDAP and LDAPS ports with whether each is enabled.
     */
    private static AddRequest localServerEntry() throws ClientException {
        try {
            // Loads the local instance's configuration from its configuration file to read the
            // connectors below.
            final RootCfg root = new InitializationBuilder(Installation.instanceConfigFilePath()).initialize()
                    .getRootConfig();
            final AdministrationConnectorCfg adminConnector = root.getAdministrationConnector();
            // With no advertised listen address the host is "localhost"; with several, the first
            // the set yields is used.
            final String hostName = adminConnector.getAdvertisedListenAddress().isEmpty() ? "localhost"
                    : adminConnector.getAdvertisedListenAddress().first().toString();
            // Example: host ds1.example.com with admin port 4444 gives "ds1.example.com:4444",
            // used as the cn, the id and the RDN value.
            final String serverId = hostName + ":" + adminConnector.getListenPort();
            // -1 stands for no enabled handler of that kind and drives the ldapEnabled and
            // ldapsEnabled values.
            int ldapPort = -1;
            int ldapsPort = -1;
            for (String name : root.listConnectionHandlers()) {
                final ConnectionHandlerCfg handler = root.getConnectionHandler(name);
                // Disabled handlers and handlers that are not LDAP handlers are skipped; if
                // several enabled ones share the same SSL setting, the last one listed sets the
                // port.
                if (handler instanceof LdapConnectionHandlerCfg && handler.isEnabled()) {
                    final LdapConnectionHandlerCfg ldap = (LdapConnectionHandlerCfg) handler;
                    // An SSL handler fills ldapsport, any other LDAP handler fills ldapport.
                    if (ldap.isUseSsl()) {
                        ldapsPort = ldap.getListenPort();
                    } else {
                        ldapPort = ldap.getListenPort();
                    }
                }
            }
            // Example: cn=ds1.example.com:4444,cn=Servers,cn=admin data, with ldapport 1389,
            // ldapEnabled true and, with no SSL handler, ldapsport -1 and ldapsEnabled false;
            // startTLSEnabled is always false.
            return Requests.newAddRequest(SERVERS_DN.child("cn", serverId))
                    .addAttribute("objectClass", "top", "extensibleObject")
                    .addAttribute("cn", serverId)
                    .addAttribute("id", serverId)
                    .addAttribute("hostname", hostName)
                    .addAttribute("adminport", adminConnector.getListenPort())
                    .addAttribute("ldapport", ldapPort)
                    .addAttribute("ldapEnabled", ldapPort != -1)
                    .addAttribute("ldapsport", ldapsPort)
                    .addAttribute("ldapsEnabled", ldapsPort != -1)
                    .addAttribute("startTLSEnabled", false);
        } catch (InitializationException | ConfigException e) {
            // Both kinds of configuration failure share one message that embeds the exception.
            throw ClientException.unexpectedError(ERR_DSREPL_CANNOT_READ_CONFIGURATION.get(e), e);
        }
    }

    /**
     * Returns the failure that RxJava carried in the runtime exception: the ClientException itself
     * when there is one in its causes, else an unexpected error with the message made from the cause.
     */
    static ClientException unwrapRxCause(RuntimeException e, Function<Object, LocalizableMessage> message) {
        // Walks from e itself through its cause chain, so a ClientException at any depth is
        // returned as is, keeping its own message.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof ClientException) {
                return (ClientException) cause;
            }
        }
        // Otherwise the direct cause is preferred over e. Example: a RuntimeException wrapping an
        // IOException gives message.apply of the IOException's message text, with the IOException
        // as cause.
        final Throwable cause = e.getCause() != null ? e.getCause() : e;
        return ClientException.unexpectedError(message.apply(StaticUtils.getExceptionMessage(cause)), cause);
    }
}
