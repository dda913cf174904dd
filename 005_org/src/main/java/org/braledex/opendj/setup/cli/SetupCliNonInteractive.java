/*
 * Builds an installation model from command-line arguments, with no prompting.
 * `prepareSetupParameters` registers the global arguments on one parser. It then adds three
 * subcommands, directory-server (the default), proxy-server and replication-server, and each of
 * them gets the same host name and HTTP port argument objects. After parsing it stops early for
 * usage or version output or for an instance that is already configured, then picks the parsed
 * subcommand by name. It validates global then subcommand arguments, then fills the model with
 * global then subcommand values. `getModel` returns the selected subcommand's model, so it is only
 * meaningful after `prepareSetupParameters` has returned normally.
 */
package org.braledex.opendj.setup.cli;

import static com.braledex.opendj.cli.Utils.atLeastOneArgPresent;
import static com.braledex.opendj.cli.Utils.displayMessageAndUsageReference;
import static com.braledex.opendj.cli.Utils.throwIfArgumentsConflict;
import static java.util.Arrays.asList;
import static org.braledex.opendj.ldap.ConnectionSecurity.SSL;
import static org.braledex.opendj.ldap.ConnectionSecurity.STARTTLS;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.createBaseEntry;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.importFromLdif;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.importSampleData;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.leaveDataBaseEmpty;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.localBackend;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.newDirectorySetup;
import static org.braledex.opendj.setup.model.ProxyServerSetup.newProxyServerSetup;
import static org.braledex.opendj.setup.model.ProxyServerSetup.replicationServiceDiscoveryMechanism;
import static org.braledex.opendj.setup.model.ProxyServerSetup.routeAll;
import static org.braledex.opendj.setup.model.ProxyServerSetup.routeBaseDns;
import static org.braledex.opendj.setup.model.ProxyServerSetup.servers;
import static org.braledex.opendj.setup.model.ProxyServerSetup.staticServiceDiscoveryMechanism;
import static org.braledex.opendj.setup.model.ReplicationServerSetup.existingTopology;
import static org.braledex.opendj.setup.model.ReplicationServerSetup.newReplicationServerSetup;
import static org.braledex.opendj.setup.model.Security.jceksKeyStore;
import static org.braledex.opendj.setup.model.Security.jceksTrustStore;
import static org.braledex.opendj.setup.model.Security.jksKeyStore;
import static org.braledex.opendj.setup.model.Security.jksTrustStore;
import static org.braledex.opendj.setup.model.Security.pkcs11KeyStore;
import static org.braledex.opendj.setup.model.Security.pkcs12KeyStore;
import static org.braledex.opendj.setup.model.Security.pkcs12TrustStore;
import static org.braledex.opendj.setup.model.Security.selfSignedCertificate;
import static org.braledex.opendj.setup.model.Security.useBlindTrust;
import static org.braledex.opendj.setup.model.Security.useJvmTrustStore;
import static org.braledex.opendj.setup.model.SetupUtils.serverAlreadyInstalled;
import static org.evdevex.messages.SetupMessages.ERR_SETUP_INSTANCE_ALREADY_CONFIGURED;
import static org.evdevex.messages.ToolMessages.ERR_ERROR_PARSING_ARGS;
import static org.evdevex.messages.ToolMessages.ERR_INSTALLDS_NO_ROOT_PASSWORD;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_DESCRIPTION_BASEDN;
import static org.evdevex.messages.ToolMessages.REF_SHORT_DESC_SETUP;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.CommonArguments;
import com.braledex.opendj.cli.DnArgument;
import com.braledex.opendj.cli.FileBasedArgument;
import com.braledex.opendj.cli.IntegerArgument;
import com.braledex.opendj.cli.MultiChoiceArgument;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.SubCommandArgumentParser;
import com.braledex.opendj.util.OperatingSystem;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.ConfigurationFramework;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn;
import org.braledex.opendj.setup.cli.SetupCli.ReturnCode;
import org.braledex.opendj.setup.model.DirectoryServerSetup;
import org.braledex.opendj.setup.model.DirectoryServerSetup.ImportDataFromLdifFile;
import org.braledex.opendj.setup.model.DirectoryServerSetup.ImportDataMethod;
import org.braledex.opendj.setup.model.FrontEndServerSetup;
import org.braledex.opendj.setup.model.Installation;
import org.braledex.opendj.setup.model.LicenseFile;
import org.braledex.opendj.setup.model.ProxyServerSetup;
import org.braledex.opendj.setup.model.ProxyServerSetup.ReplicationMechanism;
import org.braledex.opendj.setup.model.ProxyServerSetup.ServiceDiscoveryMechanism;
import org.braledex.opendj.setup.model.ReplicationServerSetup;
import org.braledex.opendj.setup.model.Security;
import org.braledex.opendj.setup.model.Security.ExistingKeyStore;
import org.braledex.opendj.setup.model.Security.KeyStoreComponent;
import org.braledex.opendj.setup.model.Security.PasswordProvider;
import org.braledex.opendj.setup.model.Setup;
import org.braledex.util.Utils;
import org.evdevex.messages.SetupMessages;
import org.evdevex.server.core.DirectoryServer.DirectoryServerVersionHandler;

/**
 * Implementation which builds the model to install a new instance using the arguments captured from the command line.
 */
class SetupCliNonInteractive implements SetupCli.SetupToolImpl {

    /** Falls back to an unprotected password provider if no password is defined for that resource. */
    private static final boolean ALLOW_NO_PASSWORD = true;
    /** Resolves to no password provider if no password is defined for that resource. */
    private static final boolean MUST_PROVIDE_PASSWORD = false;

    // Provides support for load balancing algorithms arguments
    static String printableLoadBalancingAlgorithms() {
        // Initializes the configuration framework before the proxy backend definition's enum is
        // read.
        ConfigurationFramework.getInstance().initializeSilently();
        // Joins every load balancing algorithm constant, in declaration order, into one string
        // separated by ", ".
        return Utils.joinAsString(", ", Arrays.asList(ProxyBackendCfgDefn.LoadBalancingAlgorithm.values()));
    }

