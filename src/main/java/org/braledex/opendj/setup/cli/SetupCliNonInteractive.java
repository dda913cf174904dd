/*
 * Turns the non-interactive setup command line into a validated Setup model and hands it to the
 * owning SetupCli. run builds a parser, registers every argument (including the nested key store
 * and trust store groups), parses, and stops early with a SUCCESS_NOP ClientException when profile
 * help is requested. It then calls SetupCli.ensureServerNotSetup on the instance path, validates
 * the arguments and fills the model. Validation failures raised as ArgumentException are wrapped
 * into a ClientException carrying ERROR_USER_DATA. The argument fields stay null until
 * initializeArgumentParser runs, so validation and population must come after registration and
 * parsing.
 */
package org.braledex.opendj.setup.cli;

import static com.braledex.opendj.cli.ReturnCode.ERROR_USER_DATA;
import static com.braledex.opendj.cli.ReturnCode.SUCCESS_NOP;
import static com.braledex.opendj.cli.Utils.atLeastOneArgPresent;
import static com.braledex.opendj.cli.Utils.throwIfArgumentsConflict;
import static com.braledex.opendj.util.OperatingSystem.isWindows;
import static org.braledex.opendj.setup.cli.ProfileCliUtils.availableProfilesDetailedMsg;
import static org.braledex.opendj.setup.cli.ProfileCliUtils.availableProfilesMsg;
import static org.braledex.opendj.setup.cli.ProfileCliUtils.parseProfileFromArguments;
import static org.braledex.opendj.setup.cli.ProfileCliUtils.printAntoraAsciidocForAvailableProfiles;
import static org.braledex.opendj.setup.cli.ProfileCliUtils.printProfileParametersHelp;
import static org.braledex.opendj.setup.cli.ProfileCliUtils.validateProfileArguments;
import static org.braledex.opendj.setup.model.Installation.installPath;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.CommonArguments;
import com.braledex.opendj.cli.IntegerArgument;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.Tool;

import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Objects;

import org.braledex.opendj.setup.model.LicenseFile;
import org.braledex.opendj.setup.model.Profile.ExecutionContext;
import org.braledex.opendj.setup.model.Security;
import org.braledex.opendj.setup.model.Security.ExistingKeyStore;
import org.braledex.opendj.setup.model.Security.KeyStoreModel;
import org.braledex.opendj.setup.model.Security.PasswordProvider;
import org.braledex.opendj.setup.model.Security.TrustStoreModel;
import org.braledex.opendj.setup.model.Setup;
import org.evdevex.server.core.DirectoryServer.DirectoryServerVersionHandler;

/** Configure and install the Directory Server based on the command line and provided profiles. */
final class SetupCliNonInteractive extends Tool {

    /**
     * The argument fields are assigned only in initializeArgumentParser, and the later methods
     * read them after the command line has been parsed.
     */
    private BooleanArgument acceptLicense;
    private IntegerArgument adminConnectorPort;
    private StringArgument rootUserDn;
    private StringArgument rootUserPwd;
    private StringArgument monitorUserDn;
    private StringArgument monitorUserPwd;
    private BooleanArgument startServer;
    private BooleanArgument enableWindowsService;
    private StringArgument instancePath;
    private BooleanArgument quiet;
    private BooleanArgument skipPortCheck;
    private StringArgument deploymentId;
    private StringArgument deploymentIdPwd;

    /**
     * Each group registers its own options with the parser and keeps its own validation and
     * resolution logic, which validateSecurityArguments and populateModel call.
     */
    private KeyStoreArguments keyStoreArguments;
    private TrustStoreArguments trustStoreArguments;

    private StringArgument serverId;
    private StringArgument bootstrapReplicationServers;
    private IntegerArgument replicationPort;

    private StringArgument hostName;

    private IntegerArgument ldapPort;
    private BooleanArgument enableStartTls;
    private IntegerArgument ldapSecurePort;
    private IntegerArgument httpPort;
    private IntegerArgument httpSecurePort;

