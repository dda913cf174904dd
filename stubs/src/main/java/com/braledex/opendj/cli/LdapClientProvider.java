/*
 * Stand-in for the maker's command-line library (com.braledex.opendj.cli), which cannot be had: the
 * connection arguments of a tool, and the LDAP client they describe.
 */
package com.braledex.opendj.cli;

import static com.braledex.opendj.cli.CliMessages.*;

import java.security.KeyManagementException;
import java.util.List;
import java.util.function.Consumer;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.util.Options;

/**
 * Adds the connection arguments of an administration tool to its parser or subcommand, then makes
 * the client they describe. An administration tool connects over LDAPS to the administration
 * connector.
 */
public final class LdapClientProvider {
    /** Names the connection arguments. */
    public interface ArgumentFactory {
        /** Returns the long identifier of the argument that the unprefixed name designates. */
        String longIdentifier(String name);

        /** Returns the short identifier of the argument, or null for none. */
        Character shortIdentifier(char shortIdentifier);

        /** Returns whether the password argument must be given. */
        boolean isPasswordRequired();
    }

    /** The arguments with their plain names, such as --hostname and -h. */
    private static final ArgumentFactory DEFAULT_FACTORY = new ArgumentFactory() {
        @Override
        public String longIdentifier(String name) {
            return name;
        }

        @Override
        public Character shortIdentifier(char shortIdentifier) {
            return shortIdentifier;
        }

        @Override
        public boolean isPasswordRequired() {
            return false;
        }
    };

    /**
     * The arguments of one of several servers of a subcommand: their names start with the prefix, as
     * in --sourceHostname, and they have no short identifier.
     */
    public static final class PrefixedArgumentFactory implements ArgumentFactory {
        private final String prefix;
        private final boolean passwordRequired;

        public PrefixedArgumentFactory(String prefix, boolean passwordRequired) {
            this.prefix = prefix;
            this.passwordRequired = passwordRequired;
        }

        @Override
        public String longIdentifier(String name) {
            return prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }

        @Override
        public Character shortIdentifier(char shortIdentifier) {
            return null;
        }

        @Override
        public boolean isPasswordRequired() {
            return passwordRequired;
        }
    }

    /** Describes the provider of a tool. */
    public static final class Builder {
        private boolean preAuthenticate;
        private String defaultBindName = "uid=admin";
        private ArgumentFactory argumentFactory = DEFAULT_FACTORY;

        private Builder() {
        }

        /** Makes the connections bind as soon as they open when a bind DN and password are given. */
        public Builder preAuthenticateIfArgumentsProvided() {
            this.preAuthenticate = true;
            return this;
        }

        /** Sets the bind DN used when none is given. */
        public Builder defaultBindName(String defaultBindName) {
            this.defaultBindName = defaultBindName;
            return this;
        }

        /** Sets how the connection arguments are named. */
        public Builder argumentFactory(ArgumentFactory argumentFactory) {
            this.argumentFactory = argumentFactory;
            return this;
        }

        /** Adds the connection arguments to the parser and returns the provider reading them. */
        public LdapClientProvider build(ArgumentParser parser) {
            return new LdapClientProvider(this, parser::addLdapConnectionArgument, null);
        }

        /** Adds the connection arguments to the subcommand and returns the provider reading them. */
        public LdapClientProvider build(SubCommand subCommand) {
            return build(subCommand, null);
        }

        /**
         * Adds the connection arguments to the subcommand and returns the provider reading them; an
         * argument not given takes the value of the other provider's, when there is one.
         */
        public LdapClientProvider build(SubCommand subCommand, LdapClientProvider defaults) {
            return new LdapClientProvider(this, subCommand::addArgument, defaults);
        }
    }

    private final boolean preAuthenticate;
    private final LdapClientProvider defaults;
    private final StringArgument hostname;
    private final IntegerArgument port;
    private final StringArgument bindDn;
    private final StringArgument bindPassword;
    private final FileBasedArgument bindPasswordFile;
    private final BooleanArgument trustAll;
    private Options connectionOptions;
    private LdapClient ldapClient;