    /**
     * Resolves one password source: clear text wins over the file path, and with neither present
     * `allowUnprotected` chooses between an unprotected provider and null. The trust store passes
     * `!MUST_PROVIDE_PASSWORD` (true), so it never gets null. Proxy and replication bind passwords
     * pass `MUST_PROVIDE_PASSWORD` (false), so callers must handle null. Validation rejects having
     * both arguments, so the precedence only matters when this is called without prior validation.
     */
    private static Security.PasswordProvider computePasswordProviderFromArgs(StringArgument clearTextPwdArgument,
                                                                             StringArgument fileBasedPwdArgument,
                                                                             boolean allowUnprotected) throws ArgumentException {
        if (clearTextPwdArgument.isPresent()) {
            return Security.clearTextPassword(clearTextPwdArgument.getValue());
        }
        if (fileBasedPwdArgument.isPresent()) {
            return Security.fileBasedPassword(fileBasedPwdArgument.getValue());
        }
        return allowUnprotected ? Security.unprotected() : null;
    }

    /**
     * Groups the command line arguments to configure a truststore and its password.
     */
    static final class TrustStoreArguments {
        /**
         * Each field is an argument the constructor registers on the owning subcommand. The first
         * five choose where trust comes from, and the last two supply the trust store password.
         */
        private final StringArgument pkcs12TrustStorePath;
        private final StringArgument jceksTrustStorePath;
        private final StringArgument jksTrustStorePath;
        private final BooleanArgument useJvmTrustStore;
        private final BooleanArgument trustAll;
        private final StringArgument trustStorePassword;
        private final StringArgument trustStorePasswordPath;

        /**
         * These names are fixed literals used only in the error raised when a replication topology
         * is joined without trust information. They are not read from the argument objects, so
         * they have to match the long identifiers those arguments are created with.
         */
        static String trustStoreLongOptionsAsString() {
            return Utils.joinAsString(",", "useJavaTrustStore", "useJceksTrustStore", "useJvmTrustStore",
                    "usePkcs12TrustStore", "trustAll");
        }

        /**
         * Each call creates new argument objects and adds them to the given subcommand, so the
         * proxy and replication subcommands hold separate instances. Only the three file-based
         * stores and the JVM store take caller-specific descriptions. The trust-all and password
         * arguments use their shared descriptions.
         */
        private TrustStoreArguments(final SubCommand subCommand,
                                    final LocalizableMessage pkcs12Desc,
                                    final LocalizableMessage jceksDesc,
                                    final LocalizableMessage jksDesc,
                                    final LocalizableMessage jvmDesc) {
            pkcs12TrustStorePath = subCommand.addArgument(SetupCliArguments.usePkcs12TrustStoreArgument(pkcs12Desc));
            jceksTrustStorePath = subCommand.addArgument(SetupCliArguments.useJceksTrustStoreArgument(jceksDesc));
            jksTrustStorePath = subCommand.addArgument(SetupCliArguments.useJavaTrustStoreArgument(jksDesc));
            useJvmTrustStore = subCommand.addArgument(SetupCliArguments.useJvmTrustStoreArgument(jvmDesc));
            trustAll = subCommand.addArgument(CommonArguments.trustAllArgument());
            trustStorePassword = subCommand.addArgument(SetupCliArguments.trustStorePasswordArgument());
            trustStorePasswordPath = subCommand.addArgument(SetupCliArguments.trustStorePasswordPathArgument());
        }