    private BooleanArgument helpAllProfiles;
    private BooleanArgument helpAllProfilesAntora;
    private StringArgument helpProfileParameters;
    private StringArgument profilesArg;
    private StringArgument profileParametersArg;

    /**
     * Receives the populated model at the end of a successful run; the constructor rejects null.
     */
    private final SetupCli setupApplication;

    /** Create and return a StringArgument that must NOT be used by end users. */
    private static StringArgument hidden(final String name) {
        // The argument is registered with the parser, so a value given for it is still parsed; the
        // hidden names are accepted by the resolvers as alternates to the visible JCEKS options.
        return StringArgument.builder(name).hidden().buildArgument();
    }

    /**
     * Clear text takes precedence over the file when both are present, and neither gives an
     * unprotected provider; both callers reject the two sources together during validation, which
     * run performs before population.
     */
    private static Security.PasswordProvider computePasswordProviderFromArgs(
            StringArgument clearTextPwdArgument,
            final StringArgument fileBasedPwdArgument)
            throws ArgumentException {
        if (clearTextPwdArgument.isPresent()) {
            return Security.clearTextPassword(clearTextPwdArgument.getValue());
        } else if (fileBasedPwdArgument.isPresent()) {
            return Security.fileBasedPassword(fileBasedPwdArgument.getValue());
        }
        return Security.unprotected();
    }

    /**
     * Groups five key store type options with the shared password, password file and certificate
     * nickname options; the type options are mutually exclusive.
     */
    private static final class KeyStoreArguments {

        private final StringArgument useJavaKeyStore;
        private final StringArgument useJceKeyStoreHidden;
        private final StringArgument useJceKeyStore;
        private final BooleanArgument usePkcsKeyStore11;
        private final StringArgument usePkcsKeyStore12;

        private final StringArgument keyStorePassword;
        private final StringArgument keyStorePasswordPath;
        private final StringArgument certNickname;

        private KeyStoreArguments(final ArgumentParser parser) {
            useJavaKeyStore = parser.addDefaultArgument(SetupCliArguments.useJavaKeyStoreArgument());
            useJceKeyStore = parser.addDefaultArgument(SetupCliArguments.useJceKeyStoreArgument());
            useJceKeyStoreHidden = parser.addArgument(SetupCliNonInteractive.hidden("useJceks"));
            usePkcsKeyStore11 = parser.addDefaultArgument(SetupCliArguments.usePkcs11KeyStoreArgument());
            usePkcsKeyStore12 = parser.addDefaultArgument(SetupCliArguments.usePkcs12KeyStoreArgument());
            keyStorePassword = parser.addDefaultArgument(CommonArguments.keyStorePasswordArgument());
            keyStorePasswordPath = parser.addDefaultArgument(SetupCliArguments.keyStorePasswordFilePathArgument());
            certNickname = parser.addDefaultArgument(SetupCliArguments.certNickNameArgument());
        }

        /**
         * Only the five type options count, so a password or nickname given alone leaves this
         * false; validateSecurityArguments relies on this to reject a trust store with no key
         * store.
         */
        private boolean isPresent() {
            return atLeastOneArgPresent(keyStoreArguments());
        }

