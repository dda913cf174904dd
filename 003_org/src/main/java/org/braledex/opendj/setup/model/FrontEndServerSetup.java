package org.braledex.opendj.setup.model;

import com.braledex.opendj.cli.ArgumentException;

import java.util.ArrayList;
import java.util.Collection;

import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.config.AdminException;
import org.braledex.opendj.config.Expressions;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.server.config.client.LdapConnectionHandlerCfgClient;
import org.braledex.opendj.server.config.client.RootCfgClient;
import org.braledex.opendj.server.config.meta.LdapConnectionHandlerCfgDefn;
import org.evdevex.messages.SetupMessages;
import org.evdevex.messages.ToolMessages;

/**
 * Base type used to initialize and to setup a front end server.<br>
 * This class groups the LDAP and LDAPS connection handler options.
 *
 * @param <T>
 *            the object implementing this interface and which can be returned at each method call (for builder
 *            pattern).
 */
public abstract class FrontEndServerSetup<T extends FrontEndServerSetup<T>> extends Setup<T> {
    /**
     * A null port means no handler of that kind is created.
     */
    private Integer ldapPort;
    /**
     * Defaults to false. In production mode STARTTLS is forced regardless, in configureSubCommand.
     */
    private boolean enableStartTls;
    private Integer ldapSecurePort;

    /**
     * Adds an LDAP connection handler listening to the provided port.
     *
     * @param ldapPort
     *            the listen port of an LDAP connection handler
     * @param enableStartTls
     *            if the startTLS support should be enabled
     * @return the object to be returned
     * @throws ArgumentException
     *             if the provided port is already used by another connection handler or if the port is not a valid
     *             port
     */
    public final T ldapPort(final int ldapPort, final boolean enableStartTls) throws ArgumentException {
        this.ldapPort = validateFreePort(SetupMessages.INFO_SETUP_LDAP_PORT.get(), this.ldapPort, ldapPort);
        this.enableStartTls = enableStartTls;
        return getThis();
    }

    /**
     * Adds an LDAP connection handler listening to the provided port, keeping the current startTLS support setting.
     * <p>
     * Invoking this method without invoking also {@link #enableStartTls(boolean)} will disable startTLS support in
     * non-production mode or enable it in production mode.
     *
     * @param ldapPort
     *            the listen port of an LDAP connection handler
     * @return the object to be returned
     * @throws ArgumentException
     *             if the provided port is already used by another connection handler or if the port is not a valid
     *             port
     */
    public final T ldapPort(final int ldapPort) throws ArgumentException {
        // Reuses the current startTLS flag, so an earlier enableStartTls call is not overwritten.
        return ldapPort(ldapPort, this.enableStartTls);
    }

    /**
     * Enables the startTLS support.
     *
     * @param enableStartTls
     *            if the startTLS support should be enabled
     * @return the object to be returned
     */
    public final T enableStartTls(final boolean enableStartTls) {
        this.enableStartTls = enableStartTls;
        return getThis();
    }

    /**
     * Disables the LDAP connection handler created.
     *
     * @return the object to be returned
     */
    public final T disableLdapConnectionHandler() {
        // The port is released before the field is cleared, because removePort needs the old
        // value.
        removePort(ldapPort);
        this.ldapPort = null;
        return getThis();
    }

    /**
     * Adds an LDAPS connection handler listening to the provided port.
     *
     * @param ldapSecurePort
     *            the listen port of an LDAPS connection handler
     * @return the object to be returned
     * @throws ArgumentException
     *             if the provided port is already used by another connection handler or if the port is not a valid
     *             port
     */
    public final T ldapSecurePort(final int ldapSecurePort) throws ArgumentException {
        this.ldapSecurePort = validateFreePort(SetupMessages.INFO_SETUP_LDAPS_PORT.get(), this.ldapSecurePort, ldapSecurePort);
        return getThis();
    }

    /**
     * Disables the LDAPS connection handler created.
     *
     * @return the object to be returned
     */
    public final T disableLdapSecureConnectionHandler() {
        removePort(ldapSecurePort);
        this.ldapSecurePort = null;
        return getThis();
    }

    @Override
    final void configureSubCommand(final RootCfgClient config) throws SetupException {
        // The plain LDAP handler always allows STARTTLS in production mode. LDAPS is always SSL.
        // Handlers are created before the subclass configuration.
        createLdapConnectionHandler(config,
                enableStartTls || productionModeEnabled() ? ConnectionSecurity.STARTTLS : ConnectionSecurity.NONE,
                ldapPort, SetupMessages.ERR_SETUP_CANNOT_UPDATE_LDAP_PORT);
        createLdapConnectionHandler(config, ConnectionSecurity.SSL, ldapSecurePort, ToolMessages.ERR_CONFIGDS_CANNOT_UPDATE_LDAPS_PORT);
        configureFrontEndServerSubCommand(config);
    }

    private void createLdapConnectionHandler(final RootCfgClient config, final ConnectionSecurity security,
            final Integer listenPort, final LocalizableMessageDescriptor.Arg1<Object> creationFailedMessage) throws SetupException {
        if (listenPort == null) {
            return; // No port configured for this handler.
        }

        try {
            final boolean useSsl = ConnectionSecurity.SSL.equals(security);
            // The handler names are fixed, so there is at most one LDAP and one LDAPS handler.
            final String name = useSsl ? "LDAPS" : "LDAP";
            final LdapConnectionHandlerCfgClient ldapHandler =
                    (LdapConnectionHandlerCfgClient) config.createConnectionHandler(LdapConnectionHandlerCfgDefn.getInstance(), name, null);

            ldapHandler.setEnabled(ValueOrExpression.newValue(true));
            ldapHandler.setListenPort(ValueOrExpression.newValue(listenPort));

            ldapHandler.setUseSsl(ValueOrExpression.newValue(useSsl));
            ldapHandler.setAllowStartTls(ValueOrExpression.newValue(ConnectionSecurity.STARTTLS.equals(security)));

            // In production mode only TLSv1.2 and the secure cipher suites are allowed. An LDAP
            // handler reaching here is then always STARTTLS, never NONE.
            if (productionModeEnabled()) {
                ldapHandler.setSslProtocol(Expressions.asSetOfValueOrExpression(new String[] { "TLSv1.2" }));
                final Collection<ValueOrExpression<String>> cipherSuites = new ArrayList<>();
                SetupUtils.getSupportedSecureCipherSuites().forEach(suite -> cipherSuites.add(ValueOrExpression.newValue(suite)));
                ldapHandler.setSslCipherSuite(cipherSuites);
            }
            // Key and trust managers are needed only when TLS can be negotiated. Without aliases,
            // no certificate nickname is set.
            if (!ConnectionSecurity.NONE.equals(security)) {
                ldapHandler.setKeyManagerProvider(ValueOrExpression.newValue("Default Key Manager"));
                ldapHandler.setTrustManagerProvider(ValueOrExpression.newValue("JVM Trust Manager"));
                if (certificateAliasesProvided()) {
                    ldapHandler.setSslCertNickname(Expressions.asSetOfValueOrExpression(getCertificateAliases()));
                }
            }
            // Nothing is persisted until commit. Config failures are reported with the
            // handler-specific message.
            ldapHandler.commit();
        } catch (LdapException | AdminException ae) {
            throw new SetupException(creationFailedMessage.get(ae.getLocalizedMessage()), ae);
        }
    }

    abstract void configureFrontEndServerSubCommand(RootCfgClient config) throws SetupException;
}
