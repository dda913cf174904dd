/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * connection arguments of a tool, and the LDAP client they describe.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.*;

import java.security.KeyManagementException;
import java.util.List;
import java.util.function.Consumer;

import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.util.Options;

/**
 * Adds the connection arguments of an administration tool to its parser, then makes the client they
 * describe. An administration tool connects over LDAPS to the administration connector.
 */
public final class LdapClientProvider {
    /** Describes the provider of a tool. */
    public static final class Builder {
        private boolean preAuthenticate;

        private Builder() {
        }

        /** Makes the connections bind as soon as they open when a bind DN and password are given. */
        public Builder preAuthenticateIfArgumentsProvided() {
            this.preAuthenticate = true;
            return this;
        }

        /** Adds the connection arguments to the parser and returns the provider reading them. */
        public LdapClientProvider build(ArgumentParser parser) {
            return new LdapClientProvider(this, parser::addLdapConnectionArgument);
        }

        /** Adds the connection arguments to the subcommand and returns the provider reading them. */
        public LdapClientProvider build(SubCommand subCommand) {
            return new LdapClientProvider(this, subCommand::addArgument);
        }
    }

    private final boolean preAuthenticate;
    private final StringArgument hostname;
    private final IntegerArgument port;
    private final StringArgument bindDn;
    private final StringArgument bindPassword;
    private final FileBasedArgument bindPasswordFile;
    private final BooleanArgument trustAll;
    private LdapClient ldapClient;

    private LdapClientProvider(Builder builder, Consumer<Argument> argumentAdder) {
        this.preAuthenticate = builder.preAuthenticate;
        hostname = StringArgument.builder("hostname").shortIdentifier('h').defaultValue("localhost")
                .description(INFO_DESCRIPTION_HOST.get()).valuePlaceholder(INFO_HOST_PLACEHOLDER.get()).buildArgument();
        port = IntegerArgument.builder("port").shortIdentifier('p').defaultValue(4444).lowerBound(1)
                .description(INFO_DESCRIPTION_ADMIN_PORT.get()).valuePlaceholder(INFO_PORT_PLACEHOLDER.get())
                .buildArgument();
        bindDn = CommonArguments.bindDnArgument("uid=admin");
        bindPassword = StringArgument.builder("bindPassword").shortIdentifier('w')
                .description(INFO_DESCRIPTION_BINDPASSWORD.get()).valuePlaceholder(INFO_BINDPWD_PLACEHOLDER.get())
                .buildArgument();
        bindPasswordFile = CommonArguments.bindPasswordFileArgument();
        trustAll = BooleanArgument.builder("trustAll").shortIdentifier('X').description(INFO_DESCRIPTION_TRUSTALL.get())
                .buildArgument();
        getArguments().forEach(argumentAdder);
    }

    /** Returns the connection arguments. */
    public List<Argument> getArguments() {
        return List.of(hostname, port, bindDn, bindPassword, bindPasswordFile, trustAll);
    }

    /** Returns the builder of the provider of an administration tool. */
    public static Builder adminToolBuilder(Tool tool) {
        return new Builder();
    }

    /** Checks the parsed connection arguments and makes the client they describe. */
    void initialize() throws ClientException {
        try {
            Utils.throwIfArgumentsConflict(bindPassword, bindPasswordFile);
        } catch (ArgumentException e) {
            throw new ClientException(ReturnCode.CONFLICTING_ARGS, e.getMessageObject());
        }
        String password = bindPassword.isPresent() ? bindPassword.getValue() : bindPasswordFile.getValue();
        try {
            Options options = Options.defaultOptions()
                    .set(LdapClients.SSL_OPTIONS,
                            SslOptions.newSslOptions(null, trustAll.isPresent() ? TrustManagers.trustAll() : null));
            if (preAuthenticate && password != null) {
                options.set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, true)
                        .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST,
                                Requests.newSimpleBindRequest(bindDn.getValue(), password));
            }
            ldapClient = LdapClients.newLdapClient(hostname.getValue(), port.getIntValue(), options);
        } catch (KeyManagementException | ArgumentException e) {
            throw new ClientException(ReturnCode.CLIENT_SIDE_PARAM_ERROR, e);
        }
    }

    /** Returns the client the connection arguments describe, once Utils.parseConnectionArguments has checked them. */
    public LdapClient getLdapClient() {
        return ldapClient;
    }
}