        /**
         * Type conflicts are checked first, then the two password sources. For example, a PKCS#12
         * path with no password fails as a missing password, PKCS#11 alone passes because it is
         * not file based, and a password with no type fails as a password without a key store.
         */
        private void validateArguments() throws ArgumentException {
            throwIfArgumentsConflict(keyStoreArguments());

            // Password and password file arguments cannot be used at the same time.
            throwIfArgumentsConflict(keyStorePassword, keyStorePasswordPath);

            // Either password source counts; the conflict check above guarantees at most one of
            // them is set.
            final boolean keyStorePasswordProvided = keyStorePassword.isPresent() || keyStorePasswordPath.isPresent();

            // If there is a file based keystore, make sure that there is also a password.
            final boolean useFileBasedKeyStore = atLeastOneArgPresent(
                    useJavaKeyStore,
                    useJceKeyStore,
                    useJceKeyStoreHidden,
                    usePkcsKeyStore12);
            if (useFileBasedKeyStore && !keyStorePasswordProvided) {
                throw new ArgumentException(ERR_SETUP_FILE_BASED_KEYSTORE_PASSWORD_IS_MISSING.get(
                        "keyStorePassword",
                        "keyStorePasswordFilePath"));
            }

            // PKCS#11 counts as an existing key store even though it takes no file and needs no
            // password.
            final boolean useExistingKeyStore = useFileBasedKeyStore || usePkcsKeyStore11.isPresent();
            if (!useExistingKeyStore) {
                // If no keystore is used, make sure that there are no password and nickname.
                if (keyStorePasswordProvided) {
                    throw new ArgumentException(ERR_SETUP_KEYSTORE_PASSWORD_WITHOUT_KEYSTORE.get());
                } else if (certNickname.isPresent()) {
                    throw new ArgumentException(ERR_SETUP_CERT_NICK_NAMES_WITHOUT_KEYSTORE.get());
                }
            }
        }

        /**
         * Builds a new array on each call; the hidden JCEKS alias is included, so giving both the
         * visible and hidden JCEKS options is reported as a conflict.
         */
        private Argument[] keyStoreArguments() {
            return new Argument[] {
                useJavaKeyStore,
                useJceKeyStore,
                useJceKeyStoreHidden,
                usePkcsKeyStore11,
                usePkcsKeyStore12
            };
        }

        /**
         * Every nickname value is attached to the resolved key store as a certificate alias.
         */
        private KeyStoreModel resolveKeyStoreData() throws ArgumentException {
            return resolveKeyStoreData0().addCertificateAliases(certNickname.getValues());
        }

        /**
         * Checks JKS, then JCEKS (visible option before hidden alias), then PKCS#11, then PKCS#12;
         * validation already allows only one type. populateModel calls this only when isPresent is
         * true, so the final throw is reached only by a caller that skipped that check.
         */
        private ExistingKeyStore resolveKeyStoreData0() throws ArgumentException {
            final PasswordProvider keyStorePasswordProvider =
                    computePasswordProviderFromArgs(keyStorePassword, keyStorePasswordPath);
            if (useJavaKeyStore.isPresent()) {
                return Security.jksKeyStore(useJavaKeyStore.getValue(), keyStorePasswordProvider);
            } else if (useJceKeyStore.isPresent() || useJceKeyStoreHidden.isPresent()) {
                final StringArgument useJceKeyStoreArg = useJceKeyStore.isPresent()
                        ? useJceKeyStore
                        : useJceKeyStoreHidden;
                return Security.jceksKeyStore(useJceKeyStoreArg.getValue(), keyStorePasswordProvider);
            } else if (usePkcsKeyStore11.isPresent()) {
                // PKCS#11 takes no path; only the password provider is passed.
                return Security.pkcs11KeyStore(keyStorePasswordProvider);
            } else if (usePkcsKeyStore12.isPresent()) {
                return Security.pkcs12KeyStore(usePkcsKeyStore12.getValue(), keyStorePasswordProvider);
            }
            // This should never happen!
            throw new IllegalStateException("A keystore type must be used to create ExistingKeyStore!");
        }
    }

    /**
     * Groups four file-based trust store options and trust-all, which are mutually exclusive, with
     * the password and password file options.
     */
    private static final class TrustStoreArguments {

        private final StringArgument pkcs12TrustStorePath;

        private final StringArgument jceTrustStorePath;
        private final StringArgument jceTrustStorePathHidden;
        private final StringArgument jksTrustStorePath;
        private final BooleanArgument trustAll;
        private final StringArgument trustStorePassword;
        private final StringArgument trustStorePasswordPath;

