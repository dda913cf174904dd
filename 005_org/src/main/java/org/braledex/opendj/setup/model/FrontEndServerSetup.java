package org.braledex.opendj.setup.model;

import com.braledex.opendj.cli.ArgumentException;

import java.util.Collections;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.server.config.client.LdapConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.meta.LdapConnectionHandlerCfgDefn;
import org.evdevex.messages.SetupMessages;
import org.evdevex.messages.ToolMessages;

/**
 * Base class for the configuration of all the front end server products.
 *
 * This class holds the code for the configuration which is shared by the front end servers.
 *
 * @param <T>
 *          The type of the configurator.
 */
public abstract class FrontEndServerSetup<T extends FrontEndServerSetup<T>> extends Setup<T> {

    /**
     * A null port means no handler of that kind is created.
     */
    private Integer ldapPort;
    private boolean enableStartTls;
    private Integer ldapSecurePort;

    /**
     * Sets the port number to which the LDAP connection handler will bind itself.
     *
     * If the LDAP connection handler is not already enabled, this call will enable it.
     *
     * @param ldapPort
     *          the port number to which the LDAP connection handler will bind itself.
     * @param enableStartTls
     *          If StartTls should be enabled.
     * @return The current configured object.
     * @throws ArgumentException
     *          If the port is already in use.
     */
    public final T ldapPort(final int ldapPort, final boolean enableStartTls) throws ArgumentException {
        // The current port is passed along with the new one so the port check can take the value
        // being replaced into account.
        this.ldapPort = validateFreePort(SetupMessages.INFO_SETUP_LDAP_PORT.get(), this.ldapPort, ldapPort);
        this.enableStartTls = enableStartTls;
        return getThis();
    }

    /**
     * Sets the port number to which the LDAP connection handler will bind itself.
     *
     * If the LDAP connection handler is not already enabled, this call will enable it.
     *
     * @param ldapPort
     *          the port number to which the LDAP connection handler will bind itself.
     * @return The current configured object.
     * @throws ArgumentException
     *          If the port is already in use.
     */
    public final T ldapPort(final int ldapPort) throws ArgumentException {
        // Keeps the current StartTLS setting, which is false unless set earlier.
        return ldapPort(ldapPort, enableStartTls);
    }

    /**
     * Enable the StartTls extension on the LDAP connection handler.
     *
     * @param enableStartTls
     *          Set the LDAP Start Tls extension.
     * @return The current configured object.
     */
    public final T enableStartTls(boolean enableStartTls) {
        this.enableStartTls = enableStartTls;
        return getThis();
    }

    /**
     * Disables the LDAP connection handler.
     *
     * If not disabled, the LDAP connection handler will be created on the configured port.
     *
     * @return The current configured object.
     */
    public final T disableLdapConnectionHandler() {
        // May run with a null port when the handler was never enabled.
        removePort(ldapPort); // Removes it from the used port, so that we can reuse this port.
        ldapPort = null;
        return getThis();
    }

    /**
     * Sets the port number to which the LDAPS connection handler will bind itself.
     *
     * If the LDAPS connection handler is not already enabled, this call will enable it.
     *
     * @param ldapSecurePort
     *          the port number to which the LDAPS connection handler will bind itself.
     * @return The current configured object.
     * @throws ArgumentException
     *              If the port is already in use.
     */
    public final T ldapSecurePort(final int ldapSecurePort) throws ArgumentException {
        this.ldapSecurePort =
                validateFreePort(SetupMessages.INFO_SETUP_LDAPS_PORT.get(), this.ldapSecurePort, ldapSecurePort);
        return getThis();
    }

    /**
     * Disables the LDAPS connection handler.
     *
     * If not disabled, the LDAPS connection handler will be created on the configured port.
     *
     * @return The current configured object.
     */
    public final T disableLdapSecureConnectionHandler() {
        removePort(ldapSecurePort); // Removes it from the used port, so that we can reuse this port.
        ldapSecurePort = null;
        return getThis();
    }

    /**
     * The plain LDAP handler has no security only when StartTLS is off and production mode is off.
     * Production mode always forces StartTLS. The handlers are created before the subclass
     * configuration.
     */
    @Override
    final void configureSubCommand(RootCfgClient config) throws SetupException {
        // Update the LDAP Connection Handler.
        createLdapConnectionHandler(
                config,
                !enableStartTls && !productionModeEnabled() ? ConnectionSecurity.NONE : ConnectionSecurity.STARTTLS,
                ldapPort,
                SetupMessages.ERR_SETUP_CANNOT_UPDATE_LDAP_PORT);

        // Update the LDAPS connection Handler
        createLdapConnectionHandler(config,
                ConnectionSecurity.SSL,
                ldapSecurePort,
                ToolMessages.ERR_CONFIGDS_CANNOT_UPDATE_LDAPS_PORT);
        configureFrontEndServerSubCommand(config);
    }

    private void createLdapConnectionHandler(final RootCfgClient config,
            final ConnectionSecurity security, final Integer listenPort,
            LocalizableMessageDescriptor.Arg1<Object> creationFailedMessage) throws SetupException {
        // A null port means that handler was disabled or never set, so nothing is created.
        if (listenPort == null) {
            return;
        }
        try {
            final boolean useSsl = ConnectionSecurity.SSL.equals(security);
            // The names are fixed, so at most one LDAP and one LDAPS handler are created.
            final String name = useSsl ? "LDAPS Connection Handler" : "LDAP Connection Handler";
            final LdapConnectionHandlerCfgClient ldapHandler = config.createConnectionHandler(
                    LdapConnectionHandlerCfgDefn.getInstance(), name, null);
            ldapHandler.setEnabled(true);
            ldapHandler.setListenPort(listenPort);
            ldapHandler.setUseSsl(useSsl);
            // StartTLS is allowed only on the plain handler in STARTTLS mode, never on the SSL
            // handler.
            ldapHandler.setAllowStartTls(ConnectionSecurity.STARTTLS.equals(security));

            // In production mode both handlers are limited to TLSv1.2 and the supported secure
            // cipher suites.
            if (productionModeEnabled()) {
                ldapHandler.setSslProtocol(Collections.singleton("TLSv1.2"));
                ldapHandler.setSslCipherSuite(SetupUtils.getSupportedSecureCipherSuites());
            }

            // Key and trust providers and certificate aliases are set only when the handler can
            // use TLS.
            if (!ConnectionSecurity.NONE.equals(security)) {
                ldapHandler.setKeyManagerProvider("Default Key Manager");
                ldapHandler.setTrustManagerProvider("JVM Trust Manager");

                if (certificateAliasesProvided()) {
                    ldapHandler.setSslCertNickname(getCertificateAliases());
                }
            }

            // Nothing reaches the configuration until commit. A failure before this leaves the
            // handler unsaved.
            ldapHandler.commit();
        } catch (final LdapException | AdminException e) {
            throw new SetupException(creationFailedMessage.get(e.getLocalizedMessage()), e);
        }
    }

    /**
     * Configures the server instance that is common to all front end servers.
     *
     * Called by {@link #configureSubCommand(RootCfgClient)} once the connection handlers are created.
     *
     * @param config
     *          The configuration of the server.
     * @throws SetupException
     *              If an error occurred.
     */
    abstract void configureFrontEndServerSubCommand(RootCfgClient config) throws SetupException;
}