        /**
         * Allows at most one trust source and at most one password source. A password is only
         * accepted with a PKCS#12, JCEKS or JKS file, because the JVM store and trust-all have no
         * file to unlock. For example, a password given with trust-all is rejected. The error
         * names whichever password argument was actually used, the clear-text one if present,
         * otherwise the path.
         */
        private void validateParameters() throws ArgumentException {
            throwIfArgumentsConflict(trustStoreArguments());
            throwIfArgumentsConflict(trustStorePasswordArguments());
            if (isTrustStorePasswordProvided()
                    && !atLeastOneArgPresent(pkcs12TrustStorePath, jceksTrustStorePath, jksTrustStorePath)) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_CLI_TRUSTSTORE_PASSWORD_WITHOUT_FILE.get(
                        (trustStorePassword.isPresent() ? trustStorePassword : trustStorePasswordPath).getLongIdentifier()));
            }
        }

        /**
         * True when any of the seven arguments is present, including a password on its own. After
         * `validateParameters` has passed, a true result implies that a trust source is also
         * present.
         */
        private boolean isTrustInformationProvided() {
            return atLeastOneArgPresent(trustStoreArguments()) || isTrustStorePasswordProvided();
        }

        private boolean isTrustStorePasswordProvided() {
            return atLeastOneArgPresent(trustStorePasswordArguments());
        }

        /**
         * Precondition: one trust source argument is present, as guaranteed by
         * `isTrustInformationProvided` after validation. Otherwise the final
         * `IllegalStateException` is thrown. The password provider falls back to unprotected when
         * no password is given. Conflicts were already rejected, so only one branch can match, and
         * the check order only fixes precedence. The JVM store and blind trust ignore the computed
         * password provider.
         */
        private Security.TrustStore resolveTrustStoreData() throws ArgumentException {
            final Security.PasswordProvider pwdProvider = computePasswordProviderFromArgs(trustStorePassword,
                    trustStorePasswordPath, !MUST_PROVIDE_PASSWORD);
            if (pkcs12TrustStorePath.isPresent()) {
                return pkcs12TrustStore(pkcs12TrustStorePath.getValue(), pwdProvider);
            }
            if (jceksTrustStorePath.isPresent()) {
                return jceksTrustStore(jceksTrustStorePath.getValue(), pwdProvider);
            }
            if (jksTrustStorePath.isPresent()) {
                return jksTrustStore(jksTrustStorePath.getValue(), pwdProvider);
            }
            if (useJvmTrustStore.isPresent()) {
                return useJvmTrustStore();
            }
            if (trustAll.isPresent()) {
                return useBlindTrust();
            }
            throw new IllegalStateException("A truststore type must be provided to create ExistingTrustStore!");
        }

        /**
         * Copies into an `ArrayList` because `Arrays.asList` is fixed-size, and
         * `getExistingTopologyProvidedArgs` appends the base DN argument to the result.
         */
        private List<Argument> getAllArguments() {
            final List<Argument> trustStoreArgs = new ArrayList<>(Arrays.asList(trustStoreArguments()));
            trustStoreArgs.addAll(Arrays.asList(trustStorePasswordArguments()));
            return trustStoreArgs;
        }

        /**
         * Builds a fresh array on every call. Its five entries are the mutually exclusive trust
         * sources checked by `validateParameters`.
         */
        private Argument[] trustStoreArguments() {
            return new Argument[] { pkcs12TrustStorePath, jceksTrustStorePath, jksTrustStorePath, useJvmTrustStore,
                    trustAll};
        }

        /**
         * The two mutually exclusive ways of giving the trust store password, also built fresh on
         * each call.
         */
        private Argument[] trustStorePasswordArguments() {
            return new Argument[] { trustStorePassword, trustStorePasswordPath };
        }
    }

    /**
     * Common behavior for setup subcommands.
     *
     * @param <T>
     *            the type of model this subcommand will update
     */
    private abstract static class SetupSubCommand<T extends Setup<T>> extends SubCommand {

        SetupSubCommand(SubCommandArgumentParser parser, String name, LocalizableMessage description) {
            super(parser, name, description);
        }

        /**
         * Validate the arguments for this subcommand. This is generally ensuring mandatory arguments are present or
         * ensuring unsupported combinations of arguments are not selected.
         *
         * @throws ArgumentException if an error occurs validating the arguments
         */
        abstract void validateParameters() throws ArgumentException;

        /**
         * Push the arguments of this subcommand into its model so that it can be later used to configure an instance.
         *
         * @throws ArgumentException if an error occurs while populating the model
         */
        abstract void populateModel() throws ArgumentException;

        /**
         * Returns the model this subcommand updates after user execution. This reference can be used to install an
         * instance.
         *
         * @return the configured model
         */
        abstract T getModel();
    }

    /**
     * Implementation of the replication setup subcommand.
     */
    private static final class ReplicationServerSetupSubCommand extends SetupSubCommand<ReplicationServerSetup> {
        /**
         * The model is created together with the subcommand and filled only by `populateModel`, so
         * `getModel` returns an empty model if population never ran.
         */
        private final ReplicationServerSetup model = newReplicationServerSetup();
        private final TrustStoreArguments trustStoreArguments;
        private final StringArgument rs;
        private final IntegerArgument replicationPort;
        private final BooleanArgument secureReplication;
        private final DnArgument baseDns;
        /**
         * Set by `validateParameters` and read by `populateModel`, so validation must run first.
         * Until then it is false and no topology is joined.
         */
        private boolean joinTopology;

        /**
         * The trust store arguments are registered first, then the replication server, port,
         * secure flag and base DN arguments.
         */
        ReplicationServerSetupSubCommand(SubCommandArgumentParser parser) {
            super(parser, "replication-server",
                    SetupMessages.INFO_REPLICATION_SETUP_SUBCOMMAND_DESCRIPTION.get("replication-server"));
            trustStoreArguments = new TrustStoreArguments(this,
                    SetupMessages.INFO_REPLICATION_SETUP_DESCRIPTION_USE_PKCS12_TRUSTSTORE.get(),
                    SetupMessages.INFO_REPLICATION_SETUP_DESCRIPTION_USE_JCEKS_TRUSTSTORE.get(),
                    SetupMessages.INFO_REPLICATION_SETUP_DESCRIPTION_USE_JKS_TRUSTSTORE.get(),
                    SetupMessages.INFO_REPLICATION_SETUP_DESCRIPTION_USE_JVM_TRUSTSTORE.get());
            rs = addArgument(SetupCliArguments.replicationServerArgument());
            replicationPort = addArgument(SetupCliArguments.replicationPortArgument());
            secureReplication = addArgument(SetupCliArguments.secureReplicationArgument());
            baseDns = addArgument(SetupCliArguments.baseDnsArgument(
                    SetupMessages.INFO_REPLICATION_SETUP_DESCRIPTION_BASE_DN.get()));
        }

        @Override
        void validateParameters() throws ArgumentException {
            // Trust store conflicts are checked before the topology rules, so a conflicting trust
            // configuration is reported first.
            trustStoreArguments.validateParameters();

            final boolean trustStoreArgsProvided = trustStoreArguments.isTrustInformationProvided();
            // Giving any trust information, any base DN or a replication server means joining an
            // existing topology, and then both a server and trust information are required. For
            // example, only a replication server gives an error listing the trust options. Only a
            // base DN gives an error listing the topology arguments that were given.
            joinTopology = trustStoreArgsProvided || atLeastOneArgPresent(baseDns, rs);
            if (joinTopology) {
                if (!rs.isPresent()) {
                    throw new ArgumentException(
                            SetupMessages.ERR_REPLICATION_SETUP_CLI_RS_ARG_MISSING.get(
                                    getExistingTopologyProvidedArgs(), "replicationServer"));
                } else if (!trustStoreArgsProvided) {
                    throw new ArgumentException(SetupMessages.ERR_REPLICATION_SETUP_CLI_TRUST_STORE_MISSING.get(
                            TrustStoreArguments.trustStoreLongOptionsAsString()));
                }
            }
        }

        /**
         * Produces the sorted, comma-separated "--"-prefixed long identifiers of the present trust
         * store and base DN arguments. The final `get()` would fail on an empty stream. It is only
         * called when joining without a replication server, and in that case a trust or base DN
         * argument must be present, so the list is never empty there.
         */
        private String getExistingTopologyProvidedArgs() {
            final List<Argument> args = trustStoreArguments.getAllArguments();
            args.add(baseDns);
            return args.stream()
                    .filter(Argument::isPresent)
                    .map(a -> "--" + a.getLongIdentifier())
                    .sorted()
                    .reduce((s, s2) -> s + ", " + s2).get();
        }

        @Override
        void populateModel() throws ArgumentException {
            // The replication port and secure-connection flag are always written. The topology
            // block is only added when validation decided to join.
            model.replicationPort(replicationPort.getIntValue())
                    .secureConnections(secureReplication.isPresent());
            if (joinTopology) {
                // The trust store is resolved here, not in validation. This relies on
                // `validateParameters` having confirmed a trust source, which `joinTopology`
                // implies.
                model.join(existingTopology()
                        .replicationServer(rs.getValue())
                        .trustStore(trustStoreArguments.resolveTrustStoreData())
                        .replicateDomainBaseDns(baseDns.getValuesAsArray()));
            }
        }

        @Override
        ReplicationServerSetup getModel() {
            return model;
        }
    }

    /**
     * Generic implementation of a setup subcommand which configures a front end.
     *
     * @param <T>
     *            the type of front end this subcommand is configuring
     */
    private abstract static class FrontEndSetupSubCommand<T extends FrontEndServerSetup<T>> extends SetupSubCommand {
        /**
         * Front-end arguments shared by the directory and proxy subcommands. They are registered
         * in the constructor after the base subcommand is created.
         */
        private final BooleanArgument enableStartTls;
        private final IntegerArgument ldapPort;
        private final IntegerArgument ldapSecurePort;

        FrontEndSetupSubCommand(SubCommandArgumentParser parser, String name, LocalizableMessage description) {
            super(parser, name, description);
            enableStartTls = addArgument(SetupCliArguments.enableStartTlsArgument());
            ldapPort = addArgument(SetupCliArguments.ldapPortArgument());
            ldapSecurePort = addArgument(SetupCliArguments.ldapSecurePortArgument());
        }

        /**
         * Fixed template: the common LDAP settings are applied first, then the subclass hook. The
         * StartTLS flag is only passed along with the plain LDAP port, so it reaches the model
         * only when that port is given. Each port is written only when its argument is present.
         */
        @Override
        final void populateModel() throws ArgumentException {
            final T model = getModel();
            if (ldapPort.isPresent()) {
                model.ldapPort(ldapPort.getIntValue(), enableStartTls.isPresent());
            }
            if (ldapSecurePort.isPresent()) {
                model.ldapSecurePort(ldapSecurePort.getIntValue());
            }
            populateFrontEndModel();
        }

        /**
         * Declared final so every front end exposes its model through `getFrontEndModel`.
         * `populateModel` writes the LDAP settings to that same object.
         */
        @Override
        final T getModel() {
            return getFrontEndModel();
        }

        abstract void populateFrontEndModel() throws ArgumentException;

        abstract T getFrontEndModel();
    }

    /**
     * Implementation of the proxy setup subcommand.
     */
    private static final class ProxySetupSubCommand extends FrontEndSetupSubCommand<ProxyServerSetup> {
        /**
         * The model is created with the subcommand and receives the front-end ports, then the
         * proxy settings, in `populateModel`.
         */
        private final ProxyServerSetup model = newProxyServerSetup();
        private final TrustStoreArguments trustStoreArguments;
        private final BooleanArgument secureMechanismWithStartTls;
        private final BooleanArgument secureMechanismWithSsl;
        private final StringArgument replicationServers;
        private final StringArgument replicationBindDn;
        private final StringArgument replicationBindPassword;
        private final StringArgument replicationBindPasswordPath;
        private final IntegerArgument replicationPreferredGroupId;
        private final StringArgument primaryGroupServers;
        private final StringArgument secondaryGroupServers;
        private final StringArgument proxyBindDn;
        private final StringArgument proxyBindPassword;
        private final StringArgument proxyBindPasswordPath;
        private final MultiChoiceArgument<ProxyBackendCfgDefn.LoadBalancingAlgorithm> loadBalancingAlgorithm;
        private final DnArgument routeBaseDns;

        /**
         * Trust store arguments are added first, then the proxy arguments, in roughly alphabetical
         * order of their factory names.
         */
        ProxySetupSubCommand(SubCommandArgumentParser parser) {
            super(parser, "proxy-server", SetupMessages.INFO_PROXY_SETUP_SUBCOMMAND_DESCRIPTION.get("proxy-server"));
            trustStoreArguments = new TrustStoreArguments(this,
                    SetupMessages.INFO_PROXY_SETUP_DESCRIPTION_USE_PKCS12_TRUSTSTORE.get(),
                    SetupMessages.INFO_PROXY_SETUP_DESCRIPTION_USE_JCEKS_TRUSTSTORE.get(),
                    SetupMessages.INFO_PROXY_SETUP_DESCRIPTION_USE_JKS_TRUSTSTORE.get(),
                    SetupMessages.INFO_PROXY_SETUP_DESCRIPTION_USE_JVM_TRUSTSTORE.get());
            loadBalancingAlgorithm = addArgument(SetupCliArguments.loadBalancingAlgorithmArgument());
            primaryGroupServers = addArgument(SetupCliArguments.staticPrimaryServersArgument());
            proxyBindDn = addArgument(SetupCliArguments.proxyUserBindDnArgument());
            proxyBindPassword = addArgument(SetupCliArguments.proxyUserBindPasswordArgument());
            proxyBindPasswordPath = addArgument(SetupCliArguments.proxyUserBindPasswordPathArgument());
            replicationBindDn = addArgument(SetupCliArguments.replicationBindDnArgument());
            replicationBindPassword = addArgument(SetupCliArguments.replicationBindPasswordArgument());
            replicationBindPasswordPath = addArgument(SetupCliArguments.replicationBindPasswordPathArgument());
            replicationPreferredGroupId = addArgument(SetupCliArguments.replicationPreferredGroupIdArgument());
            replicationServers = addArgument(SetupCliArguments.replicationServersArgument());
            routeBaseDns = addArgument(SetupCliArguments.routeBaseDnsArgument());
            secondaryGroupServers = addArgument(SetupCliArguments.staticSecondaryServersArgument());
            secureMechanismWithSsl = addArgument(SetupCliArguments.proxyUsingSslArgument());
            secureMechanismWithStartTls = addArgument(SetupCliArguments.proxyUsingStartTlsArgument());
        }

        @Override
        void validateParameters() throws ArgumentException {
            // At most one of SSL and StartTLS can secure the discovery connections, because
            // `resolveServiceDiscoveryMechanism` applies whichever is present.
            throwIfArgumentsConflict(secureMechanismWithSsl, secureMechanismWithStartTls);
            trustStoreArguments.validateParameters();
            throwIfArgumentsConflict(proxyBindPassword, proxyBindPasswordPath);
            throwIfArgumentsConflict(replicationBindPassword, replicationBindPasswordPath);
            // Static server groups and replication-based discovery are exclusive. No argument from
            // the first list may be combined with any from the second.
            throwIfArgumentsConflict(asList(primaryGroupServers, secondaryGroupServers),
                    asList(replicationServers, replicationBindDn, replicationBindPassword, replicationBindPasswordPath,
                            replicationPreferredGroupId));
            // Some server to contact is required: replication servers or a primary group. A
            // secondary group on its own fails this check.
            if (!atLeastOneArgPresent(replicationServers, primaryGroupServers)) {
                throw new ArgumentException(SetupMessages.ERR_PROXY_SETUP_CLI_NO_SERVER_TO_CONTACT.get(
                        replicationServers.getLongIdentifier(), primaryGroupServers.getLongIdentifier()));
            }
            // The proxy user password is mandatory. This guarantees that the later call with
            // `MUST_PROVIDE_PASSWORD` never returns null.
            if (!atLeastOneArgPresent(proxyBindPassword, proxyBindPasswordPath)) {
                throw new ArgumentException(SetupMessages.ERR_PROXY_SETUP_CLI_NO_PROXY_USER_PASSWORD.get(
                        proxyBindPassword.getLongIdentifier(), proxyBindPasswordPath.getLongIdentifier()));
            }
        }

        @Override
        void populateFrontEndModel() throws ArgumentException {
            // Discovery is resolved first, so its argument errors surface before the proxy user
            // settings. The backend name is fixed to "proxyRoot". Routing is limited to the given
            // base DNs when any are given, and otherwise all requests are routed.
            model.serviceDiscoveryMechanism(resolveServiceDiscoveryMechanism())
                    .proxyBindDn(proxyBindDn.getValue())
                    .proxyBindPassword(computePasswordProviderFromArgs(proxyBindPassword, proxyBindPasswordPath, MUST_PROVIDE_PASSWORD))
                    .proxyBackendName("proxyRoot")
                    .loadBalancingAlgorithm(loadBalancingAlgorithm.getTypedValue())
                    .routingStrategy(routeBaseDns.isPresent() ? routeBaseDns(routeBaseDns.getValuesAsArray()) : routeAll());
        }

        /**
         * Chooses the mechanism first, then layers connection security and trust onto it. Both
         * apply to either the static or the replication mechanism. The trust store is only
         * attached when trust arguments were given.
         */
        private ServiceDiscoveryMechanism<?> resolveServiceDiscoveryMechanism() throws ArgumentException {
            final ServiceDiscoveryMechanism<?> serviceDiscoveryMechanism = resolveServiceDiscoveryMechanismImpl();
            if (secureMechanismWithSsl.isPresent()) {
                serviceDiscoveryMechanism.connectionSecurity(SSL);
            }
            if (secureMechanismWithStartTls.isPresent()) {
                serviceDiscoveryMechanism.connectionSecurity(STARTTLS);
            }
            if (trustStoreArguments.isTrustInformationProvided()) {
                serviceDiscoveryMechanism.trustStore(trustStoreArguments.resolveTrustStoreData());
            }
            return serviceDiscoveryMechanism;
        }

        /**
         * The static mechanism is chosen when either group argument is present. Otherwise
         * discovery goes through the replication servers, which validation guarantees in that
         * case. Bind DN, password and preferred group ID are optional, and each is set only when
         * supplied. A missing password yields a null provider and is skipped.
         */
        private ServiceDiscoveryMechanism<?> resolveServiceDiscoveryMechanismImpl() throws ArgumentException {
            if (atLeastOneArgPresent(primaryGroupServers, secondaryGroupServers)) {
                return staticServiceDiscoveryMechanism()
                        .primaryServers(servers(primaryGroupServers.getValues()))
                        .secondaryServers(servers(secondaryGroupServers.getValues()));
            }
            final ReplicationMechanism replicationMechanism = replicationServiceDiscoveryMechanism()
                    .replicationServers(servers(replicationServers.getValues()));
            if (replicationBindDn.isPresent()) {
                replicationMechanism.bindDn(replicationBindDn.getValue());
            }
            final PasswordProvider passwordProvider = computePasswordProviderFromArgs(replicationBindPassword,
                    replicationBindPasswordPath, MUST_PROVIDE_PASSWORD);
            if (passwordProvider != null) {
                replicationMechanism.bindPassword(passwordProvider);
            }
            if (replicationPreferredGroupId.isPresent()) {
                replicationMechanism.primaryGroupId(replicationPreferredGroupId.getIntValue());
            }
            return replicationMechanism;
        }

        @Override
        ProxyServerSetup getFrontEndModel() {
            return model;
        }
    }

    /**
     * Implementation of the directory setup subcommand.
     */
    private static final class DirectorySetupSubCommand extends FrontEndSetupSubCommand<DirectoryServerSetup> {
        /**
         * The model is created with the subcommand. A local backend is added to it only when base
         * DNs are given.
         */
        private final DirectoryServerSetup model = newDirectorySetup();
        private final BooleanArgument addBaseEntry;
        private final StringArgument backendType;
        private final DnArgument baseDns;
        private final StringArgument importLdif;
        private final StringArgument rejectedImportFile;
        private final IntegerArgument sampleData;
        private final StringArgument skippedImportFile;

        /**
         * Registers the data creation options after the front-end port arguments from the
         * superclass constructor.
         */
        DirectorySetupSubCommand(SubCommandArgumentParser parser) {
            super(parser, "directory-server",
                    SetupMessages.INFO_SETUP_DIRECTORY_SERVER_SUBCOMMAND_DESCRIPTION.get("directory-server"));
            addBaseEntry = addArgument(SetupCliArguments.addBaseEntryArgument());
            backendType = addArgument(SetupCliArguments.backendTypeArgument());
            baseDns = addArgument(SetupCliArguments.baseDnsArgument(INFO_INSTALLDS_DESCRIPTION_BASEDN.get()));
            importLdif = addArgument(SetupCliArguments.importLdifArgument());
            rejectedImportFile = addArgument(SetupCliArguments.rejectedImportFileArgument());
            sampleData = addArgument(SetupCliArguments.sampleDataArgument());
            skippedImportFile = addArgument(SetupCliArguments.skippedImportFileArgument());
        }

        @Override
        void validateParameters() throws ArgumentException {
            // Every data option needs a base DN to act on, so any of them without one is rejected.
            // Base entry, LDIF import and sample data are mutually exclusive. The rejected and
            // skipped file options cannot be combined with base entry or sample data, leaving LDIF
            // import as their only valid companion.
            final boolean createLocalData = baseDns.isPresent();
            if (!createLocalData
                    && atLeastOneArgPresent(addBaseEntry, importLdif, sampleData, rejectedImportFile, skippedImportFile)) {
                throw new ArgumentException(SetupMessages.ERR_SETUP_MISSING_BASE_DN_TO_CREATES.get());
            }
            throwIfArgumentsConflict(addBaseEntry, importLdif, sampleData);
            throwIfArgumentsConflict(addBaseEntry, skippedImportFile);
            throwIfArgumentsConflict(addBaseEntry, rejectedImportFile);
            throwIfArgumentsConflict(sampleData, skippedImportFile);
            throwIfArgumentsConflict(sampleData, rejectedImportFile);
        }

        @Override
        void populateFrontEndModel() throws ArgumentException {
            // Without base DNs no local backend is created, and the instance starts with no user
            // data. With base DNs, exactly one backend named "userRoot" is added with the chosen
            // backend type.
            if (baseDns.isPresent()) {
                model.addLocalBackend(localBackend("userRoot")
                        .backendType(backendType.getValue())
                        .importData(computeLocalImportDataMethod()));
            }
        }

        private ImportDataMethod<?> computeLocalImportDataMethod() throws ArgumentException {
            // The chosen import method, whatever it is, is given all base DN values.
            return computeLocalImportDataMethod0().addBaseDns(baseDns.getValuesAsArray());
        }

        /**
         * Picks the import method by precedence: base entry, then LDIF, then sample data, else an
         * empty database. Only one can be present after validation. The rejected and skipped file
         * paths are read only in the LDIF branch, so without an LDIF import they do not reach the
         * model.
         */
        private ImportDataMethod<?> computeLocalImportDataMethod0() throws ArgumentException {
            if (addBaseEntry.isPresent()) {
                return createBaseEntry();
            } else if (importLdif.isPresent()) {
                final ImportDataFromLdifFile importDataFromLdifFile =
                        importFromLdif(importLdif.getValuesAsArray());
                if (rejectedImportFile.isPresent()) {
                    importDataFromLdifFile.rejectedEntriesFilePath(rejectedImportFile.getValue());
                }
                if (skippedImportFile.isPresent()) {
                    importDataFromLdifFile.skippedEntriesFilePath(skippedImportFile.getValue());
                }
                return importDataFromLdifFile;
            } else if (sampleData.isPresent()) {
                return importSampleData(sampleData.getIntValue());
            }
            return leaveDataBaseEmpty();
        }

        @Override
        DirectoryServerSetup getFrontEndModel() {
            return model;
        }
    }

    private final SubCommandArgumentParser parser;
    /**
     * Keyed by subcommand name as filled by `addSubCommand`. After parsing, the parser's selected
     * subcommand name is used to find the matching model-building object.
     */
    private final Map<String, SetupSubCommand> setupSubCommands;

    private final SetupCli app;
    private final String[] rawArgs;

    /**
     * Global argument fields are assigned in `initializeArgumentParser` and stay null until
     * `prepareSetupParameters` has started.
     */
    private BooleanArgument acceptLicense;
    private IntegerArgument adminConnectorPort;
    private StringArgument certNickname;
    private StringArgument directoryManagerDn;
    private FileBasedArgument directoryManagerPwdFile;
    private StringArgument directoryManagerPwdString;
    private BooleanArgument doNotStartServer;
    private BooleanArgument enableWindowsService;
    private StringArgument instancePath;
    private StringArgument keyStorePassword;
    private StringArgument keyStorePasswordPath;
    private BooleanArgument quiet;
    private BooleanArgument skipPortCheck;
    private StringArgument useJavaKeyStore;
    private StringArgument useJceks;
    private BooleanArgument usePkcs11;
    private StringArgument usePkcs12;

    private BooleanArgument productionModeEnabled;

    // common sub command arguments
    private boolean commonArgsInitialized;
    /**
     * The three shared arguments are created once and the same objects are added to every
     * subcommand. Whichever subcommand is parsed, these fields hold its values for
     * `populateModelWithGlobalArguments`.
     */
    private StringArgument hostName;
    private IntegerArgument httpPort;
    private IntegerArgument httpSecurePort;

    /**
     * Set near the end of `prepareSetupParameters`. `getModel` dereferences it, so calling that
     * earlier fails.
     */
    private SetupSubCommand selectedSetupSubCommand;

    /**
     * Only stores its inputs and creates the parser. Arguments are registered and parsed later by
     * `prepareSetupParameters`.
     */
    SetupCliNonInteractive(SetupCli app, String... args) {
        setupSubCommands = new HashMap<>();
        parser = new SubCommandArgumentParser(SetupCli.class.getName(), SetupMessages.SETUP_MAIN_COMMAND_DESCRIPTION.get());
        this.app = app;
        this.rawArgs = args;
    }

    @Override
    public void prepareSetupParameters() throws SetupCliException {
        // Global arguments must be registered before the subcommands, and each subcommand receives
        // the shared arguments as it is added.
        initializeArgumentParser();
        // Keep in alphabetical order
        final DirectorySetupSubCommand directoryServerSetup = new DirectorySetupSubCommand(parser);
        addSubCommand(directoryServerSetup);
        addSubCommand(new ProxySetupSubCommand(parser));
        addSubCommand(new ReplicationServerSetupSubCommand(parser));
        // If no subcommand is provided, create a directory instance
        parser.defaultSubCommand(directoryServerSetup);

        // Parsing of command line arguments
        try {
            // A parse failure prints the message and a usage hint on the error stream and ends
            // with the user-data error code.
            parser.parseArguments(rawArgs);
        } catch (final ArgumentException e) {
            displayMessageAndUsageReference(app.getErrorStream(),
                    ERR_ERROR_PARSING_ARGS.get(e.getMessage()));
            throw new SetupCliException(ReturnCode.ERROR_USER_DATA);
        }

        // Help or version output ends the run as a successful no-op. This is checked before the
        // installed-instance test, so it works even on an instance that is already set up.
        if (parser.usageOrVersionDisplayed()) {
            throw new SetupCliException(ReturnCode.SUCCESSFUL_NOP);
        }

        // Refuses to continue if the instance path already holds an installed server, before any
        // argument validation or model building.
        if (serverAlreadyInstalled(Paths.get(instancePath.getValue()))) {
            throw new SetupCliException(ERR_SETUP_INSTANCE_ALREADY_CONFIGURED.get(), ReturnCode.ERROR_SERVER_ALREADY_INSTALLED);
        }

        // If no subcommand name was given, the parser's default, directory-server, is selected and
        // its model is built.
        selectedSetupSubCommand = setupSubCommands.get(parser.getSelectedSubCommand().getName());
        validateAndPopulateModel();
    }

    /**
     * Shared arguments are attached before the subcommand is stored under its own name.
     */
    private void addSubCommand(SetupSubCommand<?> subCommand) {
        addCommonArgumentsToSubCommand(subCommand);
        setupSubCommands.put(subCommand.getName(), subCommand);
    }

    /**
     * Fills the global argument fields. The Windows service argument object is created on every
     * platform, so its field is never null, but it is only added to the parser on Windows.
     */
    private void initializeArgumentParser() {
        // Top level, applicable to all subcommands
        acceptLicense = parser.addDefaultArgument(CommonArguments.acceptLicenseArgument());
        adminConnectorPort = parser.addDefaultArgument(SetupCliArguments.adminConnectorPortArgument());
        certNickname = parser.addDefaultArgument(SetupCliArguments.certNickNameArgument());
        directoryManagerDn = parser.addDefaultArgument(SetupCliArguments.userRootDnArgument());
        directoryManagerPwdFile = parser.addDefaultArgument(SetupCliArguments.userRootPasswordFileArgument());
        directoryManagerPwdString = parser.addDefaultArgument(SetupCliArguments.userRootPasswordArgument());
        doNotStartServer = parser.addDefaultArgument(SetupCliArguments.doNotStartServerArgument());
        enableWindowsService = SetupCliArguments.enableWindowsServiceArgument();
        instancePath = parser.addDefaultArgument(SetupCliArguments.instancePathArgument(Installation.installPath()));
        keyStorePassword = parser.addDefaultArgument(SetupCliArguments.keyStorePasswordArgument());
        keyStorePasswordPath = parser.addDefaultArgument(SetupCliArguments.keyStorePasswordPathArgument());
        quiet = parser.addDefaultArgument(CommonArguments.quietArgument());
        skipPortCheck = parser.addDefaultArgument(SetupCliArguments.skipPortCheckArgument());
        useJavaKeyStore = parser.addDefaultArgument(SetupCliArguments.useJavaKeyStoreArgument());
        useJceks = parser.addDefaultArgument(SetupCliArguments.useJceksArgument());
        usePkcs11 = parser.addDefaultArgument(SetupCliArguments.usePkcs11Argument());
        usePkcs12 = parser.addDefaultArgument(SetupCliArguments.usePkcs12Argument());
        productionModeEnabled = parser.addDefaultArgument(SetupCliArguments.productionModeArgument());

        // The usage argument prints to the application's output stream, and version requests use
        // the directory server version handler.
        parser.setUsageArgument(parser.addDefaultArgument(CommonArguments.showUsageArgument()),
                app.getOutputStream());
        parser.setVersionHandler(new DirectoryServerVersionHandler());

        if (OperatingSystem.isWindows()) {
            parser.addDefaultArgument(enableWindowsService);
        }

        parser.setShortToolDescription(REF_SHORT_DESC_SETUP.get());
    }

    /**
     * Creates the three shared argument objects on the first call only and adds those same
     * instances to each subcommand passed in.
     */
    private void addCommonArgumentsToSubCommand(SubCommand subCommand) {
        if (!commonArgsInitialized) {
            hostName = SetupCliArguments.hostNameArgument();
            httpPort = SetupCliArguments.httpPortArgument();
            httpSecurePort = SetupCliArguments.httpSecurePortArgument();
            commonArgsInitialized = true;
        }
        subCommand.addArgument(hostName);
        subCommand.addArgument(httpPort);
        subCommand.addArgument(httpSecurePort);
    }

    /**
     * All validation runs before any population, so rejected input never partly fills the model.
     * Subcommand validation also sets state that its population reads. Argument errors are wrapped
     * with the user-data code, while license failures pass through with their own code.
     */
    private void validateAndPopulateModel() throws SetupCliException {
        try {
            validateGlobalArguments();
            selectedSetupSubCommand.validateParameters();
            populateModelWithGlobalArguments();
            selectedSetupSubCommand.populateModel();
        } catch (final ArgumentException e) {
            throw new SetupCliException(e, LocalizableMessage.raw(e.getMessage()), ReturnCode.ERROR_USER_DATA);
        }
    }

    /**
     * Exactly one root password source is required for every subcommand. Quiet mode is switched on
     * before the license text is shown.
     */
    private void validateGlobalArguments() throws ArgumentException, SetupCliException {
        throwIfArgumentsConflict(directoryManagerPwdString, directoryManagerPwdFile);
        // It is mandatory to choose a Directory Manager password for every subcommand.
        if (!atLeastOneArgPresent(directoryManagerPwdString, directoryManagerPwdFile)) {
            throw new ArgumentException(ERR_INSTALLDS_NO_ROOT_PASSWORD.get(
                    directoryManagerPwdString.getLongIdentifier(), directoryManagerPwdFile.getLongIdentifier()));
        }
        if (quiet.isPresent()) {
            app.turnQuiet();
        }
        validateAcceptLicense();
        validateKeyStoreArguments();
    }

    /**
     * Only enforced when a license file exists. Its content is shown first, and acceptance is then
     * required through the accept-license argument, otherwise the run ends with the license error
     * code.
     */
    private void validateAcceptLicense() throws SetupCliException {
        final LicenseFile licenseFile = new LicenseFile();
        if (licenseFile.exists()) {
            app.getConsole().handleInfo(LocalizableMessage.raw(licenseFile.getContent()));
            if (!acceptLicense.isPresent()) {
                throw new SetupCliException(
                        SetupMessages.ERR_SETUP_LICENSE_NOT_ACCEPTED_NON_INTERACTIVE.get(acceptLicense.getLongIdentifier()),
                        ReturnCode.ERROR_LICENSE_NOT_ACCEPTED);
            }
        }
    }

    /**
     * With no keystore option a self-signed certificate is used, so a keystore password or
     * certificate nickname is rejected. JKS, JCEKS and PKCS#12 need a password. PKCS#11 accepts
     * one but does not require it. For example, PKCS#11 without a password passes and later gets
     * an unprotected provider.
     */
    private void validateKeyStoreArguments() throws ArgumentException {
        // Keep in alphabetical order
        throwIfArgumentsConflict(keyStorePassword, keyStorePasswordPath);
        throwIfArgumentsConflict(useJavaKeyStore, useJceks, usePkcs11, usePkcs12);

        final boolean keyStorePasswordProvided = keyStorePassword.isPresent() || keyStorePasswordPath.isPresent();
        final boolean useFileBasedKeyStore = atLeastOneArgPresent(useJavaKeyStore, useJceks, usePkcs12);
        final boolean useSelfSignedCert = !useFileBasedKeyStore && !usePkcs11.isPresent();
        if (useSelfSignedCert && keyStorePasswordProvided) {
            throw new ArgumentException(SetupMessages.ERR_SETUP_KEYSTORE_PASSWORD_WITHOUT_KEYSTORE.get());
        }
        if (useFileBasedKeyStore && !keyStorePasswordProvided) {
            // The option names in this message are fixed literals, not taken from the argument
            // objects.
            throw new ArgumentException(SetupMessages.ERR_SETUP_FILE_BASED_KEYSTORE_PASSWORD_IS_MISSING.get(
                    "keyStorePassword", "keyStorePasswordFile"));
        }
        if (useSelfSignedCert && certNickname.isPresent()) {
            throw new ArgumentException(SetupMessages.ERR_SETUP_CERT_NICK_NAMES_WITHOUT_KEYSTORE.get());
        }
    }

    /**
     * Applies the global and shared arguments to whichever subcommand model is selected. The two
     * HTTP ports are written only when given.
     */
    private void populateModelWithGlobalArguments() throws ArgumentException {
        final Setup<?> model = getModel();
        model.adminPort(adminConnectorPort.getIntValue())
            .checkPortAvailability(!skipPortCheck.isPresent())
            .enableWindowsService(enableWindowsService.isPresent())
            .fullyQualifiedHostName(hostName.getValue())
            .instanceDirectory(instancePath.getValue())
            .secureWith(createKeyPairData())
            .rootUserDn(directoryManagerDn.getValue())
            .rootUserPassword(resolveRootUserPwd())
            .productionModeEnabled(productionModeEnabled.isPresent())
            .startServer(!doNotStartServer.isPresent());

        if (httpPort.isPresent()) {
            model.httpPort(httpPort.getIntValue());
        }
        if (httpSecurePort.isPresent()) {
            model.httpSecurePort(httpSecurePort.getIntValue());
        }
    }

    /**
     * Falls back to a self-signed certificate under the same condition validation uses. With any
     * keystore option present, an existing keystore is described instead.
     */
    private KeyStoreComponent createKeyPairData() throws ArgumentException {
        if (!useJavaKeyStore.isPresent() && !useJceks.isPresent() && !usePkcs11.isPresent() && !usePkcs12.isPresent()) {
            return selfSignedCertificate();
        }
        return createExistingKeyStoreData();
    }

    private ExistingKeyStore createExistingKeyStoreData() throws ArgumentException {
        // Every certificate nickname value is added as an alias on the resolved keystore.
        return createExistingKeyStoreData0().addCertificateAliases(certNickname.getValues());
    }

    private ExistingKeyStore createExistingKeyStoreData0() throws ArgumentException {
        // `ALLOW_NO_PASSWORD` yields an unprotected provider when no password is given. After
        // validation this only happens for PKCS#11. Branch order is only precedence, since the
        // keystore types were checked as exclusive.
        final PasswordProvider keyStorePasswordProvider = computePasswordProviderFromArgs(keyStorePassword, keyStorePasswordPath,
                ALLOW_NO_PASSWORD);
        if (useJavaKeyStore.isPresent()) {
            return jksKeyStore(useJavaKeyStore.getValue(), keyStorePasswordProvider);
        } else if (useJceks.isPresent()) {
            return jceksKeyStore(useJceks.getValue(), keyStorePasswordProvider);
        } else if (usePkcs11.isPresent()) {
            return pkcs11KeyStore(keyStorePasswordProvider);
        } else if (usePkcs12.isPresent()) {
            return pkcs12KeyStore(usePkcs12.getValue(), keyStorePasswordProvider);
        }
        throw new IllegalStateException("A keystore type must be used to create ExistingKeyStore!");
    }

    /**
     * Validation guarantees exactly one source, so the clear-text value is used when present and
     * otherwise the file-based argument's value.
     */
    private String resolveRootUserPwd() {
        return directoryManagerPwdString.isPresent()
                ? directoryManagerPwdString.getValue()
                : directoryManagerPwdFile.getValue();
    }

    @Override
    public Setup<?> getModel() {
        // Returns the model of the subcommand chosen during parsing, already filled by
        // `validateAndPopulateModel`.
        return selectedSetupSubCommand.getModel();
    }
}