        private TrustStoreArguments(final ArgumentParser parser) {
            pkcs12TrustStorePath = parser.addDefaultArgument(
                    CommonArguments.usePkcs12TrustStoreArgument(INFO_SETUP_DESCRIPTION_USE_PKCS12_TRUSTSTORE.get()));
            jceTrustStorePath = parser.addDefaultArgument(
                    CommonArguments.useJceTrustStoreArgument(INFO_SETUP_DESCRIPTION_USE_JCE_TRUSTSTORE.get()));

            jceTrustStorePathHidden = parser.addDefaultArgument(SetupCliNonInteractive.hidden("useJceksTrustStore"));
            jksTrustStorePath = parser.addDefaultArgument(CommonArguments
                    .useJavaTrustStoreArgumentBuilder(INFO_SETUP_DESCRIPTION_USE_JKS_TRUSTSTORE.get()).buildArgument());
            trustAll = parser.addDefaultArgument(CommonArguments.trustAllArgument(
                    INFO_SETUP_DESCRIPTION_TRUST_ALL.get()));
            trustStorePassword = parser.addDefaultArgument(CommonArguments.trustStorePasswordArgument());
            trustStorePasswordPath = parser.addDefaultArgument(SetupCliArguments.trustStorePasswordFilePathArgument());
        }

        private boolean isPresent() {
            return atLeastOneArgPresent(trustStoreArguments());
        }

        /**
         * At most one trust store type and at most one password source are allowed, and a password
         * needs a file-based store. For example, trust-all together with a trust store password
         * fails here, because trust-all is not in the file list.
         */
        private void validateArguments() throws ArgumentException {
            throwIfArgumentsConflict(trustStoreArguments());
            throwIfArgumentsConflict(trustStorePasswordArguments());
            // If there is a password provided, make sure that there is also a file that uses it.
            if (atLeastOneArgPresent(trustStorePasswordArguments())
                    && !atLeastOneArgPresent(
                            pkcs12TrustStorePath,
                            jceTrustStorePath,
                            jceTrustStorePathHidden,
                            jksTrustStorePath)) {
                // The message names whichever password argument was given, preferring the
                // clear-text one when it is present.
                throw new ArgumentException(
                        ERR_SETUP_CLI_TRUSTSTORE_PASSWORD_WITHOUT_FILE.get((trustStorePassword.isPresent()
                                ? trustStorePassword
                                : trustStorePasswordPath).getLongIdentifier()));
            }
        }

        /**
         * Same precedence style as the key store: PKCS#12, JCEKS (visible before hidden), JKS,
         * then trust-all; with none given the JVM trust store is used.
         */
        private TrustStoreModel resolveTrustStoreData() throws ArgumentException {
            final PasswordProvider pwdProvider =
                    computePasswordProviderFromArgs(trustStorePassword, trustStorePasswordPath);
            if (pkcs12TrustStorePath.isPresent()) {
                return Security.pkcs12TrustStore(pkcs12TrustStorePath.getValue(), pwdProvider);
            } else if (jceTrustStorePath.isPresent() || jceTrustStorePathHidden.isPresent()) {
                final StringArgument trustStorePath = jceTrustStorePath.isPresent()
                        ? jceTrustStorePath
                        : jceTrustStorePathHidden;
                return Security.jceksTrustStore(trustStorePath.getValue(), pwdProvider);
            } else if (jksTrustStorePath.isPresent()) {
                return Security.jksTrustStore(jksTrustStorePath.getValue(), pwdProvider);
            } else if (trustAll.isPresent()) {
                return Security.blindTrust();
            }
            return Security.jvmTrustStore();
        }

        /**
         * Includes trust-all, so combining it with any trust store file is a conflict.
         */
        private Argument[] trustStoreArguments() {
            return new Argument[] {
                pkcs12TrustStorePath,
                jceTrustStorePath,
                jceTrustStorePathHidden,
                jksTrustStorePath,
                trustAll
            };
        }

        /**
         * Kept separate from the type list so the two password sources are checked for conflict on
         * their own.
         */
        private Argument[] trustStorePasswordArguments() {
            return new Argument[] {
                trustStorePassword,
                trustStorePasswordPath
            };
        }
    }