    private LdapClientProvider(Builder builder, Consumer<Argument> arguments, LdapClientProvider defaults) {
        this.preAuthenticate = builder.preAuthenticate;
        this.defaults = defaults;
        final ArgumentFactory names = builder.argumentFactory;
        hostname = named(StringArgument.builder(names.longIdentifier("hostname")), names, 'h').defaultValue("localhost")
                .description(INFO_DESCRIPTION_HOST.get()).valuePlaceholder(INFO_HOST_PLACEHOLDER.get()).buildArgument();
        port = named(IntegerArgument.builder(names.longIdentifier("port")), names, 'p').defaultValue(4444).lowerBound(1)
                .description(INFO_DESCRIPTION_ADMIN_PORT.get()).valuePlaceholder(INFO_PORT_PLACEHOLDER.get())
                .buildArgument();
        bindDn = named(StringArgument.builder(names.longIdentifier("bindDn")), names, 'D')
                .defaultValue(builder.defaultBindName).description(INFO_DESCRIPTION_BINDDN.get())
                .valuePlaceholder(INFO_BINDDN_PLACEHOLDER.get()).buildArgument();
        final StringArgument.Builder password = named(StringArgument.builder(names.longIdentifier("bindPassword")),
                names, 'w').description(INFO_DESCRIPTION_BINDPASSWORD.get())
                .valuePlaceholder(INFO_BINDPWD_PLACEHOLDER.get());
        bindPassword = (names.isPasswordRequired() ? password.required() : password).buildArgument();
        bindPasswordFile = named(FileBasedArgument.builder(names.longIdentifier("bindPasswordFile")), names, 'j')
                .description(INFO_DESCRIPTION_BINDPASSWORDFILE.get()).valuePlaceholder(INFO_BINDPWD_FILE_PLACEHOLDER.get())
                .buildArgument();
        trustAll = named(BooleanArgument.builder(names.longIdentifier("trustAll")), names, 'X')
                .description(INFO_DESCRIPTION_TRUSTALL.get()).buildArgument();
        getArguments().forEach(arguments);
    }

    private static <B extends Argument.Builder<B, ?>> B named(B builder, ArgumentFactory names, char shortIdentifier) {
        final Character shortId = names.shortIdentifier(shortIdentifier);
        return shortId != null ? builder.shortIdentifier(shortId) : builder;
    }

    /** Returns the builder of the provider of an administration tool. */
    public static Builder adminToolBuilder(Tool tool) {
        return new Builder();
    }

    /**
     * Checks the parsed connection arguments and makes the client they describe.
     *
     * @throws ArgumentException if they conflict or are not valid
     */
    public void initialize() throws ArgumentException {
        Utils.throwIfArgumentsConflict(bindPassword, bindPasswordFile);
        final String password = valueOf(bindPassword.isPresent() ? bindPassword : bindPasswordFile);
        try {
            connectionOptions = Options.defaultOptions()
                    .set(LdapClients.SSL_OPTIONS, SslOptions.newSslOptions(null,
                            isTrustAll() ? TrustManagers.trustAll() : null));
            if (preAuthenticate && password != null) {
                connectionOptions.set(LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION, true)
                        .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST,
                                Requests.newSimpleBindRequest(getBindName(), password));
            }
        } catch (KeyManagementException e) {
            throw new ArgumentException(LocalizableMessage.raw("%s", e.getMessage()), e);
        }
        ldapClient = LdapClients.newLdapClient(getHostName(), getPort(), connectionOptions);
    }

    /** Returns the argument's value, else, when it was not given, the other provider's. */
    private String valueOf(Argument argument) {
        if (!argument.isPresent() && defaults != null) {
            final Argument other = defaults.getArguments().get(getArguments().indexOf(argument));
            if (other.isPresent()) {
                return defaults.valueOf(other);
            }
        }
        return argument.getValue();
    }

    /** Returns the connection arguments. */
    public List<Argument> getArguments() {
        return List.of(hostname, port, bindDn, bindPassword, bindPasswordFile, trustAll);
    }

    public String getHostName() {
        return valueOf(hostname);
    }

    public int getPort() {
        return Integer.parseInt(valueOf(port));
    }

    public String getBindName() {
        return valueOf(bindDn);
    }

    private boolean isTrustAll() {
        return trustAll.isPresent() || (defaults != null && defaults.isTrustAll());
    }

    /** Returns the options of the connections: TLS, and the bind when pre-authenticating. */
    public Options getConnectionOptions() {
        return connectionOptions;
    }

    /** Returns the client the connection arguments describe, once {@link #initialize} has checked them. */
    public LdapClient getLdapClient() {
        return ldapClient;
    }
}