    /**
     * Output and error streams go to the Tool base class; usage text from the parser is written to
     * the output stream.
     */
    SetupCliNonInteractive(final SetupCli setupApplication, final PrintStream out, final PrintStream err) {
        super(out, err);
        this.setupApplication = Objects.requireNonNull(setupApplication);
    }

    @Override
    public ReturnCode run(final String... args) throws ClientException {
        // Parse OpenDJ non interactive setup arguments
        ArgumentParser parser = ArgumentParser.builder(SetupCli.class.getName())
                .toolDescription(SETUP_MAIN_COMMAND_DESCRIPTION.get("--help-profiles"))
                .shortToolDescription(INFO_SETUP_REF_SHORT_DESC.get())
                .versionHandler(new DirectoryServerVersionHandler())
                .usageOutputStream(getOutputStream())
                .build();
        // Arguments must be registered before parsing, and every field read later is assigned
        // here.
        initializeArgumentParser(parser);
        try {
            // Help flags are checked even when parsing fails, so a recognized help request ends
            // with SUCCESS_NOP in place of the parse error; otherwise the original exception is
            // rethrown.
            parseArguments(parser, args);
        } catch (ClientException e) {
            displayProfileHelpIfAskedThenExit();
            throw e;
        }
        // On a successful parse this runs again so help requests end the run before any setup
        // checks.
        displayProfileHelpIfAskedThenExit();

        // Check if there is already an OpenDS instance at the location specified
        SetupCli.ensureServerNotSetup(Paths.get(instancePath.getValue()));

        // The model reaches setupApplication only after validation and population both succeed, so
        // a failure leaves it unset by this run.
        final Setup model = Setup.newSetup();
        try {
            validateArguments();
            populateModel(model);
            setupApplication.setModel(model);
            return ReturnCode.SUCCESS;
        } catch (ArgumentException e) {
            // Only ArgumentException is wrapped; ClientExceptions such as the license refusal pass
            // through with their own return code.
            throw new ClientException(ERROR_USER_DATA, e);
        }
    }

    /**
     * Registration happens once per run; the key store and trust store groups register their
     * options inside their constructors.
     */
    private void initializeArgumentParser(final ArgumentParser parser) {
        acceptLicense = parser.addDefaultArgument(CommonArguments.acceptLicenseArgument());
        hostName = parser.addDefaultArgument(SetupCliArguments.hostNameArgument());
        adminConnectorPort = parser.addDefaultArgument(SetupCliArguments.adminConnectorPortArgument());
        rootUserDn = parser.addDefaultArgument(SetupCliArguments.rootUserDnArgument());
        rootUserPwd = parser.addDefaultArgument(SetupCliArguments.rootUserPasswordArgument());
        monitorUserDn = parser.addDefaultArgument(SetupCliArguments.monitorUserDnArgument());
        monitorUserPwd = parser.addDefaultArgument(SetupCliArguments.monitorUserPasswordArgument());
        startServer = parser.addDefaultArgument(SetupCliArguments.startServerArgument());
        // Created on every platform because populateModel always reads it, but it is registered
        // with the parser only on Windows.
        enableWindowsService = SetupCliArguments.enableWindowsServiceArgument();
        // The instance path argument is built with the installation path from installPath().
        instancePath = parser.addDefaultArgument(SetupCliArguments.instancePathArgument(installPath()));
        quiet = parser.addDefaultArgument(CommonArguments.quietArgument());
        skipPortCheck = parser.addDefaultArgument(SetupCliArguments.skipPortCheckArgument());
        deploymentId = parser.addDefaultArgument(SetupCliArguments.deploymentIdArgument());
        deploymentIdPwd = parser.addDefaultArgument(SetupCliArguments.deploymentIdPasswordArgument());
        serverId = parser.addDefaultArgument(SetupCliArguments.serverIdArgument());
        bootstrapReplicationServers = parser.addDefaultArgument(SetupCliArguments.bootstrapReplicationServerArg());
        replicationPort = parser.addDefaultArgument(SetupCliArguments.replicationPortArg());
        keyStoreArguments = new KeyStoreArguments(parser);
        trustStoreArguments = new TrustStoreArguments(parser);
        ldapPort = parser.addDefaultArgument(SetupCliArguments.ldapPortArgument());
        enableStartTls = parser.addDefaultArgument(SetupCliArguments.enableStartTlsArgument());
        ldapSecurePort = parser.addDefaultArgument(SetupCliArguments.ldapSecurePortArgument());
        httpPort = parser.addDefaultArgument(SetupCliArguments.httpPortArgument());
        httpSecurePort = parser.addDefaultArgument(SetupCliArguments.httpSecurePortArgument());
        helpAllProfiles = parser.addDefaultArgument(SetupCliArguments.helpProfilesArgument());
        helpAllProfilesAntora = parser.addDefaultArgument(SetupCliArguments.helpProfilesAntoraAsciidocArgument());
        helpProfileParameters = parser.addDefaultArgument(SetupCliArguments.helpProfileParametersArgument());
        // The profile option's description embeds the list of available profiles.
        profilesArg = parser.addDefaultArgument(SetupCliArguments.profileArgument(
                INFO_SETUP_DESCRIPTION_PROFILE.get(availableProfilesMsg())));
        profileParametersArg = parser.addDefaultArgument(SetupCliArguments.profileParameterArgument());

        // Only on Windows does the service option become a parsable argument.
        if (isWindows()) {
            parser.addDefaultArgument(enableWindowsService);
        }
    }

    /**
     * Checks all-profiles help, then one profile's parameters, then the Antora output; the first
     * match prints and throws the no-op exception, which is how the tool stops without running
     * setup.
     */
    private void displayProfileHelpIfAskedThenExit() throws ClientException {
        if (helpAllProfiles.isPresent()) {
            println(availableProfilesDetailedMsg());
            throw noopExecution();
        }
        if (helpProfileParameters.isPresent()) {
            printProfileParametersHelp(helpProfileParameters, this, ExecutionContext.DURING_SETUP);
            throw noopExecution();
        }
        if (helpAllProfilesAntora.isPresent()) {
            println(printAntoraAsciidocForAvailableProfiles());
            throw noopExecution();
        }
    }

    /**
     * Only builds the exception; callers throw it so that run ends with SUCCESS_NOP.
     */
    private ClientException noopExecution() {
        return new ClientException(SUCCESS_NOP);
    }

    /**
     * The root password is checked first, so a missing one fails before the license text is
     * printed; the monitor user, security and profile checks follow in that order.
     */
    private void validateArguments() throws ArgumentException, ClientException {
        if (!rootUserPwd.isPresent()) {
            throw new ArgumentException(ERR_SETUP_NO_ROOT_PASSWORD.get(rootUserPwd.getLongIdentifier()));
        }

        validateAcceptLicense();
        validateMonitorUserArguments();
        validateSecurityArguments();
        validateProfileArguments(profilesArg, profileParametersArg);
    }

    /**
     * When no license file exists, no acceptance is required. When it exists, its text is printed
     * through the console even if the license has been accepted.
     */
    private void validateAcceptLicense() throws ClientException {
        LicenseFile licenseFile = new LicenseFile();
        if (licenseFile.exists()) {
            setupApplication.getConsole().handleInfo(licenseFile.getContent());
            if (!acceptLicense.isPresent()) {
                // Thrown as a ClientException with ERROR_LICENSE_NOT_ACCEPTED, so run does not
                // rewrap it as a user data error.
                throw new ClientException(ReturnCode.ERROR_LICENSE_NOT_ACCEPTED,
                                          ERR_SETUP_LICENSE_NOT_ACCEPTED_NON_INTERACTIVE
                                          .get(acceptLicense.getLongIdentifier()));
            }
        }
    }

    /**
     * Only a DN without a password is rejected; populateModel sets the monitor user when the
     * password is present, using the DN argument's value.
     */
    private void validateMonitorUserArguments() throws ArgumentException {
        if (monitorUserDn.isPresent() && !monitorUserPwd.isPresent()) {
            throw new ArgumentException(ERR_SPECIFIED_A_MONITOR_USER_WITHOUT_PASSWORD.get());
        }
    }

    /**
     * The deployment ID password is required. Each group validates itself before the cross-group
     * rule, so a trust store option without any key store type fails here, trust-all included.
     */
    private void validateSecurityArguments() throws ArgumentException {
        if (!deploymentIdPwd.isPresent()) {
            throw new ArgumentException(ERR_SETUP_NO_DEPLOYMENT_ID_PASSWORD.get(deploymentIdPwd.getLongIdentifier()));
        }

        keyStoreArguments.validateArguments();
        trustStoreArguments.validateArguments();

        // If there is no keystore, make sure that there is no truststore provided
        if (!keyStoreArguments.isPresent() && trustStoreArguments.isPresent()) {
            throw new ArgumentException(ERR_SETUP_TRUSTSTORE_WITHOUT_KEYSTORE.get());
        }
    }

    /**
     * The deployment ID password is read at the start; optional ports are set only when their
     * option is present, leaving the model's own values otherwise.
     */
    private void populateModel(Setup model) throws ArgumentException {
        final String deploymentIdPwdStr = deploymentIdPwd.getValue();
        // Boolean settings come from option presence; port checks are on unless the skip option is
        // given.
        model.checkPortAvailability(!skipPortCheck.isPresent())
            .adminPort(adminConnectorPort.getIntValue())
            .enableWindowsService(enableWindowsService.isPresent())
            .fullyQualifiedHostName(hostName.getValue())
            .instanceDirectory(instancePath.getValue())
            .rootUserDn(rootUserDn.getValue())
            .rootUserPassword(rootUserPwd.getValue())
            .serverId(serverId.getValue())
            .startServer(startServer.isPresent());

        // Key manager and trust manager
        if (keyStoreArguments.isPresent()) {
            // The trust store is resolved only together with a key store, and with no key store
            // type neither is set, matching the validation rule.
            model.useExistingCertificatesForTls(
                keyStoreArguments.resolveKeyStoreData(),
                trustStoreArguments.resolveTrustStoreData());
        }

        if (monitorUserPwd.isPresent()) {
            model.monitorUserDn(monitorUserDn.getValue()).monitorUserPassword(monitorUserPwd.getValue());
        }
        if (ldapPort.isPresent()) {
            // StartTLS is passed only along with an explicit LDAP port, so the StartTLS option
            // given alone has no effect here.
            model.ldapPort(ldapPort.getIntValue(), enableStartTls.isPresent());
        }
        if (ldapSecurePort.isPresent()) {
            model.ldapSecurePort(ldapSecurePort.getIntValue());
        }
        if (httpPort.isPresent()) {
            model.httpPort(httpPort.getIntValue());
        }
        if (httpSecurePort.isPresent()) {
            model.httpSecurePort(httpSecurePort.getIntValue());
        }
        // Always called, passing every value given (possibly none) as an array.
        model.bootstrapReplicationServers(bootstrapReplicationServers.getValues().toArray(String[]::new));
        if (replicationPort.isPresent()) {
            model.replicationPort(replicationPort.getIntValue());
        }
        if (profilesArg.isPresent()) {
            // Profiles are parsed with the model as populated so far passed in.
            model.withProfiles(
                    parseProfileFromArguments(profilesArg, profileParametersArg, ExecutionContext.DURING_SETUP, model));
        }

        // Done last: the listener prints deployment messages unless quiet mode is on.
        model.deploymentId(deploymentId.getValue(), deploymentIdPwdStr, message -> {
            // Checked for each message rather than once, so it follows whatever isQuiet returns
            // when the listener fires.
            if (!isQuiet()) {
                getOutputStream().println(message);
            }
        });

    }

    /**
     * Presence of the quiet option decides this; the deployment ID listener uses it to suppress
     * its messages.
     */
    @Override
    public boolean isQuiet() {
        return quiet.isPresent();
    }

}
