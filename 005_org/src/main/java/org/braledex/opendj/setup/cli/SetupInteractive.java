/*
 * Runs the console dialogue that builds a server setup model. It stops at once if a server is
 * already configured at the install path, and if a license file exists it shows it and requires
 * acceptance. It then asks for an instance type and hands control to one of three sub-command
 * objects, which prompt in a fixed order: general data, listeners, then type-specific parameters.
 * Each group ends with a summary table and a confirmation, and declining asks the group again.
 * Every accepted answer is written both into the model returned by getModel and into a shared
 * CommandBuilder, printed as the equivalent command line before the final run, start-over or quit
 * menu.
 */
package org.braledex.opendj.setup.cli;

import static com.braledex.opendj.cli.CommonArguments.trustAllArgument;
import static com.braledex.opendj.cli.Menu.option;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.toList;
import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.opendj.security.SslOptions.newSslOptions;
import static org.braledex.opendj.setup.cli.SetupCli.ReturnCode.ERROR_LICENSE_NOT_ACCEPTED;
import static org.braledex.opendj.setup.cli.SetupCli.ReturnCode.ERROR_SERVER_ALREADY_INSTALLED;
import static org.braledex.opendj.setup.cli.SetupCli.ReturnCode.ERROR_USER_CANCELLED;
import static org.braledex.opendj.setup.cli.SetupCli.ReturnCode.ERROR_USER_DATA;
import static org.braledex.opendj.setup.cli.SetupCliArguments.addBaseEntryArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.adminConnectorPortArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.backendTypeArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.baseDnsArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.certNickNameArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.doNotStartServerArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.enableStartTlsArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.enableWindowsServiceArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.hostNameArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.httpPortArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.httpSecurePortArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.importLdifArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.instancePathArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.keyStorePasswordArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.ldapPortArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.ldapSecurePortArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.loadBalancingAlgorithmArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.productionModeArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.proxyUserBindDnArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.proxyUserBindPasswordArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.proxyUsingSslArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.proxyUsingStartTlsArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.replicationBindDnArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.replicationBindPasswordArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.replicationPortArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.replicationPreferredGroupIdArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.replicationServerArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.replicationServersArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.routeBaseDnsArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.sampleDataArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.secureReplicationArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.staticPrimaryServersArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.staticSecondaryServersArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.trustStorePasswordArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.useJavaKeyStoreArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.useJavaTrustStoreArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.useJceksArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.useJceksTrustStoreArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.useJvmTrustStoreArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.usePkcs11Argument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.usePkcs12Argument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.usePkcs12TrustStoreArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.userRootDnArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.userRootPasswordArgument;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.importFromLdif;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.importSampleData;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.leaveDataBaseEmpty;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.localBackend;
import static org.braledex.opendj.setup.model.ProxyServerSetup.newProxyServerSetup;
import static org.braledex.opendj.setup.model.ProxyServerSetup.routeAll;
import static org.braledex.opendj.setup.model.ProxyServerSetup.routeBaseDns;
import static org.braledex.opendj.setup.model.ProxyServerSetup.server;
import static org.braledex.opendj.setup.model.ReplicationServerSetup.asFirstServerInTopology;
import static org.braledex.opendj.setup.model.ReplicationServerSetup.existingTopology;
import static org.braledex.opendj.setup.model.ReplicationServerSetup.newReplicationServerSetup;
import static org.braledex.opendj.setup.model.Security.clearTextPassword;
import static org.braledex.opendj.setup.model.Security.jceksKeyStore;
import static org.braledex.opendj.setup.model.Security.jceksTrustStore;
import static org.braledex.opendj.setup.model.Security.jksKeyStore;
import static org.braledex.opendj.setup.model.Security.jksTrustStore;
import static org.braledex.opendj.setup.model.Security.pkcs11KeyStore;
import static org.braledex.opendj.setup.model.Security.pkcs12KeyStore;
import static org.braledex.opendj.setup.model.Security.pkcs12TrustStore;
import static org.braledex.opendj.setup.model.Security.selfSignedCertificate;
import static org.braledex.opendj.setup.model.Security.unprotected;
import static org.braledex.opendj.setup.model.Security.useBlindTrust;
import static org.braledex.opendj.setup.model.Security.useJvmTrustStore;
import static org.braledex.opendj.setup.model.SetupConstants.ADMIN_DATA_DN;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_ADMIN_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_HTTPS_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_HTTP_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_INTERACTIVE_BASE_DN;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_LDAPS_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_LDAP_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_REPLICATION_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_ROOT_DN;
import static org.braledex.util.Reject.checkNotNull;
import static org.braledex.util.Reject.ifFalse;
import static org.braledex.util.Reject.ifTrue;
import static org.braledex.util.Utils.joinAsString;
import static org.braledex.util.time.Duration.duration;
import static org.evdevex.messages.AdminToolMessages.INFO_DISABLED_LABEL;
import static org.evdevex.messages.AdminToolMessages.INFO_ENABLED_LABEL;
import static org.evdevex.messages.SetupMessages.ERR_INTERACTIVE_INVALID_DN;
import static org.evdevex.messages.SetupMessages.ERR_INTERACTIVE_INVALID_INT;
import static org.evdevex.messages.SetupMessages.ERR_SETUP_BASE_DN_TO_ROUTE_EMPTY;
import static org.evdevex.messages.SetupMessages.ERR_SETUP_INTERACTIVE_EMPTY_FILE_BASED_KEYSTORE_PWD;
import static org.evdevex.messages.SetupMessages.ERR_SETUP_INTERACTIVE_EMPTY_SERVER_PORT;
import static org.evdevex.messages.SetupMessages.ERR_SETUP_INTERACTIVE_KEYSTORE_FILE_EMPTY;
import static org.evdevex.messages.SetupMessages.ERR_SETUP_INTERACTIVE_NO_ALIAS_SELECTED;
import static org.evdevex.messages.SetupMessages.INFO_ADMIN_CONNECTOR_PORT_LABEL;
import static org.evdevex.messages.SetupMessages.INFO_SERVER_DIRECTORY_MANAGER_DN_LABEL;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_AVAILABLE_DOMAINS;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_FIRST_SERVER;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_INTRODUCTION_TOPOLOGY_RS;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_JOIN_EXISTING;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_DOMAIN_BASE_DN;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_REPLICATE_ALL_DOMAIN;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_REPLICATION_PORT;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_SECURE_REPLICATION;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_SPECIFY_DOMAIN_NAMES;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_NO_DOMAIN_REPLICATED;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATED_DOMAINS;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_SECURE_REPLICATION;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_TOPOLOGY_RS;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_TOPOLOGY;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_TOPOLOGY_RS_ADMIN_PORT;
import static org.evdevex.messages.SetupMessages.INFO_SETUP_INTERACTIVE_TOPOLOGY_RS_HOST;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_JCEKS;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_JKS;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_PKCS11;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_PKCS12;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_SELF_SIGNED;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_POPULATE_OPTION_IMPORT_LDIF;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_BACKEND_TYPE;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_BASEDN;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_CERTNICKNAME;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_ENABLE_SERVICE;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_JCEKS_PATH;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_JKS_PATH;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_KEYSTORE_PASSWORD;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_PKCS12_PATH;
import static org.evdevex.server.tools.dsreplication.ReplicationCliMain.createTopologyCache;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.CommandBuilder;
import com.braledex.opendj.cli.ConsoleApplication;
import com.braledex.opendj.cli.Menu;
import com.braledex.opendj.cli.Menu.Option;
import com.braledex.opendj.cli.PromptingTrustManager;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.TableBuilder;
import com.braledex.opendj.cli.TextTablePrinter;
import com.braledex.opendj.util.OperatingSystem;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.security.SslContextBuilder;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.JeBackendCfg;
import org.braledex.opendj.server.config.server.PdbBackendCfg;
import org.braledex.opendj.setup.model.DirectoryServerSetup;
import org.braledex.opendj.setup.model.DirectoryServerSetup.ImportDataMethod;
import org.braledex.opendj.setup.model.FrontEndServerSetup;
import org.braledex.opendj.setup.model.Installation;
import org.braledex.opendj.setup.model.LicenseFile;
import org.braledex.opendj.setup.model.ProxyServerSetup;
import org.braledex.opendj.setup.model.ProxyServerSetup.ReplicationMechanism;
import org.braledex.opendj.setup.model.ProxyServerSetup.Server;
import org.braledex.opendj.setup.model.ProxyServerSetup.ServiceDiscoveryMechanism;
import org.braledex.opendj.setup.model.ProxyServerSetup.StaticMechanism;
import org.braledex.opendj.setup.model.ReplicationServerSetup;
import org.braledex.opendj.setup.model.ReplicationServerSetup.ExistingTopology;
import org.braledex.opendj.setup.model.ReplicationServerSetup.Topology;
import org.braledex.opendj.setup.model.Security.ExistingKeyStore;
import org.braledex.opendj.setup.model.Security.PasswordProvider;
import org.braledex.opendj.setup.model.Security.Pkcs11KeyStore;
import org.braledex.opendj.setup.model.Security.TrustStore;
import org.braledex.opendj.setup.model.Setup;
import org.braledex.opendj.setup.model.SetupConstants;
import org.braledex.opendj.setup.model.SetupException;
import org.braledex.opendj.setup.model.SetupUtils;
import org.braledex.util.Options;
import org.evdevex.admin.ads.SuffixDescriptor;
import org.evdevex.messages.SetupMessages;
import org.evdevex.messages.ToolMessages;
import org.evdevex.messages.UtilityMessages;
import org.evdevex.server.tools.BackendTypeHelper;
import org.evdevex.server.tools.BackendTypeHelper.BackendTypeUIAdapter;
import org.evdevex.server.tools.dsreplication.ReplicationCliMain;
import org.evdevex.server.types.HostPort;
import org.evdevex.server.util.BuildVersion;

/**
 * Interactive installer. Classes are organized the following way:
 * <h2>Interaction</h2>
 * Classes that interact with the console are named {@code [Object]Prompt}. An interaction corresponds to one of the
 * components that are set up one by one. E.g: start server ? + boolean + {@code ?} => answer prompt <br>
 * Prompts should have only one way to get corresponding command-line argument key and value.<br>
 * Prompts all implement the {@link Prompt} interface and will display the question, but also validate user input when
 * possible (e.g: Paths). It will record valid input in the {@link CommandBuilder} as well the summary for later.
 *
 * <h2>Summary</h2>
 * All classes that correspond to step where user sets values (i.e. global parameters, LDAP handler, discovery
 * mechanisms, ...) are able to display a summary of these parameters, using {@code appendXXXSummary} method. These
 * methods are called by the parent step of one group. Ex: Global parameters should append a summary of administration
 * connector settings.
 *
 * <h2>Setup command-line builder</h2>
 * User choices are recorded and built in the form of an equivalent setup command-line that is printed after the
 * summary of all parameters.
 */
public class SetupInteractive implements SetupCli.SetupToolImpl {
    //////////////////////////////////////////////////////
    // Main Variables                                   //
    //////////////////////////////////////////////////////
    private static final String SELF_SIGNED_CERT = "self-signed";

    /**
     * Keeps the client exception as cause and reuses its localized message. The failure is mapped
     * to ERROR_USER_DATA, so console I/O problems leave prepareSetupParameters as user-data
     * errors.
     */
    private static SetupCliException toSetupCliException(ClientException e) {
        return new SetupCliException(e, e.getMessageObject(), ERROR_USER_DATA);
    }

    /**
     * Not final because promptForInstanceType replaces it with a fresh builder each time a type is
     * chosen. Prompt validators always write into whichever builder is current, so they must only
     * run after the instance type has been picked.
     */
    private CommandBuilder commandBuilder = new CommandBuilder();
    private final ConsoleApplication app;

    /**
     * Null until collectParameters has run. The start-over branch, the final summary and getModel
     * all dereference it, so none of them may run earlier.
     */
    private SubCommand<?> selectedSubCommand;

    /**
     * The three sub-commands are built once and reused across start-over passes. Their prompts
     * therefore keep earlier answers and offer them as defaults the next time round.
     */
    private final DirectoryServerSetupSubCommand directoryServerSetupSubCommand;
    private final ProxyServerSetupSubCommand proxyServerSetupSubCommand;
    private final ReplicationServerSetupSubCommand rsSetupSubCommand;

    /**
     * Kept as a field so that on start over the previously chosen type is offered as the menu
     * default, through MultiOptionPrompt's remembered selection.
     */
    private final MultiOptionPrompt<InstanceType> instanceTypePrompt =
            new MultiOptionPrompt<>(SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_INSTANCE_TYPE.get(),
                    asList(
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_DIRECTORY_SERVER_TYPE.get(),
                                    InstanceType.DIRECTORY_SERVER),
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_PROXY_SERVER_TYPE.get(),
                                    InstanceType.PROXY_SERVER),
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_RS_TYPE.get(),
                                    InstanceType.REPLICATION_SERVER)));

    //////////////////////////////////////////////////////
    // Constructors/Main methods                        //
    //////////////////////////////////////////////////////
    SetupInteractive(final ConsoleApplication app) {
        // app must be assigned before the sub-commands below are built. Each one creates a
        // KeyStorePrompt whose constructor already invokes an option callback with app.
        this.app = app;

        directoryServerSetupSubCommand = new DirectoryServerSetupSubCommand();
        proxyServerSetupSubCommand = new ProxyServerSetupSubCommand();
        rsSetupSubCommand = new ReplicationServerSetupSubCommand();
    }

    /**
     * Entry point of the interactive tool. It fails with ERROR_SERVER_ALREADY_INSTALLED before any
     * question when the install path already holds a server. Console failures are converted into
     * SetupCliException; a normal return means the user chose to run the setup with the collected
     * model.
     */
    @Override
    public void prepareSetupParameters() throws SetupCliException {
        final Path installPath = Installation.installPath();
        if (SetupUtils.serverAlreadyInstalled(installPath)) {
            throw new SetupCliException(
                    SetupMessages.ERR_SETUP_INTERACTIVE_INSTANCE_ALREADY_CONFIGURED.get(installPath),
                    ERROR_SERVER_ALREADY_INSTALLED);
        }

        // runInteractiveSetup reports console errors as ClientException. Every other failure
        // already arrives as SetupCliException with its own return code.
        try {
            runInteractiveSetup();
        } catch (ClientException e) {
            throw toSetupCliException(e);
        }
    }

    /**
     * Choices of the final menu shown after the full summary and the equivalent command line.
     */
    private enum Action {
        RUN_SETUP, PROMPT_AGAIN, EXIT
    }

    private void runInteractiveSetup() throws SetupCliException, ClientException {
        // The license comes first, so rejecting it aborts before the home screen or any setup
        // question.
        printAndAcceptLicenseIfNeeded();

        app.printlnNoWrap(SetupMessages.INFO_SETUP_INTERACTIVE_HOME_SCREEN.get(BuildVersion.binaryVersion().toStringNoRevision()));
        app.println();
        runInteractiveSetupCore();

        // Fixed as default so that simply confirming the final menu runs the setup, whatever was
        // chosen in an earlier pass.
        final Menu.Option<Action> runSetup = option(SetupMessages.INFO_SETUP_INTERACTIVE_RUN_SETUP_OPTION.get(),
                Action.RUN_SETUP);
        final MultiOptionPrompt<Action> menu = new MultiOptionPrompt<>(
                ToolMessages.INFO_INSTALLDS_CONFIRM_INSTALL_PROMPT.get(),
                asList(runSetup,
                        option(SetupMessages.INFO_SETUP_INTERACTIVE_START_OVER_OPTION.get(), Action.PROMPT_AGAIN),
                        option(SetupMessages.INFO_SETUP_INTERACTIVE_QUIT_OPTION.get(), Action.EXIT)))
                .withFixedDefault(runSetup);

        // The loop only ends by returning on RUN_SETUP or throwing on EXIT. Each start over prints
        // a new summary and asks this menu again.
        while (true) {
            menu.prompt();
            switch (menu.getSelectedValue()) {
            case RUN_SETUP:
                return;
            case PROMPT_AGAIN:
                // Clears model state held by the previously chosen sub-command, such as local
                // backends or the joined topology, before the whole question sequence restarts.
                // The command builder is replaced anyway once the type is chosen again.
                selectedSubCommand.resetParameters();
                runInteractiveSetupCore();
                break;
            case EXIT:
                // Quitting is reported as ERROR_USER_CANCELLED, with no message, to the caller.
                throw new SetupCliException(ERROR_USER_CANCELLED);
            }
        }
    }

    /**
     * One full pass: all groups are collected, then the combined table of every parameter and the
     * equivalent command line are printed. Passwords appear only as "******", because the prompts
     * never put real passwords into the builder.
     */
    private void runInteractiveSetupCore() throws SetupCliException {
        collectParameters();
        app.println();
        app.println();
        app.println();
        selectedSubCommand.summarizeAllParameters();
        app.println();
        app.println(SetupMessages.INFO_SETUP_INTERACTIVE_EQUIVALENT_COMMAND_LINE.get());
        // printlnNoWrap keeps the command line on one unbroken line, so it can be copied as
        // printed.
        app.printlnNoWrap(raw(commandBuilder.toString()));
        app.println();
    }

    /**
     * Nothing is asked when no license file exists. When one does, the default answer is false, so
     * just pressing enter rejects it and ends the tool with ERROR_LICENSE_NOT_ACCEPTED.
     */
    private void printAndAcceptLicenseIfNeeded() throws SetupCliException {
        final LicenseFile licenseFile = new LicenseFile();
        if (licenseFile.exists()) {
            app.println(raw(licenseFile.getContent()));
            app.println(SetupMessages.INFO_LICENSE_DETAILS_CLI_LABEL.get());
            if (askForConfirmation(ToolMessages.INFO_LICENSE_ACCEPT.get(), false) == false) {
                throw new SetupCliException(
                        SetupMessages.ERR_SETUP_INTERACTIVE_LICENSE_NOT_ACCEPTED.get(Installation.getToolName("setup")),
                        ERROR_LICENSE_NOT_ACCEPTED);
            }
        }
    }

    /**
     * The order is required. promptForInstanceType sets selectedSubCommand and a new command
     * builder, and the general group records production mode and start-server answers. The
     * listener and replication steps read those answers later: StartTLS and secure replication are
     * forced, and joining a topology is hidden when the server will not start.
     */
    private void collectParameters() throws SetupCliException {
        selectedSubCommand = promptForInstanceType();
        selectedSubCommand.promptGeneralData();
        selectedSubCommand.promptForListeners();
        selectedSubCommand.promptForSubCommandParameters();
    }

    private SubCommand<?> promptForInstanceType() throws SetupCliException {
        // The instance type menu has no validator, so choosing a type has no side effect until the
        // command builder is rebuilt below.
        instanceTypePrompt.prompt();
        app.println();

        final InstanceType selectedType = instanceTypePrompt.getSelectedValue();
        // Each type choice discards every earlier argument. The command starts with the absolute
        // install path resolved against the setup tool name, then the sub-command name of the
        // type, for example "directory-server".
        commandBuilder = new CommandBuilder(
                Installation.installPath().toAbsolutePath().resolve(Installation.getToolName("setup")).toString(),
                selectedType.getSubCommandName());
        switch (selectedType) {
        case DIRECTORY_SERVER:
            return directoryServerSetupSubCommand;
        case PROXY_SERVER:
            return proxyServerSetupSubCommand;
        case REPLICATION_SERVER:
            return rsSetupSubCommand;
        }
        // Reached only if a new InstanceType constant is added without a matching case above.
        throw new IllegalArgumentException("Invalid instance type: '" + selectedType + "'");
    }

    /**
     * Shared by every group summary. The default answer is true, so pressing enter accepts the
     * group, while "no" makes the caller ask the whole group again.
     */
    private boolean askForGroupConfirmation() throws SetupCliException {
        return askForConfirmation(SetupMessages.INFO_SETUP_CONFIRM_GROUP_DATA.get(), true);
    }

    /**
     * A negative answer prints an extra blank line before returning false, to separate it from the
     * questions that follow. Console errors become SetupCliException.
     */
    private boolean askForConfirmation(final LocalizableMessage message, final boolean defaultAnswer)
            throws SetupCliException {
        try {
            if (app.confirmAction(message, defaultAnswer)) {
                return true;
            }
            app.println();
            return false;
        } catch (ClientException e) {
            throw toSetupCliException(e);
        }
    }

    /**
     * Starts a summary table with one heading; rows are appended by the summary methods of the
     * prompts and sub-commands.
     */
    private TableBuilder newSummaryTableBuilder(final LocalizableMessage header) {
        final TableBuilder builder = new TableBuilder();
        builder.appendHeading(header);
        return builder;
    }

    /**
     * Prints the table to the console's output stream followed by a blank line.
     */
    private void printSummaryTable(final TableBuilder builder) {
        builder.print(new TextTablePrinter(app.getOutputStream()));
        app.println();
    }

    /**
     * Returns the model of the sub-command chosen in the last pass. It is only meaningful after
     * prepareSetupParameters has returned normally.
     */
    @Override
    public Setup<?> getModel() {
        return selectedSubCommand.getModel();
    }

    //////////////////////////////////////////////////////
    // Prompts                                          //
    //////////////////////////////////////////////////////
    private interface Prompt {
        /**
         * Prompt user for some data, checks its validity, and repeats if invalid.
         *
         * @throws SetupCliException
         *             throws if something abnormal happens. It will halt the set up.
         */
        void prompt() throws SetupCliException;
    }

    /**
     * Base for prompts that yield one value. selectedValue starts as the default and is replaced
     * only by input that passed validateInput. A re-asked prompt therefore offers the last
     * accepted answer as its default, which is how group re-confirmation and start over show
     * earlier choices.
     */
    private abstract class SingleValuePrompt<T> implements Prompt {
        LocalizableMessage message;
        T selectedValue;

        private SingleValuePrompt(final LocalizableMessage message, final T defaultValue) {
            this.message = checkNotNull(message);
            this.selectedValue = defaultValue;
        }

        /**
         * Each attempt reads a candidate and runs validateInput on it, and only commits it if
         * validation throws nothing. Subclass validators usually update the model and command
         * builder, so those side effects happen inside validation. Trace of the limit: failures 1
         * to 4 compare 1..4 >= 5 as false and retry, and the fifth failure compares 5 >= 5 and
         * throws ERR_TRIES_LIMIT_REACHED. That gives at most five attempts.
         */
        @Override
        public final void prompt() throws SetupCliException {
            // 5 tries at most
            int nbTries = 1;
            while (true) {
                try {
                    final T candidate = readInput();
                    validateInput(candidate);
                    selectedValue = candidate;
                    break;
                } catch (ClientException | ArgumentException e) {
                    // A null message is allowed. ServerPrompt's host check throws one, so an empty
                    // host is just asked again without an error line but still counts as an
                    // attempt.
                    final LocalizableMessage errorMsg = ((LocalizableException) e).getMessageObject();
                    if (errorMsg != null) {
                        app.printlnSurroundedByBlankLines(errorMsg);
                    }
                    if (nbTries++ >= 5) {
                        throw new SetupCliException(
                                UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5), ERROR_USER_DATA);
                    }
                }
            }
        }

        T getSelectedValue() {
            return selectedValue;
        }

        @Override
        public String toString() {
            // Summary rows receive prompt objects as values, and this text is what they display
            // for the answer. Subclasses override it to mask passwords or show labels.
            return getSelectedValue().toString();
        }

        /**
         * Reads one raw answer from the console. A ClientException thrown here counts as a failed
         * attempt in prompt.
         */
        abstract T readInput() throws ClientException;

        /**
         * Accepts anything by default. Overrides throw ArgumentException to reject a value, and
         * may record an accepted value in the model and command line.
         */
        void validateInput(T value) throws ArgumentException {
            // do nothing
        }
    }

    /**
     * Free-text prompt whose last accepted answer is shown as the console default.
     */
    private class StringPrompt extends SingleValuePrompt<String> {
        StringPrompt(final LocalizableMessage message, final String defaultValue) {
            super(message, defaultValue);
        }

        @Override
        final String readInput() throws ClientException {
            return app.readInput(message, getSelectedValue());
        }
    }

    private class DnPrompt extends SingleValuePrompt<Dn> {
        DnPrompt(final LocalizableMessage message, final Dn defaultValue) {
            super(message, defaultValue);
        }

        /**
         * Empty input yields null instead of a parse, so subclass validators decide whether "no
         * DN" is acceptable. Text that is not a valid DN becomes a ClientException with
         * ERR_INTERACTIVE_INVALID_DN, which prompt prints and counts as a failed try.
         */
        @Override
        final Dn readInput() throws ClientException {
            String userInput = app.readInputAllowEmpty(message, getSelectedValue());
            if (userInput.isEmpty()) {
                return null;
            }
            try {
                return Dn.valueOf(userInput);
            } catch (LocalizedIllegalArgumentException e) {
                throw new ClientException(ReturnCode.ERROR_USER_DATA, ERR_INTERACTIVE_INVALID_DN.get(userInput));
            }
        }
    }

    /**
     * Has no default, so every ask requires typing the password again.
     */
    private class PasswordPrompt extends SingleValuePrompt<String> {
        PasswordPrompt(final LocalizableMessage message) {
            super(message, null);
        }

        @Override
        final String readInput() throws ClientException {
            // The console returns the password as characters; it is turned into a String here so
            // it can be compared and validated.
            return String.valueOf(app.readPassword(message));
        }

        /**
         * Summaries never show the password itself: empty input is reported with the no-password
         * message and anything else as "******".
         */
        @Override
        public String toString() {
            return getSelectedValue().isEmpty()
                    ? SetupMessages.INFO_SETUP_INTERACTIVE_NO_PASSWORD_PROVIDED.get().toString()
                    : "******";
        }
    }

    /**
     * Yes/no prompt whose previous answer is the console default.
     */
    private class BooleanPrompt extends SingleValuePrompt<Boolean> {
        BooleanPrompt(final LocalizableMessage message, final boolean defaultValue) {
            super(message, defaultValue);
        }

        @Override
        final Boolean readInput() throws ClientException {
            return app.confirmAction(message, getSelectedValue());
        }

        @Override
        public String toString() {
            // Summaries show the enabled or disabled label instead of true or false.
            return (getSelectedValue() ? INFO_ENABLED_LABEL : INFO_DISABLED_LABEL).get().toString();
        }

        /**
         * Sets the answer without asking and without running validateInput, so no model or
         * command-line update from the validator happens. It is used where production mode forces
         * StartTLS or secure replication on.
         */
        private void selectValue(boolean selected) {
            selectedValue = selected;
        }
    }

    /**
     * Numeric prompt that can also return null for empty input.
     */
    private class IntegerPrompt extends SingleValuePrompt<Integer> {
        IntegerPrompt(final LocalizableMessage message) {
            super(message, null);
        }

        IntegerPrompt(final LocalizableMessage message, final Integer defaultValue) {
            super(message, defaultValue);
        }

        @Override
        final Integer readInput() throws ClientException {
            // Empty input returns null instead of an error, so validators can treat "no number" as
            // meaningful. The preferred group id uses null to mean no failover, while server ports
            // reject it. Non-numeric text becomes ERR_INTERACTIVE_INVALID_INT and counts as a
            // failed try.
            String userInput = app.readInputAllowEmpty(message, getSelectedValue());
            if (userInput.isEmpty()) {
                return null;
            }
            try {
                return Integer.parseInt(userInput);
            } catch (NumberFormatException e) {
                throw new ClientException(ReturnCode.ERROR_USER_DATA, ERR_INTERACTIVE_INVALID_INT.get(userInput));
            }
        }
    }

    /** Used for listeners: first prompt if the listener will be enabled and prompt its port if enabled. */
    private final class ClientConnectionPrompt implements Prompt {
        /**
         * The port is asked only when the listener is enabled. When it is disabled, the port
         * prompt keeps its old value untouched and offers it again as default if the listener is
         * later re-enabled.
         */
        private final BooleanPrompt enabledPrompt;
        private final IntegerPrompt portNumberPrompt;

        private ClientConnectionPrompt(final BooleanPrompt enabledPrompt, final IntegerPrompt portNumberPrompt) {
            this.enabledPrompt = enabledPrompt;
            this.portNumberPrompt = portNumberPrompt;
        }

        @Override
        public void prompt() throws SetupCliException {
            enabledPrompt.prompt();
            if (enabledPrompt.getSelectedValue()) {
                portNumberPrompt.prompt();
            }
        }

        @Override
        public String toString() {
            // Renders "enabled on port N" or the disabled label for summary rows.
            return (enabledPrompt.getSelectedValue()
                    ? SetupMessages.INFO_SETUP_INTERACTIVE_ENABLE_PORT.get(portNumberPrompt.getSelectedValue())
                    : INFO_DISABLED_LABEL.get()).toString();
        }

        private boolean isEnabled() {
            return enabledPrompt.getSelectedValue();
        }
    }

    /**
     * Menu-based prompt. The value is derived from the chosen Option through its callback rather
     * than from the inherited selectedValue field, which stays unused here. The constructor
     * rejects an empty option list through ifTrue.
     */
    private class MultiOptionPrompt<T> extends SingleValuePrompt<T> {
        private final List<Option<T>> options = new ArrayList<>();
        private Option<T> selectedOption;
        private Option<T> fixedDefaultOption;

        MultiOptionPrompt(final LocalizableMessage question, final List<Option<T>> options) {
            super(question, null);
            ifTrue(checkNotNull(options).isEmpty());
            this.options.addAll(options);
        }

        /**
         * Rejects an option that is not in the list. The fixed default wins over the previous
         * selection whenever it is visible.
         */
        MultiOptionPrompt<T> withFixedDefault(final Option<T> defaultOption) {
            ifFalse(options.contains(defaultOption), "The fixed default option must be one of the options");
            this.fixedDefaultOption = defaultOption;
            return this;
        }

        /**
         * A new Menu is built on every read because option visibility can change between calls, as
         * with joining a topology only when the server will start. With exactly one visible option
         * that option is taken without showing anything; its value still goes through
         * validateInput.
         */
        @Override
        T readInput() throws ClientException {
            Menu<T> menu = new Menu<>(app).prompt(message);
            final List<Option<T>> visibleOptions = visibleOptions();
            if (visibleOptions.size() == 1) {
                return selectOption(visibleOptions.get(0));
            }
            visibleOptions.forEach(menu::addOption);
            menu.defaultOption(getDefaultOptionForMenu()).run();
            return selectOption(menu.getSelectedOption());
        }

        private T selectOption(final Option<T> option) {
            this.selectedOption = option;
            return getSelectedValue();
        }

        /**
         * Default rule: the fixed default if visible, otherwise the last selection if still
         * visible, otherwise the first visible option. Example: with no fixed default and "JKS"
         * chosen last time, "JKS" is pre-selected on the next ask.
         */
        private Option<T> getDefaultOptionForMenu() {
            if (isVisible(fixedDefaultOption)) {
                return fixedDefaultOption;
            }
            if (isVisible(selectedOption)) {
                return selectedOption;
            }
            return visibleOptions().get(0);
        }

        private boolean isVisible(final Option<T> option) {
            return option != null && option.isVisible();
        }

        @Override
        T getSelectedValue() {
            return getOptionValue(selectedOption);
        }

        /**
         * Runs the option's callback against the console to get its value. The exception declared
         * by the callback is wrapped into an unchecked one, since option callbacks here are
         * expected to just return their value.
         */
        T getOptionValue(final Option<T> option) {
            try {
                return option.getCallback().invoke(app).getValue();
            } catch (ClientException unexpected) {
                throw new RuntimeException(unexpected);
            }
        }

        /**
         * Visibility is evaluated anew on each call, never cached.
         */
        private List<Option<T>> visibleOptions() {
            return options.stream().filter(Option::isVisible).collect(Collectors.toList());
        }

        /**
         * Lets TopologyPrompt set the question text after construction, once the list of available
         * domains is known.
         */
        private void setPromptMessage(final LocalizableMessage msg) {
            this.message = checkNotNull(msg, "Menu prompt cannot be null");
        }
    }

    /**
     * Menu of security choices identified by string codes, extended with a follow-up dialogue for
     * the chosen code. The first option's value is the default code, self-signed or JVM trust
     * manager. The store path and password prompt are shared by all codes, so an earlier path can
     * be offered again when a file-based type is re-selected.
     */
    private abstract class SecurityPrompt extends MultiOptionPrompt<String> {
        private final String defaultSecurityOption;
        private final Argument keyStorePwdArg;
        private String selectedSecurityOption;

        String keyStorePath = "";
        final PasswordPrompt keyStorePwdPrompt;
        PasswordProvider passwordProvider;

        private SecurityPrompt(final LocalizableMessage question,
                final List<Option<String>> options,
                final LocalizableMessage keyStorePasswordPromptMsg,
                final Argument keyStorePasswordArgument) {
            super(question, options);
            // Evaluated during construction, which is why app must already be set when
            // sub-commands are created.
            defaultSecurityOption = getOptionValue(options.get(0));
            selectedSecurityOption = defaultSecurityOption;

            this.keyStorePwdArg = keyStorePasswordArgument;
            this.keyStorePwdPrompt = new PasswordPrompt(keyStorePasswordPromptMsg) {
                @Override
                void validateInput(final String password) throws ArgumentException {
                    SecurityPrompt.this.validatePassword(password);
                }
            };
        }

        /**
         * The chosen option's whole follow-up dialogue runs as validation, so an ArgumentException
         * such as no alias selected rejects the menu answer and counts as a failed try. The path
         * is cleared only when moving between two different non-default codes. For example, PKCS12
         * with "/a.p12" then JKS clears it, while re-choosing PKCS12, or passing through the
         * default, keeps "/a.p12" as the next default.
         */
        @Override
        final void validateInput(final String securityOption) throws ArgumentException {
            try {
                if (!securityOption.equals(defaultSecurityOption)
                        && !selectedSecurityOption.equals(defaultSecurityOption)
                        && !selectedSecurityOption.equals(securityOption)) {
                    this.keyStorePath = "";
                }
                this.selectedSecurityOption = securityOption;
                resetCommandLineArguments();
                processSelectedOption();
            } catch (SetupCliException e) {
                // A SetupCliException from a nested prompt, such as exhausted tries, leaves as an
                // unchecked exception carrying only its localized message.
                throw new RuntimeException(e.getLocalizedMessage());
            }
        }

        /**
         * The last path, if any, is the default shown.
         */
        final void promptForPathAndPassword(final LocalizableMessage pathPromptMsg) throws SetupCliException,
                ArgumentException {
            final String defaultValue = keyStorePath.isEmpty() ? null : keyStorePath;
            final StringPrompt keyStorePathPrompt = new StringPrompt(pathPromptMsg, defaultValue) {
                @Override
                void validateInput(final String value) throws ArgumentException {
                    // By operator precedence, this rejects null, or empty input when no earlier
                    // path exists.
                    if (value == null || value.isEmpty() && keyStorePath.isEmpty()) {
                        throw new ArgumentException(ERR_SETUP_INTERACTIVE_KEYSTORE_FILE_EMPTY.get());
                    }
                }
            };
            keyStorePathPrompt.prompt();
            keyStorePath = keyStorePathPrompt.getSelectedValue();
            promptForPassword();
        }

        /**
         * A non-empty password becomes a clear-text provider and appears masked on the command
         * line. An empty one makes the store unprotected and drops the password argument. The
         * password validator behind this prompt is the subclass's validatePassword.
         */
        final void promptForPassword() throws SetupCliException, ArgumentException {
            keyStorePwdPrompt.prompt();
            final String password = keyStorePwdPrompt.getSelectedValue();
            if (!password.isEmpty()) {
                this.passwordProvider = clearTextPassword(password);
                commandBuilder.setArgument(keyStorePwdArg, "******");
            } else {
                this.passwordProvider = unprotected();
                commandBuilder.removeArgument(keyStorePwdArg);
            }
        }

        String getSelectedSecurityOption() {
            return selectedSecurityOption;
        }

        /** Remove all command line arguments that may have been added by this prompt. */
        abstract void resetCommandLineArguments();

        /** Use the answsers by this prompt to know which security candidate will be used and ask the relevant questions. */
        abstract void processSelectedOption() throws ArgumentException, SetupCliException;

        /**
         * Hook applied to each entered password. Key stores demand one for file-based types, while
         * trust stores accept anything, including empty.
         */
        abstract void validatePassword(String password) throws ArgumentException;

        abstract void summarize(TableBuilder builder);
    }

    /**
     * Asks how the server's key pair is obtained. keyStoreAliasesUsed remembers each yes/no answer
     * per alias across re-asks, so it survives a change of store. aliasToUse holds the aliases for
     * the current choice only and is cleared whenever arguments are reset.
     */
    private final class KeyStorePrompt extends SecurityPrompt {
        private final Map<String, Boolean> keyStoreAliasesUsed = new HashMap<>();
        private final List<String> aliasToUse = new ArrayList<>();

        private KeyStorePrompt() {
            super(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_KEYPAIR.get(),
                    asList(option(INFO_INSTALLDS_CERT_OPTION_SELF_SIGNED.get(), SELF_SIGNED_CERT),
                            option(INFO_INSTALLDS_CERT_OPTION_PKCS12.get(), "PKCS12"),
                            option(INFO_INSTALLDS_CERT_OPTION_JCEKS.get(), "JCEKS"),
                            option(INFO_INSTALLDS_CERT_OPTION_JKS.get(), "JKS"),
                            option(INFO_INSTALLDS_CERT_OPTION_PKCS11.get(), "PKCS11")),
                    INFO_INSTALLDS_PROMPT_KEYSTORE_PASSWORD.get(),
                    keyStorePasswordArgument());
        }

        /**
         * Called before each new choice is processed, so switching from one store type to another
         * leaves no flag, password or nickname of the old type on the command line.
         */
        @Override
        void resetCommandLineArguments() {
            aliasToUse.clear();
            commandBuilder.removeArguments(
                    useJavaKeyStoreArgument(), useJceksArgument(), usePkcs11Argument(),
                    usePkcs12Argument(), keyStorePasswordArgument(), certNickNameArgument());
        }

        @Override
        void processSelectedOption() throws ArgumentException, SetupCliException {
            // getModel here resolves to the outer class's method, so the chosen key store goes
            // into the model of the currently selected sub-command. Self-signed adds no
            // command-line argument.
            switch (getSelectedSecurityOption()) {
            case SELF_SIGNED_CERT:
                getModel().secureWith(selfSignedCertificate());
                break;
            case "PKCS11":
                // PKCS11 has no file, so only a password is asked. The flag is added without a
                // value.
                promptForPassword();
                final Pkcs11KeyStore pkcs11KeyStore = pkcs11KeyStore(passwordProvider);
                promptForAliasesIfNeeded(pkcs11KeyStore);
                getModel().secureWith(pkcs11KeyStore);
                commandBuilder.setArgument(usePkcs11Argument());
                break;
            case "PKCS12":
                promptForPathAndPassword(INFO_INSTALLDS_PROMPT_PKCS12_PATH.get());
                addExistingKeyStoreToModel(pkcs12KeyStore(keyStorePath, passwordProvider), usePkcs12Argument());
                break;
            case "JCEKS":
                promptForPathAndPassword(INFO_INSTALLDS_PROMPT_JCEKS_PATH.get());
                addExistingKeyStoreToModel(jceksKeyStore(keyStorePath, passwordProvider), useJceksArgument());
                break;
            case "JKS":
                promptForPathAndPassword(INFO_INSTALLDS_PROMPT_JKS_PATH.get());
                addExistingKeyStoreToModel(jksKeyStore(keyStorePath, passwordProvider), useJavaKeyStoreArgument());
                break;
            default:
                throw new IllegalArgumentException("Invalid keystore type: " + getSelectedSecurityOption());
            }
        }

        /**
         * File-based key stores require a non-empty password; self-signed and PKCS11 accept
         * anything. Unknown codes cannot come from this prompt's option list.
         */
        @Override
        void validatePassword(final String password) throws ArgumentException {
            switch (getSelectedSecurityOption()) {
            case SELF_SIGNED_CERT:
            case "PKCS11":
                break;
            case "PKCS12":
            case "JCEKS":
            case "JKS":
                if (password.isEmpty()) {
                    throw new ArgumentException(ERR_SETUP_INTERACTIVE_EMPTY_FILE_BASED_KEYSTORE_PWD.get());
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid keystore type: " + getSelectedSecurityOption());
            }
        }

        /**
         * Aliases are checked and chosen before the store is set in the model, so a rejected store
         * leaves the model unchanged. The argument's value is the store path.
         */
        private void addExistingKeyStoreToModel(
                final ExistingKeyStore keyStore, final Argument argument)
                throws ArgumentException, SetupCliException {
            promptForAliasesIfNeeded(keyStore);
            getModel().secureWith(keyStore);
            commandBuilder.setArgument(argument, keyStorePath);
        }

        /**
         * With zero aliases the method returns without choosing any and the store is still used.
         * With exactly one, that alias is taken silently. With several, each is asked in turn,
         * "yes" the first time and afterwards the previous answer, and at least one must be
         * chosen. Example: aliases [a, b], answering no then yes gives aliasToUse [b] and one
         * nickname argument b. An ArgumentException from listing the aliases or from choosing none
         * rejects the whole key store choice.
         */
        private void promptForAliasesIfNeeded(final ExistingKeyStore keyStore) throws ArgumentException, SetupCliException {
            final List<String> aliases = keyStore.validateAndListKeyStoreAliases();
            if (aliases.size() == 0) {
                return;
            } else if (aliases.size() == 1) {
                addAlias(keyStore, aliases.get(0));
            } else {
                app.printlnSurroundedByBlankLines(
                        SetupMessages.INFO_SETUP_INTERACTIVE_MULTI_ALIASES_KEYSTORE.get(joinAsString(", ", aliases)));
                for (final String alias : aliases) {
                    // First sighting of an alias defaults to using it; later sightings keep the
                    // stored answer.
                    if (!keyStoreAliasesUsed.containsKey(alias)) {
                        keyStoreAliasesUsed.put(alias, true);
                    }
                    final LocalizableMessage promptMsg = INFO_INSTALLDS_PROMPT_CERTNICKNAME.get(alias);
                    final BooleanPrompt useAliasPrompt = new BooleanPrompt(promptMsg, keyStoreAliasesUsed.get(alias)) {
                        @Override
                        void validateInput(final Boolean useAlias) throws ArgumentException {
                            // The alias is applied at validation time, and the answer is stored
                            // for later asks either way.
                            if (useAlias) {
                                addAlias(keyStore, alias);
                            }
                            keyStoreAliasesUsed.put(alias, useAlias);
                        }
                    };
                    useAliasPrompt.prompt();
                }
                if (aliasToUse.isEmpty()) {
                    throw new ArgumentException(ERR_SETUP_INTERACTIVE_NO_ALIAS_SELECTED.get());
                }
            }
        }

        /**
         * Keeps the key store, the summary list and the command line in step for each chosen
         * alias. Every alias becomes its own nickname argument.
         */
        private void addAlias(final ExistingKeyStore keyStore, final String alias) {
            keyStore.addCertificateAliases(alias);
            aliasToUse.add(alias);
            commandBuilder.addArgumentAndValue(certNickNameArgument(), alias);
        }

        /**
         * The certificate row is started here and completed by one cell per type. PKCS11 adds a
         * password row, and file-based stores add file, password and nickname rows through the
         * helper below.
         */
        @Override
        void summarize(final TableBuilder builder) {
            builder.startRow();
            builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_CERTIFICATE.get());
            switch ((String) getSelectedValue()) {
            case SELF_SIGNED_CERT:
                builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_GENERATE_SELF_SIGNED_CERT.get());
                break;
            case "PKCS11":
                builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS11_KEYSTORE.get());
                builder.appendRow(
                        SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_KEYSTORE_PWD.get(), keyStorePwdPrompt);
                break;
            case "PKCS12":
                summarizeExistingFileBasedKeyStore(builder,
                        SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS12_KEYSTORE.get());
                break;
            case "JCEKS":
                summarizeExistingFileBasedKeyStore(builder,
                        SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_JCEKS_KEYSTORE.get());
                break;
            case "JKS":
                summarizeExistingFileBasedKeyStore(builder,
                        SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_JKS_KEYSTORE.get());
                break;
            default:
                throw new IllegalArgumentException("Invalid keystore type: " + getSelectedValue());
            }
        }

        /**
         * The password cell is the prompt object, so it shows masked or as "no password provided".
         */
        private void summarizeExistingFileBasedKeyStore(final TableBuilder builder, final LocalizableMessage message) {
            builder.appendCell(message);
            builder.appendRow(
                    SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_KEYSTORE_FILE.get(), keyStorePath);
            builder.appendRow(
                    SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_KEYSTORE_PWD.get(), keyStorePwdPrompt);
            builder.appendRow(
                    SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_CERT_NICKNAMES.get(),
                    joinAsString(", ", aliasToUse));
        }
    }

    /**
     * Prompts and summaries shared by all setup subcommands.
     * @param <M>
     *            The Setup model: it is used to update the setup model with prompts answers.
     */
    private abstract class SubCommand<M extends Setup<M>> {
        /**
         * Shared prompts and group flow for all instance types. Every validator records its answer
         * in getModel(), which each subclass implements, and in the current command builder. The
         * default instance path is the installation path; a path that already holds a configured
         * server is rejected and asked again.
         */
        private final StringPrompt instancePathPrompt = new StringPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_INSTANCE_PATH.get(),
                Installation.installPath().toString()) {
            @Override
            void validateInput(final String path) throws ArgumentException {
                if (SetupUtils.serverAlreadyInstalled(Paths.get(path))) {
                    throw new ArgumentException(SetupMessages.ERR_SETUP_INSTANCE_ALREADY_CONFIGURED.get());
                }
                getModel().instanceDirectory(path);
                commandBuilder.setArgument(instancePathArgument(Installation.installPath()), path);
            }
        };

        /**
         * The root DN is handed to the model as text. If the model throws ArgumentException, the
         * entry is rejected and counts as a failed try.
         */
        private final StringPrompt userRootDnPrompt = new StringPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_ROOT_DN.get(),
                DEFAULT_ROOT_DN.toString()) {
            @Override
            void validateInput(final String rootUserDn) throws ArgumentException {
                getModel().rootUserDn(rootUserDn);
                commandBuilder.setArgument(userRootDnArgument(), rootUserDn);
            }
        };

        /**
         * The model receives each validated entry before the confirmation is checked, so after a
         * mismatch it holds the latest first entry until a matching pair is typed.
         */
        private final PasswordPrompt userRootPasswordPrompt = new PasswordPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_ROOT_DN_PASSWORD.get()) {
            @Override
            void validateInput(final String password) throws ArgumentException {
                getModel().rootUserPassword(password);
                commandBuilder.setArgument(userRootPasswordArgument(), "******");
            }
        };

        /**
         * Records the fully qualified host name in the model and on the command line.
         */
        private final StringPrompt fullyQualifiedHostNamePrompt = new StringPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_HOST_NAME.get(), SetupConstants.DEFAULT_HOST_NAME) {
            @Override
            void validateInput(final String hostName) throws ArgumentException {
                getModel().fullyQualifiedHostName(hostName);
                commandBuilder.setArgument(hostNameArgument(), hostName);
            }
        };

        /**
         * Records the administration connector port; empty input reaches the model as null.
         */
        private final IntegerPrompt adminPortPrompt = new IntegerPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_ADMIN_CONNECTOR_PORT.get(), DEFAULT_ADMIN_PORT) {
            @Override
            void validateInput(final Integer adminPort) throws ArgumentException {
                getModel().adminPort(adminPort);
                commandBuilder.setArgument(adminConnectorPortArgument(), adminPort);
            }
        };

        /**
         * HTTP is off by default. Disabling it turns the handler off in the model and removes any
         * earlier port argument. Enabling it records nothing until the port is validated.
         */
        private final ClientConnectionPrompt httpPortPrompt =
                new ClientConnectionPrompt(new BooleanPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_ENABLE_HTTP.get(), false) {
                    @Override
                    void validateInput(final Boolean enableHttp) throws ArgumentException {
                        if (!enableHttp) {
                            getModel().disableHttpConnectionHandler();
                            commandBuilder.removeArgument(httpPortArgument());
                        }
                    }
                }, new IntegerPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_HTTP_PORT.get(), DEFAULT_HTTP_PORT) {
                    @Override
                    void validateInput(final Integer httpPort) throws ArgumentException {
                        getModel().httpPort(httpPort);
                        commandBuilder.setArgument(httpPortArgument(), httpPort);
                    }
                });

        /**
         * HTTPS is on by default, with the same enable-then-port flow as HTTP.
         */
        private final ClientConnectionPrompt httpsPortPrompt =
                new ClientConnectionPrompt(new BooleanPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_ENABLE_HTTPS.get(), true) {
                    @Override
                    void validateInput(final Boolean enableHttps) throws ArgumentException {
                        if (!enableHttps) {
                            getModel().disableHttpSecureConnectionHandler();
                            commandBuilder.removeArgument(httpSecurePortArgument());
                        }
                    }
                }, new IntegerPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_HTTPS_PORT.get(), DEFAULT_HTTPS_PORT) {
                    @Override
                    void validateInput(final Integer httpsPort) throws ArgumentException {
                        getModel().httpSecurePort(httpsPort);
                        commandBuilder.setArgument(httpSecurePortArgument(), httpsPort);
                    }
                });

        /**
         * Each sub-command owns its own key store prompt, so switching instance type on start over
         * starts from default key store answers.
         */
        private final SecurityPrompt securityPrompt = new KeyStorePrompt();

        /**
         * The command line carries the inverse flag, so "start server: yes" sets the do-not-start
         * argument to false.
         */
        private final BooleanPrompt startServerPrompt = new BooleanPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_START_SERVER.get(), true) {
            @Override
            void validateInput(final Boolean startServer) throws ArgumentException {
                getModel().startServer(startServer);
                commandBuilder.setBooleanArgument(doNotStartServerArgument(), !startServer);
            }
        };

        /**
         * Only asked on Windows, matching the summary row shown only there.
         */
        private final BooleanPrompt enableWindowsServicePrompt = new BooleanPrompt(
                INFO_INSTALLDS_PROMPT_ENABLE_SERVICE.get(), false) {
            @Override
            void validateInput(final Boolean enableWindowsService) throws ArgumentException {
                getModel().enableWindowsService(enableWindowsService);
                commandBuilder.setBooleanArgument(enableWindowsServiceArgument(), enableWindowsService);
            }
        };

        /**
         * Production mode is read later by listener and replication steps to force StartTLS and
         * secure replication on without asking.
         */
        private final BooleanPrompt productionModePrompt = new BooleanPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_PRODUCTION_MODE.get(), false) {
            @Override
            void validateInput(final Boolean enableProductionMode) throws ArgumentException {
                getModel().productionModeEnabled(enableProductionMode);
                commandBuilder.setBooleanArgument(productionModeArgument(), enableProductionMode);
            }
        };

        /**
         * Asks the general group in order and ends with the key pair choice. It then prints the
         * group summary and asks for confirmation. Declining calls this method again, so every
         * question repeats with the last answers as defaults, and each decline adds one nested
         * call.
         */
        final void promptGeneralData() throws SetupCliException {
            instancePathPrompt.prompt();
            app.println();
            userRootDnPrompt.prompt();
            app.println();
            promptForUserRootPassword();
            app.println();
            productionModePrompt.prompt();

            app.println();
            fullyQualifiedHostNamePrompt.prompt();
            app.println();
            adminPortPrompt.prompt();
            app.println();
            startServerPrompt.prompt();
            app.println();
            if (OperatingSystem.isWindows()) {
                enableWindowsServicePrompt.prompt();
                app.println();
            }
            securityPrompt.prompt();

            app.println();
            TableBuilder builder = newSummaryTableBuilder(SetupMessages.INFO_SETUP_INTERACTIVE_GLOBAL_PARAMETERS_GROUP.get());
            appendGeneralParametersSummary(builder);
            printSummaryTable(builder);
            if (!askForGroupConfirmation()) {
                promptGeneralData();
            }
        }

        /**
         * Each round asks the password and its confirmation, and each prompt has its own five-try
         * limit. Mismatched pairs also count: after the fifth mismatch nbTries++ < 5 compares 5 <
         * 5 as false, the loop ends and ERR_TRIES_LIMIT_REACHED is thrown.
         */
        private void promptForUserRootPassword() throws SetupCliException {
            int nbTries = 1;
            final PasswordPrompt confirm =
                    new PasswordPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_CONFIRM_PROMPT_ROOT_DN_PASSWORD.get());
            do {
                userRootPasswordPrompt.prompt();
                confirm.prompt();
                if (confirm.getSelectedValue().equals(userRootPasswordPrompt.getSelectedValue())) {
                    return;
                }
                app.printlnSurroundedByBlankLines(ToolMessages.ERR_INSTALLDS_PASSWORDS_DONT_MATCH.get());
            } while (nbTries++ < 5);
            throw new SetupCliException(
                    UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5), ERROR_USER_DATA);
        }

        /** Appends the general parameters, including the certificate settings, to the table. */
        final void appendGeneralParametersSummary(final TableBuilder builder) {
            // Rows use the prompt objects, so values come from their toString: masked password,
            // enabled or disabled labels, and the chosen key store rows from summarize.
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_INSTANCE_PATH.get(), instancePathPrompt);
            builder.appendRow(INFO_SERVER_DIRECTORY_MANAGER_DN_LABEL.get(), userRootDnPrompt);
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_PWD.get(), userRootPasswordPrompt);
            builder.appendRow(
                    SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PRODUCTION_MODE.get(), productionModePrompt);
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_HOSTNAME.get(), fullyQualifiedHostNamePrompt);
            builder.appendRow(INFO_ADMIN_CONNECTOR_PORT_LABEL.get(), adminPortPrompt);
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_START_SERVER.get(), startServerPrompt);
            if (OperatingSystem.isWindows()) {
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_WINDOWS_SERVICE.get(),
                        enableWindowsServicePrompt);
            }
            securityPrompt.summarize(builder);
        }

        /**
         * Sub-command listeners, LDAP and LDAPS or nothing for the replication server, come before
         * HTTP and HTTPS. Declining the summary repeats the whole listener group.
         */
        private void promptForListeners() throws SetupCliException {
            promptForSubCommandListeners();
            app.println();
            httpPortPrompt.prompt();
            app.println();
            httpsPortPrompt.prompt();
            app.println();

            final TableBuilder builder = newSummaryTableBuilder(SetupMessages.INFO_SETUP_INTERACTIVE_CONN_HANDLER_GROUP.get());
            appendListenersSummary(builder);
            printSummaryTable(builder);
            if (!askForGroupConfirmation()) {
                promptForListeners();
            }
        }

        /**
         * Listing order mirrors the order in which the listener questions were asked.
         */
        private void appendListenersSummary(final TableBuilder builder) {
            appendSubCommandListenersSummary(builder);
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_HTTP.get(), httpPortPrompt);
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_HTTPS.get(), httpsPortPrompt);
        }

        /**
         * Builds the single table shown before the final menu, reusing the same append methods as
         * the group summaries.
         */
        private void summarizeAllParameters() {
            final TableBuilder builder = newSummaryTableBuilder(SetupMessages.INFO_SETUP_INTERACTIVE_ALL_PARAMETERS.get());
            appendGeneralParametersSummary(builder);
            appendListenersSummary(builder);
            appendSubCommandParametersSummary(builder);
            printSummaryTable(builder);
        }

        /** Ask subcommand specific listener questions, i.e. LDAP and LDAPS ports. */
        abstract void promptForSubCommandListeners() throws SetupCliException;

        /**
         * Implementations ask their own group, then print its summary and handle its confirmation
         * themselves.
         */
        abstract void promptForSubCommandParameters() throws SetupCliException;

        abstract void appendSubCommandListenersSummary(TableBuilder builder);

        abstract void appendSubCommandParametersSummary(TableBuilder builder);

        abstract M getModel();

        /**
         * Also read by the proxy's replication mechanism, as the fallback bind password, and by
         * the topology step, as the administrator password for connecting.
         */
        String getUserRootPassword() {
            return userRootPasswordPrompt.getSelectedValue();
        }

        /**
         * Read by the replication discovery mechanism to offer the root DN as the default bind DN.
         */
        private String getUserRootDn() {
            return userRootDnPrompt.getSelectedValue();
        }

        /**
         * Called at the start of each type-specific pass and on start over. It removes the model
         * state and command-line arguments this sub-command adds.
         */
        abstract void resetParameters();

        boolean productionModeSelected() {
            return productionModePrompt.getSelectedValue();
        }

        boolean serverShouldStart() {
            return startServerPrompt.getSelectedValue();
        }
    }

    /** Ask questions that are shared by DS and Proxy Server installations. */
    private abstract class FrontEndServerSetupSubCommand<M extends FrontEndServerSetup<M>> extends SubCommand<M> {
        /**
         * Shared by directory and proxy servers. Disabling LDAP removes both the port and StartTLS
         * arguments, since StartTLS is only asked while LDAP is enabled.
         */
        final ClientConnectionPrompt ldapPortPrompt =
                new ClientConnectionPrompt(new BooleanPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_ENABLE_LDAP.get(), true) {
                    @Override
                    void validateInput(final Boolean enableLdap) throws ArgumentException {
                        if (!enableLdap) {
                            getModel().disableLdapConnectionHandler();
                            commandBuilder.removeArgument(ldapPortArgument());
                            commandBuilder.removeArguments(enableStartTlsArgument());
                        }
                    }
                }, new IntegerPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_LDAP_PORT.get(), DEFAULT_LDAP_PORT) {
                    @Override
                    void validateInput(final Integer ldapPort) throws ArgumentException {
                        getModel().ldapPort(ldapPort);
                        commandBuilder.setArgument(ldapPortArgument(), ldapPort);
                    }
                });

        /**
         * StartTLS defaults to enabled; it is asked only after an enabled LDAP listener outside
         * production mode.
         */
        final BooleanPrompt enableStartTlsPrompt =
                new BooleanPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_ENABLE_START_TLS.get(), true) {
                    @Override
                    void validateInput(final Boolean useStartTls) throws ArgumentException {
                        getModel().enableStartTls(useStartTls);
                        commandBuilder.setBooleanArgument(enableStartTlsArgument(), useStartTls);
                    }
                };

        /**
         * LDAPS defaults to enabled, with the same enable-then-port flow as LDAP.
         */
        final ClientConnectionPrompt ldapsPortPrompt =
                new ClientConnectionPrompt(new BooleanPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_ENABLE_LDAPS.get(), true) {
                    @Override
                    void validateInput(final Boolean enableLdaps) throws ArgumentException {
                        if (!enableLdaps) {
                            getModel().disableLdapSecureConnectionHandler();
                            commandBuilder.removeArgument(ldapSecurePortArgument());
                        }
                    }
                }, new IntegerPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_LDAPS_PORT.get(), DEFAULT_LDAPS_PORT) {
                    @Override
                    void validateInput(final Integer ldapsPort) throws ArgumentException {
                        getModel().ldapSecurePort(ldapsPort);
                        commandBuilder.setArgument(ldapSecurePortArgument(), ldapsPort);
                    }
                });

        private FrontEndServerSetupSubCommand() {
            super();
        }

        /**
         * In production mode StartTLS is set on without asking, using selectValue, so its
         * validator is not run and the summary shows it as enabled. Otherwise it is asked only
         * when LDAP is enabled.
         */
        @Override
        final void promptForSubCommandListeners() throws SetupCliException {
            app.println();
            ldapPortPrompt.prompt();
            if (productionModeSelected()) {
                enableStartTlsPrompt.selectValue(true);
            } else if (ldapPortPrompt.isEnabled()) {
                enableStartTlsPrompt.prompt();
            }
            app.println();
            ldapsPortPrompt.prompt();
        }

        @Override
        void appendSubCommandListenersSummary(final TableBuilder builder) {
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_LDAP.get(), ldapPortPrompt);
            if (ldapPortPrompt.isEnabled()) {
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_START_TLS.get(), enableStartTlsPrompt);
            }
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARY_LDAPS.get(), ldapsPortPrompt);
        }
    }

    /////////////////////////////////////////////////////////////
    // Specific prompts for Directory server installation.     //
    /////////////////////////////////////////////////////////////
    private enum ImportMethodEnum {
        /**
         * Choices for how the new backend is populated; LEAVE_EMPTY is the starting state.
         */
        LEAVE_EMPTY, CREATE_BASE_ENTRY, IMPORT_FROM_LDIF, SAMPLE_DATA
    }

    /**
     * Menu of data import choices. The chosen option resolves into selectedMethod, and LDIF import
     * and sample data ask a follow-up question whose validator sets the method and its argument.
     * selectedMethod starts as an empty database.
     */
    private final class ImportMethodPrompt extends MultiOptionPrompt<ImportMethodEnum> {
        private ImportDataMethod<?> selectedMethod = leaveDataBaseEmpty();

        private final StringPrompt importLdifFile = new StringPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_IMPORT_FILE.get(), null) {
            @Override
            void validateInput(final String ldifFile) throws ArgumentException {
                selectedMethod = importFromLdif(ldifFile);
                commandBuilder.setArgument(importLdifArgument(), ldifFile);
            }
        };

        /**
         * Defaults to 2000 generated sample entries; the number given becomes the sample data
         * argument.
         */
        private final IntegerPrompt sampleDataPrompt = new IntegerPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_SAMPLE_DATA.get(), 2000) {
            @Override
            void validateInput(final Integer nbSampleData) throws ArgumentException {
                selectedMethod = importSampleData(nbSampleData);
                commandBuilder.setArgument(sampleDataArgument(), nbSampleData);
            }
        };

        private ImportMethodPrompt(final LocalizableMessage question, final List<Option<ImportMethodEnum>> values) {
            super(question, values);
        }

        /**
         * Only the base entry choice adds an argument here; LDIF and sample data add theirs
         * through their follow-up prompts. Leaving the database empty adds none.
         */
        @Override
        void validateInput(final ImportMethodEnum importMethod) throws ArgumentException {
            try {
                switch (importMethod) {
                case LEAVE_EMPTY:
                    selectedMethod = DirectoryServerSetup.leaveDataBaseEmpty();
                    break;
                case CREATE_BASE_ENTRY:
                    selectedMethod = DirectoryServerSetup.createBaseEntry();
                    commandBuilder.setArgument(addBaseEntryArgument());
                    break;
                case IMPORT_FROM_LDIF:
                    importLdifFile.prompt();
                    break;
                case SAMPLE_DATA:
                    sampleDataPrompt.prompt();
                    break;
                }
            } catch (SetupCliException unlikely) {
                // Exhausted tries in the follow-up prompt leave as an unchecked exception with
                // only the localized message.
                throw new RuntimeException(unlikely.getLocalizedMessage());
            }
        }

        @Override
        public String toString() {
            return printableImportMethod().toString();
        }

        /**
         * The LDIF and sample choices include the entered file name or entry count in the summary
         * text.
         */
        private LocalizableMessage printableImportMethod() {
            switch (getSelectedValue()) {
            case LEAVE_EMPTY:
                return ToolMessages.INFO_INSTALLDS_POPULATE_OPTION_LEAVE_EMPTY.get();
            case CREATE_BASE_ENTRY:
                return ToolMessages.INFO_INSTALLDS_POPULATE_OPTION_BASE_ONLY.get();
            case IMPORT_FROM_LDIF:
                return SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_IMPORT_LDIF.get(importLdifFile.getSelectedValue());
            case SAMPLE_DATA:
                return SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_IMPORT_SAMPLE_ENTRIES.get(sampleDataPrompt.getSelectedValue());
            }
            throw new IllegalStateException("Unsupported import method: " + getSelectedValue());
        }

        private ImportDataMethod<?> getSelectedMethod() {
            return selectedMethod;
        }
    }

    /**
     * Directory server parameters: an optional local backend with its import method, base DN and
     * backend type.
     */
    private final class DirectoryServerSetupSubCommand extends FrontEndServerSetupSubCommand<DirectoryServerSetup> {
        private final DirectoryServerSetup model = DirectoryServerSetup.newDirectorySetup();

        /**
         * Whether to create a backend at all; answering no skips the rest of the group.
         */
        private final BooleanPrompt addData = new BooleanPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_DATA_STORAGE.get(), true);

        private final StringPrompt baseDnPrompt = new StringPrompt(
                INFO_INSTALLDS_PROMPT_BASEDN.get(), DEFAULT_INTERACTIVE_BASE_DN.toString()) {
            @Override
            void validateInput(final String baseDn) throws ArgumentException {
                // A throwaway base-entry method is built only so that addBaseDns validates the DN;
                // an invalid DN rejects the entry and it is asked again.
                DirectoryServerSetup.createBaseEntry().addBaseDns(baseDn); // Check baseDn is valid.
                commandBuilder.setArgument(baseDnsArgument(), baseDn);
            }
        };

        /**
         * Options come from the backend types known to BackendTypeHelper. Only the command line is
         * updated here; the model gets the type when the backend is assembled.
         */
        private final MultiOptionPrompt<BackendTypeUIAdapter> backendTypePrompt =
                new MultiOptionPrompt<BackendTypeUIAdapter>(INFO_INSTALLDS_PROMPT_BACKEND_TYPE.get(),
                        getBackendTypes()) {
                    @Override
                    void validateInput(final BackendTypeUIAdapter value) throws ArgumentException {
                        commandBuilder.setArgument(backendTypeArgument(), value.getBackend().getName());
                    }
                };

        private final ImportMethodPrompt importPrompt = new ImportMethodPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_DATA_STORAGE_OPTIONS.get(),
                asList(
                        option(SetupMessages.INFO_SETUP_INTERACTIVE_LEAVE_EMPTY_OPTION.get(), ImportMethodEnum.LEAVE_EMPTY),
                        option(SetupMessages.INFO_SETUP_INTERACTIVE_CREATE_BASE_ENTRY_OPTION.get(),
                                ImportMethodEnum.CREATE_BASE_ENTRY),
                        option(INFO_INSTALLDS_POPULATE_OPTION_IMPORT_LDIF.get(), ImportMethodEnum.IMPORT_FROM_LDIF),
                        option(SetupMessages.INFO_SETUP_INTERACTIVE_IMPORT_SAMPLE_DATA_OPTION.get(),
                                ImportMethodEnum.SAMPLE_DATA)));

        private DirectoryServerSetupSubCommand() {
            super();
        }

        /**
         * One option per available backend type, labelled by getBackendTypeName.
         */
        private List<Option<BackendTypeUIAdapter>> getBackendTypes() {
            final List<Option<BackendTypeUIAdapter>> backendTypes = new ArrayList<>();
            for (final BackendTypeUIAdapter backendType : new BackendTypeHelper().getBackendTypeUIAdaptors()) {
                backendTypes.add(option(getBackendTypeName(backendType), backendType));
            }
            return backendTypes;
        }

        /**
         * isAssignableFrom also matches subclasses of the JE and PDB configuration classes. Any
         * other type falls back to its own user-friendly name.
         */
        private LocalizableMessage getBackendTypeName(final BackendTypeUIAdapter backendType) {
            final Class<? extends BackendCfg> backendClass = backendType.getBackend().getServerConfigurationClass();
            if (JeBackendCfg.class.isAssignableFrom(backendClass)) {
                return SetupMessages.INFO_SETUP_INTERACTIVE_JE_BACKEND.get();
            } else if (PdbBackendCfg.class.isAssignableFrom(backendClass)) {
                return SetupMessages.INFO_SETUP_INTERACTIVE_PDB_BACKEND.get();
            }
            return backendType.getBackend().getUserFriendlyName();
        }

        @Override
        DirectoryServerSetup getModel() {
            return model;
        }

        /**
         * Resetting first removes any backend from an earlier pass, so a repeat never adds a
         * second one. The backend is named "userRoot" and is built only after all three answers
         * exist. The chosen import method receives the base DN through addBaseDns before it is
         * attached as the backend's import data.
         */
        @Override
        void promptForSubCommandParameters() throws SetupCliException {
            resetParameters();
            app.println();
            addData.prompt();
            if (addData.getSelectedValue()) {
                importPrompt.prompt();
                app.println();
                baseDnPrompt.prompt();
                app.println();
                backendTypePrompt.prompt();

                try {
                    getModel().addLocalBackend(localBackend("userRoot")
                            .backendType(backendTypePrompt.getSelectedValue().getBackend())
                            .importData(importPrompt.getSelectedMethod().addBaseDns(baseDnPrompt.getSelectedValue())));
                } catch (ArgumentException unlikely) {
                    // The base DN was already checked by its prompt, so an error here is reported
                    // as ERROR_UNEXPECTED.
                    throw new SetupCliException(unlikely,
                            unlikely.getMessageObject(), SetupCli.ReturnCode.ERROR_UNEXPECTED);
                }
            }

            app.println();
            final TableBuilder builder = newSummaryTableBuilder(SetupMessages.INFO_SETUP_INTERACTIVE_DS_DATA_CREATION_GROUP.get());
            appendSubCommandParametersSummary(builder);
            printSummaryTable(builder);
            if (!askForGroupConfirmation()) {
                promptForSubCommandParameters();
            }
        }

        @Override
        void appendSubCommandParametersSummary(final TableBuilder builder) {
            // Without data only a single row says no data is imported; otherwise import strategy,
            // base DN and backend type are listed.
            if (!addData.getSelectedValue()) {
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_DO_NOT_IMPORT_DATA.get());
            } else {
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_IMPORT_STRATEGY.get(), importPrompt);
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_CREATE_BACKEND.get(), baseDnPrompt);
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_BACKEND_TYPE.get(), backendTypePrompt);
            }
        }

        @Override
        void resetParameters() {
            // There can be several local backends in the model, but since we will at most add only one in the CLI,
            // let's remove all of them.
            getModel().clearLocalBackends();
            // Covers every argument this group can add, including the sample data and LDIF
            // arguments that only some import choices produce.
            commandBuilder.removeArguments(backendTypeArgument(),
                    baseDnsArgument(),
                    addBaseEntryArgument(),
                    sampleDataArgument(),
                    importLdifArgument());
        }
    }

    /////////////////////////////////////////////////////////////
    // Specific prompts for Replication and Proxy servers.     //
    /////////////////////////////////////////////////////////////
    private abstract class MultiValuePrompt<T> implements Prompt {
        /**
         * Collects a list of values for one repeatable argument. Every value is added as its own
         * argument value, and the list feeds both the model and the summary.
         */
        private final LocalizableMessage addAnotherValueQuestion;
        private final LocalizableMessage summarizeMessage;
        private final Argument argument;
        private List<T> values = new ArrayList<>();

        private MultiValuePrompt(final LocalizableMessage addAnotherValueQuestion, final LocalizableMessage summarizeMessage,
                final Argument argument) {
            this.addAnotherValueQuestion = checkNotNull(addAnotherValueQuestion);
            this.summarizeMessage = checkNotNull(summarizeMessage);
            this.argument = checkNotNull(argument);
        }

        /**
         * The previous list is copied before reset and supplies per-position defaults. "Add
         * another?" defaults to yes on a first run, or while earlier values remain. Example:
         * previously [a, b], after the first value i is 1 and 1 < 2 gives yes; after the second, 2
         * < 2 gives no.
         */
        @Override
        public void prompt() throws SetupCliException {
            // Copied because resetValues clears the live list that previous answers are read from.
            final List<T> previousValues = new ArrayList<>(values);
            resetValues();

            int i = 0;
            BooleanPrompt addValuePrompt;
            do {
                final T value = readValue(previousValues.size() > i ? previousValues.get(i) : null);
                values.add(value);
                commandBuilder.addArgumentAndValue(argument, value);
                i++;

                app.println();
                addValuePrompt = new BooleanPrompt(addAnotherValueQuestion,
                        previousValues.isEmpty() || i < previousValues.size());
                addValuePrompt.prompt();
            } while (addValuePrompt.getSelectedValue());
        }

        /**
         * Gives readNewValue five attempts. A rejected value prints its message and is asked
         * again, and after the fifth failure ERR_TRIES_LIMIT_REACHED is thrown.
         */
        private T readValue(final T defaultValue) throws SetupCliException {
            int nbTries = 1;
            while (true) {
                try {
                    return readNewValue(defaultValue);
                } catch (ArgumentException e) {
                    app.printlnSurroundedByBlankLines(e.getMessageObject());
                    if (nbTries++ >= 5) {
                        throw new SetupCliException(UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5), ERROR_USER_DATA);
                    }
                }
            }
        }

        abstract T readNewValue(final T defaultValue) throws SetupCliException, ArgumentException;

        /** Clears the values and removes the argument from the equivalent command line. */
        private void resetValues() {
            values.clear();
            argument.clearValues();
            commandBuilder.removeArgument(argument);
        }

        /**
         * One row per collected value, each labelled with the same message.
         */
        void summarize(final TableBuilder builder) {
            for (final T value : values) {
                builder.appendRow(summarizeMessage, value);
            }
        }

        /**
         * Returns the live list, which the next prompt call clears and refills.
         */
        Collection<T> getValues() {
            return values;
        }
    }

    /** Associates a host name and a port. */
    private final class ServerPrompt implements Prompt {
        /**
         * Asks a host and then a port, and combines them into a Server.
         */
        private final StringPrompt hostPrompt;
        private final IntegerPrompt portPrompt;
        private Server server;

        private ServerPrompt(final LocalizableMessage promptHostName, final String defaultHostName,
                final LocalizableMessage promptPort, final Integer defaultPort) {
            this.hostPrompt = new StringPrompt(promptHostName, defaultHostName) {
                @Override
                void validateInput(final String value) throws ArgumentException {
                    if (value.isEmpty()) {
                        // A null message makes the retry loop ask again without printing an error.
                        throw new ArgumentException(null);
                    }
                }
            };
            this.portPrompt = new IntegerPrompt(promptPort, defaultPort) {
                @Override
                void validateInput(final Integer port) throws ArgumentException {
                    // An empty port is rejected with its own message.
                    if (port == null) {
                        throw new ArgumentException(ERR_SETUP_INTERACTIVE_EMPTY_SERVER_PORT.get());
                    }
                    // The result is discarded; the call only checks that this host and port form a
                    // valid server, so a bad pair makes the port be asked again.
                    server(hostPrompt.getSelectedValue(), port);
                }
            };
        }

        /**
         * If building the server still fails, both host and port are asked again, with up to five
         * such rounds before ERR_TRIES_LIMIT_REACHED.
         */
        @Override
        public void prompt() throws SetupCliException {
            int nbTries = 1;
            while (true) {
                hostPrompt.prompt();
                portPrompt.prompt();
                try {
                    server = server(hostPrompt.getSelectedValue(), portPrompt.getSelectedValue());
                    return;
                } catch (ArgumentException e) {
                    app.printlnSurroundedByBlankLines(e.getMessageObject());
                    if (nbTries++ >= 5) {
                        throw new SetupCliException(UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5), ERROR_USER_DATA);
                    }
                }
            }
        }

        private Server getServer() {
            return server;
        }
    }

    /**
     * MultiValuePrompt of servers. Each value is read with a fresh ServerPrompt that pre-fills the
     * previous server at that position.
     */
    private final class ServersPrompt extends MultiValuePrompt<Server> {
        private final LocalizableMessage promptHostName;
        private final LocalizableMessage promptPort;

        private ServersPrompt(final LocalizableMessage promptHostName, final LocalizableMessage promptPort,
                final LocalizableMessage addAnotherServerQuestion,
                final LocalizableMessage summarizeMessage, final StringArgument serverArgument) {
            super(addAnotherServerQuestion, summarizeMessage, serverArgument);
            this.promptHostName = checkNotNull(promptHostName);
            this.promptPort = checkNotNull(promptPort);
        }

        /**
         * With no previous server, both defaults are null, so nothing is pre-filled.
         */
        @Override
        Server readNewValue(final Server defaultServer) throws SetupCliException, ArgumentException {
            final boolean defaultServerDefined = defaultServer != null;
            final ServerPrompt serverPrompt = new ServerPrompt(promptHostName,
                    defaultServerDefined ? defaultServer.getHostName() : null,
                    promptPort,
                    defaultServerDefined ? defaultServer.getPort() : null);
            serverPrompt.prompt();
            return serverPrompt.getServer();
        }
    }

    /** Ask user to select the trust manager to use and relevant additional data (e.g: Trust store path). */
    private final class TrustMethodPrompt extends SecurityPrompt {
        /**
         * Asks how remote server certificates are trusted: the JVM trust store, a PKCS12, JCEKS or
         * JKS file, or blind trust. The JVM trust store, the first option, is the default.
         */
        private TrustStore trustMethod;

        private TrustMethodPrompt(final LocalizableMessage trustMethodPromptMsg) {
            super(trustMethodPromptMsg,
                    asList(option(SetupMessages.INFO_SETUP_INTERACTIVE_USE_JVM_TRUSTSTORE.get(), "JVM Trust Manager"),
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_USE_PKCS12_TRUSTSTORE.get(), "PKCS12"),
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_USE_JCEKS_TRUSTSTORE.get(), "JCEKS"),
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_USE_JKS_TRUSTSTORE.get(), "JKS"),
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_USE_BLIND_TRUST.get(), "BLIND_TRUST")),
                    SetupMessages.INFO_SETUP_INTERACTIVE_TRUSTSTORE_PASSWORD.get(),
                    trustStorePasswordArgument());
        }

        /**
         * Every trust-related argument is removed before a new choice, so at most one trust option
         * remains on the command line.
         */
        @Override
        void resetCommandLineArguments() {
            commandBuilder.removeArguments(
                    useJvmTrustStoreArgument(), trustAllArgument(), usePkcs12TrustStoreArgument(),
                    useJceksTrustStoreArgument(), useJavaTrustStoreArgument(), trustStorePasswordArgument());
        }

        @Override
        void processSelectedOption() throws ArgumentException, SetupCliException {
            // The JVM and blind trust choices only add a flag. File-based choices ask a path and
            // password, and an empty password makes the trust store unprotected.
            switch (getSelectedSecurityOption()) {
            case "JVM Trust Manager":
                trustMethod = useJvmTrustStore();
                commandBuilder.addArgument(useJvmTrustStoreArgument());
                break;
            case "BLIND_TRUST":
                trustMethod = useBlindTrust();
                commandBuilder.addArgument(trustAllArgument());
                break;
            case "PKCS12":
                promptForPathAndPassword(SetupMessages.INFO_SETUP_INTERACTIVE_PKCS12_TRUSTSTORE_PATH.get());
                addExistingTrustStoreToModel(
                        pkcs12TrustStore(keyStorePath, passwordProvider), usePkcs12TrustStoreArgument());
                break;
            case "JCEKS":
                promptForPathAndPassword(SetupMessages.INFO_SETUP_INTERACTIVE_JCEKS_TRUSTSTORE_PATH.get());
                addExistingTrustStoreToModel(
                        jceksTrustStore(keyStorePath, passwordProvider), useJceksTrustStoreArgument());
                break;
            case "JKS":
                promptForPathAndPassword(SetupMessages.INFO_SETUP_INTERACTIVE_JKS_TRUSTSTORE_PATH.get());
                addExistingTrustStoreToModel(
                        jksTrustStore(keyStorePath, passwordProvider), useJavaTrustStoreArgument());
                break;
            default:
                throw new IllegalArgumentException("Invalid security choice: " + getSelectedSecurityOption());
            }
        }

        /**
         * Trust store passwords are not checked, so empty input is accepted.
         */
        @Override
        void validatePassword(final String password) throws ArgumentException { }

        /**
         * Only remembers the trust store and sets its path argument. It is placed into the
         * mechanism model later by promptForTrustStore, and no alias selection happens for trust
         * stores.
         */
        private void addExistingTrustStoreToModel(final TrustStore trustMethod, final StringArgument trustMethodArgument)
                throws ArgumentException {
            this.trustMethod = trustMethod;
            commandBuilder.setArgument(trustMethodArgument, keyStorePath);
        }

        /**
         * The trust method row is started here; file-based stores add file and password rows
         * through the helper below.
         */
        @Override
        void summarize(final TableBuilder builder) {
            builder.startRow();
            builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUST_METHOD.get());
            switch ((String) getSelectedValue()) {
            case "JVM Trust Manager":
                builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_USE_JVM_TRUSTSTORE.get());
                break;
            case "BLIND_TRUST":
                builder.appendCell(
                        SetupMessages.INFO_SETUP_INTERACTIVE_USE_BLIND_TRUST.get());
                break;
            case "PKCS12":
                summarizeFileBasedTrustStore(builder,
                        SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS12_TRUSTSTORE.get());
                break;
            case "JCEKS":
                summarizeFileBasedTrustStore(builder,
                        SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_JCEKS_TRUSTSTORE.get());
                break;
            case "JKS":
                summarizeFileBasedTrustStore(builder,
                        SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_JKS_TRUSTSTORE.get());
                break;
            default:
                throw new IllegalArgumentException("Invalid trust method: " + getSelectedValue());
            }
        }

        private void summarizeFileBasedTrustStore(final TableBuilder builder, final LocalizableMessage message) {
            builder.appendCell(message);
            builder.appendRow(
                    SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUSTSTORE_FILE.get(), keyStorePath);
            builder.appendRow(
                    SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUSTSTORE_PWD.get(), keyStorePwdPrompt);
        }

        private TrustStore getTrustMethod() {
            return trustMethod;
        }
    }

    /** Asks questions necessary for the specified discovery mechanism. */
    private abstract class DiscoveryMechanismPrompt<T extends ServiceDiscoveryMechanism<T>> implements Prompt {
        /**
         * Questions shared by both proxy discovery mechanisms, asked in a fixed order: servers,
         * connection security, trust method, then extra data. promptForServers creates a new
         * mechanism model, so getModel must only be used after it.
         */
        private final MultiOptionPrompt<ConnectionSecurity> connectionSecurityPrompt;
        private final TrustMethodPrompt trustMethodPrompt;

        DiscoveryMechanismPrompt(final LocalizableMessage trustMethodPromptMsg) {
            connectionSecurityPrompt = new MultiOptionPrompt<>(
                    SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY.get(),
                    asList(option(SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_SSL.get(), ConnectionSecurity.SSL),
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_STARTTLS.get(),
                                    ConnectionSecurity.STARTTLS),
                            option(SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_NONE.get(),
                                    ConnectionSecurity.NONE)));
            trustMethodPrompt = new TrustMethodPrompt(trustMethodPromptMsg);
        }

        @Override
        public void prompt() throws SetupCliException {
            promptForServers();
            promptForConnectionSecurity();
            promptForTrustStore();
            promptForAdditionalData();
        }

        /**
         * Both TLS flags are removed before one is added back, so a repeated pass leaves at most
         * one. NONE adds no flag.
         */
        private void promptForConnectionSecurity() throws SetupCliException {
            commandBuilder.removeArguments(proxyUsingSslArgument(), proxyUsingStartTlsArgument());
            app.println();
            connectionSecurityPrompt.prompt();
            final ConnectionSecurity connectionSecurity = getConnectionSecurity();
            getModel().connectionSecurity(connectionSecurity);
            switch (connectionSecurity) {
            case SSL:
                commandBuilder.addArgument(proxyUsingSslArgument());
                break;
            case STARTTLS:
                commandBuilder.addArgument(proxyUsingStartTlsArgument());
                break;
            case NONE:
                break;
            default:
                throw new IllegalArgumentException("Invalid connection security value: " + connectionSecurity);
            }
        }

        /**
         * Trust arguments are removed first, so switching to a mechanism or security level that
         * needs no trust store leaves none behind.
         */
        private void promptForTrustStore() throws SetupCliException {
            trustMethodPrompt.resetCommandLineArguments();
            app.println();
            if (isTrustStoreRequired()) {
                trustMethodPrompt.prompt();
                getModel().trustStore(trustMethodPrompt.getTrustMethod());
            }
        }

        /** By default, nothing else is necessary. */
        void promptForAdditionalData() throws SetupCliException { }

        /**
         * The static mechanism needs a trust store unless security is NONE; the replication
         * mechanism always needs one.
         */
        abstract boolean isTrustStoreRequired();

        abstract void promptForServers() throws SetupCliException;

        abstract T getModel();

        /**
         * Order matches the questions: servers, then security, then mechanism-specific data.
         */
        void summarize(final TableBuilder builder) {
            summarizeServers(builder);
            summarizeSecurity(builder);
            summarizeAdditionalData(builder);
        }

        abstract void summarizeServers(TableBuilder builder);

        /**
         * The trust method rows appear only when a trust store was asked for.
         */
        private void summarizeSecurity(final TableBuilder builder) {
            builder.startRow();
            builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_CONNECTION_SECURITY.get());
            builder.appendCell(getConnectionSecuritySummary());
            if (isTrustStoreRequired()) {
                trustMethodPrompt.summarize(builder);
            }
        }

        /**
         * Maps the chosen connection security to its label for the summary row.
         */
        private LocalizableMessage getConnectionSecuritySummary() {
            final ConnectionSecurity connectionSecurity = getConnectionSecurity();
            switch (connectionSecurity) {
            case SSL:
                return SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_SSL.get();
            case STARTTLS:
                return SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_STARTTLS.get();
            case NONE:
                return SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_NONE.get();
            default:
                throw new IllegalArgumentException("Invalid connection security value: " + connectionSecurity);
            }
        }

        /** By default, nothing else is needed. */
        void summarizeAdditionalData(final TableBuilder builder) { }

        /**
         * Derived from the menu option each time; it is valid only after the connection security
         * prompt has run.
         */
        ConnectionSecurity getConnectionSecurity() {
            return connectionSecurityPrompt.getSelectedValue();
        }
    }

    /** Answers used to build a static mechanism that can be set to the proxy model. */
    private final class StaticDiscoveryMechanismPrompt extends DiscoveryMechanismPrompt<StaticMechanism> {
        /**
         * Static list of primary servers and optional secondary servers. A new mechanism model is
         * created on each pass, while the server prompts keep earlier answers as defaults.
         */
        private StaticMechanism mechanismModel;

        final ServersPrompt primaryServersPrompt = new ServersPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_PRIMARY_SERVER_HOST.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_PRIMARY_SERVER_PORT.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_ADD_PRIMARY_SERVER.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PRIMARY_SERVER.get(),
                staticPrimaryServersArgument());

        final ServersPrompt secondaryServersPrompt = new ServersPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_SECONDARY_SERVER_HOST.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_SECONDARY_SERVER_PORT.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_ADD_SECONDARY_SERVER.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_SECONDARY_SERVER.get(),
                staticSecondaryServersArgument());

        /**
         * Secondary servers are offered by default.
         */
        final BooleanPrompt addSecondaryServers =
                new BooleanPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_ADD_SECONDARY_SERVERS.get(), true);

        private StaticDiscoveryMechanismPrompt() {
            super(SetupMessages.INFO_SETUP_INTERACTIVE_TRUST_METHOD_DIRECTORY_SERVERS.get());
        }

        @Override
        boolean isTrustStoreRequired() {
            return !ConnectionSecurity.NONE.equals(getConnectionSecurity());
        }

        @Override
        public void promptForServers() throws SetupCliException {
            mechanismModel = ProxyServerSetup.staticServiceDiscoveryMechanism();
            app.printlnSurroundedByBlankLines(SetupMessages.INFO_SETUP_INTERACTIVE_STATIC_DISCOVERY_MECHANISM_HELP.get());
            primaryServersPrompt.prompt();
            app.println();

            addSecondaryServers.prompt();
            if (addSecondaryServers.getSelectedValue()) {
                secondaryServersPrompt.prompt();
            }

            // When secondaries are declined, an empty list goes to the model. Values from an
            // earlier pass stay in the secondary prompt but are neither used nor summarized.
            final Collection<Server> secondaryServers = addSecondaryServers.getSelectedValue()
                    ? secondaryServersPrompt.getValues() : new ArrayList<Server>();
            // CHECKSTYLE:OFF
            mechanismModel
                    .primaryServers(primaryServersPrompt.getValues())
                    .secondaryServers(secondaryServers);
            // CHECKSTYLE:ON
        }

        @Override
        void summarizeServers(final TableBuilder builder) {
            // Declined secondaries are reported by one row rather than by omission.
            primaryServersPrompt.summarize(builder);

            if (addSecondaryServers.getSelectedValue()) {
                secondaryServersPrompt.summarize(builder);
            } else {
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_NO_SECONDARY_SERVERS.get());
            }
        }

        @Override
        StaticMechanism getModel() {
            return mechanismModel;
        }
    }

    /** Answers used to build a replication mechanism that can be set to the proxy model. */
    private final class ReplicationDiscoveryMechanismPrompt extends DiscoveryMechanismPrompt<ReplicationMechanism> {
        /**
         * Discovers servers through replication servers and needs bind credentials and an optional
         * preferred group id. useRootUserDn stays true only while every bind DN entered equals the
         * root DN. Once a different DN is entered, later passes offer that DN as the default
         * instead.
         */
        private final SubCommand<?> subCommand;
        private final PasswordPrompt bindPasswordPrompt =
                new PasswordPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_BIND_PWD.get());

        private boolean useRootUserDn = true;
        private StringPrompt bindDnPrompt;

        private ReplicationMechanism mechanismModel;

        private final ServersPrompt replicationServersPrompt = new ServersPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_SERVER_HOST.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_SERVER_ADMINISTRATION_PORT.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_ADD_REPLICATION_SERVER.get(),
                SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATION_SERVER.get(),
                replicationServersArgument());

        /**
         * Empty input means no failover and adds no argument. A number sets the preferred group
         * and its argument; a group id left over from an earlier pass is cleared by the proxy's
         * discovery reset.
         */
        private final IntegerPrompt preferredGroupIdPrompt = new IntegerPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_GROUP_ID.get()) {
            @Override
            void validateInput(final Integer value) throws ArgumentException {
                if (value == null) {
                    mechanismModel.noFailOver();
                } else {
                    mechanismModel.primaryGroupId(value);
                    commandBuilder.setArgument(replicationPreferredGroupIdArgument(), value);
                }
            }
        };

        private ReplicationDiscoveryMechanismPrompt(final SubCommand<?> subCommand) {
            super(SetupMessages.INFO_SETUP_INTERACTIVE_TRUST_METHOD_ALL_REMOTE_SERVERS.get());
            this.subCommand = checkNotNull(subCommand);
        }

        /**
         * The trust method is asked even when connection security is NONE.
         */
        @Override
        boolean isTrustStoreRequired() {
            return true;
        }

        /**
         * A new mechanism model is created on each pass, and the servers are set as one list after
         * collection.
         */
        @Override
        public void promptForServers() throws SetupCliException {
            mechanismModel = ProxyServerSetup.replicationServiceDiscoveryMechanism();
            replicationServersPrompt.prompt();

            mechanismModel
                    .replicationServers(replicationServersPrompt.getValues());
        }

        /**
         * Bind DN, then password, then preferred group id, each written into the mechanism model
         * created by promptForServers.
         */
        @Override
        final void promptForAdditionalData() throws SetupCliException {
            app.println();
            promptForReplicationBindDn();
            promptForReplicationBindPassword();
            app.printlnSurroundedByBlankLines(SetupMessages.INFO_SETUP_INTERACTIVE_INTRODUCTION_REPLICATION_GROUP_ID.get());
            preferredGroupIdPrompt.prompt();
        }

        /**
         * A new prompt is built on each pass so its default can switch between the current root DN
         * and the last chosen bind DN. Example: root "cn=admin" and entered "cn=repl" set
         * useRootUserDn to false, so the next default is "cn=repl".
         */
        private void promptForReplicationBindDn() throws SetupCliException {
            bindDnPrompt = new StringPrompt(
                    SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_BIND_DN.get(),
                    useRootUserDn ? subCommand.getUserRootDn() : bindDnPrompt.getSelectedValue()) {
                @Override
                void validateInput(final String bindDn) throws ArgumentException {
                    mechanismModel.bindDn(bindDn);
                    commandBuilder.setArgument(replicationBindDnArgument(), bindDn);
                }
            };
            bindDnPrompt.prompt();
            useRootUserDn &= bindDnPrompt.getSelectedValue().equals(subCommand.getUserRootDn());
        }

        /**
         * Empty input falls back to the root user's password. The masked argument is set in either
         * case, so the command line always carries a bind password argument.
         */
        private void promptForReplicationBindPassword() throws SetupCliException {
            bindPasswordPrompt.prompt();
            final String password = bindPasswordPrompt.getSelectedValue();
            try {
                mechanismModel.bindPassword(clearTextPassword(password.isEmpty() ? subCommand.getUserRootPassword() : password));
            } catch (ArgumentException unlikely) {
                throw new SetupCliException(unlikely, unlikely.getMessageObject(),
                        SetupCli.ReturnCode.ERROR_UNEXPECTED);
            }
            commandBuilder.setArgument(replicationBindPasswordArgument(), "******");
        }

        @Override
        void summarizeServers(TableBuilder builder) {
            replicationServersPrompt.summarize(builder);
        }

        @Override
        void summarizeAdditionalData(final TableBuilder builder) {
            // The password row is always masked, whether a password was typed or the root password
            // was used.
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATION_BIND_DN.get(), bindDnPrompt);
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATION_BIND_PWD.get(), "******");

            final Integer preferredGroupId = preferredGroupIdPrompt.getSelectedValue();
            if (preferredGroupId == null) {
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_NO_FAILOVER.get());
            } else {
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATION_GROUP_ID.get(),
                        preferredGroupIdPrompt);
            }
        }

        @Override
        ReplicationMechanism getModel() {
            return mechanismModel;
        }
    }

    /**
     * Routing choices for the proxy backend: every request, or only listed base DNs.
     */
    private enum RouteStrategy {
        ROUTE_ALL, ROUTE_BASE_DNS
    }

    /**
     * Proxy server parameters: a discovery mechanism, proxy credentials, routing and load
     * balancing, all recorded into a backend named "proxyRoot".
     */
    private final class ProxyServerSetupSubCommand extends FrontEndServerSetupSubCommand<ProxyServerSetup> {
        private final ProxyServerSetup model = newProxyServerSetup().proxyBackendName("proxyRoot");

        /**
         * The mechanism prompts themselves are the option values, so choosing an option directly
         * yields the prompt to run next. The replication prompt gets this sub-command to read the
         * root DN and password.
         */
        private final DiscoveryMechanismPrompt replicationMechanism = new ReplicationDiscoveryMechanismPrompt(this);
        private final DiscoveryMechanismPrompt staticMechanism = new StaticDiscoveryMechanismPrompt();

        private final MultiOptionPrompt<DiscoveryMechanismPrompt> discoveryMechanismsSelectionPrompt =
                new MultiOptionPrompt<>(SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_DISCOVERY_MECHANISM.get(),
                        asList(option(SetupMessages.INFO_SETUP_INTERACTIVE_REPLICATION_MECHANISM.get(), replicationMechanism),
                                option(SetupMessages.INFO_SETUP_INTERACTIVE_STATIC_MECHANISM.get(), staticMechanism)));

        private DiscoveryMechanismPrompt selectedMechanism;

        /**
         * Defaults to "cn=proxy"; the DN is written straight into the proxy model and command
         * line.
         */
        private final StringPrompt proxyUserBindDnPrompt = new StringPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_PROXY_USER_BIND_DN.get(),
                "cn=proxy") {
            @Override
            void validateInput(String proxyBindDn) throws ArgumentException {
                model.proxyBindDn(proxyBindDn);
                commandBuilder.setArgument(proxyUserBindDnArgument(), proxyBindDn);
            }
        };

        private final PasswordPrompt proxyUserBindPasswordPrompt = new PasswordPrompt(
                SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_PROXY_USER_BIND_PWD.get()) {
            @Override
            void validateInput(String password) throws ArgumentException {
                // An empty proxy password is rejected and asked again, up to the five-try limit.
                if (password.isEmpty()) {
                    throw new ArgumentException(
                            SetupMessages.ERROR_SETUP_INTERACTIVE_EMPTY_PROXY_PASSWORD.get());
                }
                model.proxyBindPassword(clearTextPassword(password));
                commandBuilder.setArgument(proxyUserBindPasswordArgument(), "******");
            }
        };

        private final MultiOptionPrompt<RouteStrategy> routingStrategyPrompt =
                new MultiOptionPrompt<>(
                        SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_ROUTING_STRATEGY.get(),
                        asList(
                                option(SetupMessages.INFO_SETUP_INTERACTIVE_ROUTE_ALL.get(), RouteStrategy.ROUTE_ALL),
                                option(SetupMessages.INFO_SETUP_INTERACTIVE_ROUTE_BASE_DNS.get(),
                                        RouteStrategy.ROUTE_BASE_DNS)));

        /**
         * Repeatable base DN list. Each entry is read by a DnPrompt, and empty input arrives as
         * null and is handed to SetupUtils.validateDn with the empty-base-DN message.
         */
        private final MultiValuePrompt<Dn> baseDnsToRoutePrompt =
                new MultiValuePrompt<Dn>(SetupMessages.INFO_SETUP_INTERACTIVE_ADD_BASE_DN_TO_ROUTE.get(),
                        SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_BASE_DN_TO_ROUTE.get(),
                        routeBaseDnsArgument()) {
                    @Override
                    Dn readNewValue(final Dn defaultValue) throws SetupCliException, ArgumentException {
                        final DnPrompt baseDnToRoutePrompt =
                                new DnPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_BASE_DN_TO_ROUTE.get(),
                                        defaultValue) {
                                    @Override
                                    void validateInput(final Dn value) throws ArgumentException {
                                        SetupUtils.validateDn(value, ERR_SETUP_BASE_DN_TO_ROUTE_EMPTY);
                                    }
                                };
                        baseDnToRoutePrompt.prompt();
                        return baseDnToRoutePrompt.getSelectedValue();
                    }
                };

        private ProxyServerSetupSubCommand() {
            super();
        }

        /**
         * Offers affinity or least-requests, recording the choice in the model and command line at
         * validation.
         */
        private final MultiOptionPrompt<ProxyBackendCfgDefn.LoadBalancingAlgorithm> loadBalancingAlgorithmPrompt =
                new MultiOptionPrompt<ProxyBackendCfgDefn.LoadBalancingAlgorithm>(
                        SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_LOAD_BALANCING_ALGORITHM.get(),
                        asList(
                                option(SetupMessages.INFO_SETUP_INTERACTIVE_AFFINITY_ALGORITHM.get(),
                                        ProxyBackendCfgDefn.LoadBalancingAlgorithm.AFFINITY),
                                option(SetupMessages.INFO_SETUP_INTERACTIVE_LEAST_REQUESTS_ALGORITHM.get(),
                                        ProxyBackendCfgDefn.LoadBalancingAlgorithm.LEAST_REQUESTS))) {
                    @Override
                    void validateInput(final ProxyBackendCfgDefn.LoadBalancingAlgorithm algorithm) throws ArgumentException {
                        model.loadBalancingAlgorithm(algorithm);
                        commandBuilder.setArgument(loadBalancingAlgorithmArgument(), algorithm);
                    }
                };

        @Override
        ProxyServerSetup getModel() {
            return model;
        }

        /**
         * Clears both groups' arguments; the proxy model itself is overwritten by the next
         * answers.
         */
        @Override
        void resetParameters() {
            resetDiscoveryMechanismParameters();
            resetProxyBackendParameters();
        }

        /**
         * Covers every argument either discovery mechanism can add, since the mechanism may change
         * between passes.
         */
        private void resetDiscoveryMechanismParameters() {
            commandBuilder.removeArguments(
                    staticPrimaryServersArgument(), staticSecondaryServersArgument(), replicationServersArgument(),
                    replicationBindDnArgument(), replicationBindPasswordArgument(), replicationPreferredGroupIdArgument());
        }

        private void resetProxyBackendParameters() {
            commandBuilder.removeArguments(
                    proxyUserBindDnArgument(), proxyUserBindPasswordArgument(), routeBaseDnsArgument(),
                    loadBalancingAlgorithmArgument());
        }

        @Override
        void promptForSubCommandParameters() throws SetupCliException {
            promptForDiscoveryMechanism();
            promptForProxyBackend();
        }

        /**
         * Reset, choose a mechanism, run its questions, then set its model on the proxy. The group
         * summary and confirmation follow, and declining repeats this method with earlier answers
         * as defaults.
         */
        private void promptForDiscoveryMechanism() throws SetupCliException {
            resetDiscoveryMechanismParameters();
            app.println();
            discoveryMechanismsSelectionPrompt.prompt();

            app.println();
            selectedMechanism = discoveryMechanismsSelectionPrompt.getSelectedValue();
            selectedMechanism.prompt();
            try {
                model.serviceDiscoveryMechanism(selectedMechanism.getModel());
            } catch (ArgumentException unlikely) {
                // The mechanism was just built from validated answers, so a rejection here is
                // reported as ERROR_UNEXPECTED.
                throw new SetupCliException(unlikely, unlikely.getMessageObject(), SetupCli.ReturnCode.ERROR_UNEXPECTED);
            }

            app.println();
            final TableBuilder builder = newSummaryTableBuilder(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_DISCOVERY_MECHANISM.get());
            selectedMechanism.summarize(builder);
            printSummaryTable(builder);
            if (!askForGroupConfirmation()) {
                promptForDiscoveryMechanism();
            }
        }

        /**
         * Credentials, routing, then load balancing, followed by the proxy backend summary and
         * confirmation. Declining repeats the group.
         */
        private void promptForProxyBackend() throws SetupCliException {
            resetProxyBackendParameters();
            app.printlnSurroundedByBlankLines(SetupMessages.INFO_SETUP_INTERACTIVE_INTRODUCTION_PROXY_CREDENTIALS.get());
            proxyUserBindDnPrompt.prompt();
            proxyUserBindPasswordPrompt.prompt();

            app.println();
            promptForRoutingStrategy();
            app.println();
            loadBalancingAlgorithmPrompt.prompt();

            app.println();
            final TableBuilder builder = newSummaryTableBuilder(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PROXY_BACKEND.get());
            summarizeProxyBackend(builder);
            printSummaryTable(builder);
            if (!askForGroupConfirmation()) {
                promptForProxyBackend();
            }
        }

        /**
         * Routing everything needs no more input. Routing base DNs asks for the list and passes it
         * to the model as an array.
         */
        private void promptForRoutingStrategy() throws SetupCliException {
            routingStrategyPrompt.prompt();
            final RouteStrategy routingStrategy = routingStrategyPrompt.getSelectedValue();
            switch (routingStrategy) {
            case ROUTE_ALL:
                model.routingStrategy(routeAll());
                break;
            case ROUTE_BASE_DNS:
                app.println();
                baseDnsToRoutePrompt.prompt();
                try {
                    model.routingStrategy(routeBaseDns(baseDnsToRoutePrompt.getValues().toArray(new Dn[0])));
                } catch (ArgumentException unlikely) {
                    throw new SetupCliException(unlikely, unlikely.getMessageObject(),
                            SetupCli.ReturnCode.ERROR_UNEXPECTED);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid routing strategy value: " + routingStrategy);
            }
        }

        /**
         * selectedMechanism is set by promptForDiscoveryMechanism, which always runs before this
         * full summary.
         */
        @Override
        void appendSubCommandParametersSummary(final TableBuilder builder) {
            selectedMechanism.summarize(builder);
            summarizeProxyBackend(builder);
        }

        private void summarizeProxyBackend(final TableBuilder builder) {
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PROXY_USER_BIND_DN.get(), proxyUserBindDnPrompt);
            builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PROXY_USER_BIND_PWD.get(), proxyUserBindPasswordPrompt);
            summarizeRoutingStrategy(builder);
            summarizeLoadBalancingAlgorithm(builder);
        }

        /**
         * Maps the chosen algorithm to its summary label.
         */
        private void summarizeLoadBalancingAlgorithm(final TableBuilder builder) {
            builder.startRow();
            builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_LOAD_BALANCING_ALGORITHM.get());
            final ProxyBackendCfgDefn.LoadBalancingAlgorithm algorithm = loadBalancingAlgorithmPrompt.getSelectedValue();
            switch (algorithm) {
            case AFFINITY:
                builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_AFFINITY_ALGORITHM.get());
                break;
            case LEAST_REQUESTS:
                builder.appendCell(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_LEAST_REQUESTS_ALGORITHM.get());
                break;
            default:
                throw new IllegalArgumentException("Invalid load balancing algorithm value: " + algorithm);
            }
        }

        /**
         * The base DN choice lists one row per routed DN, while routing everything shows a single
         * row.
         */
        private void summarizeRoutingStrategy(final TableBuilder builder) {
            final RouteStrategy routingStrategy = routingStrategyPrompt.getSelectedValue();
            switch (routingStrategy) {
            case ROUTE_ALL:
                builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_ROUTE_ALL.get());
                break;
            case ROUTE_BASE_DNS:
                baseDnsToRoutePrompt.summarize(builder);
                break;
            default:
                throw new IllegalArgumentException("Invalid routing strategy value: " + routingStrategy);
            }
        }
    }

    /////////////////////////////////////////////////////////////
    // Replication server setup.                               //
    /////////////////////////////////////////////////////////////
    enum TopologyType {
        /**
         * Whether the replication server starts a new topology or joins an existing one.
         */
        FIRST_SERVER, JOIN_EXISTING;
    }

    /**
     * Topology menu whose join choice runs a dialogue against a live replication server.
     * selectedDomainsDns is a sorted set of the domains to replicate. domainsExcludedAfterPrompt
     * remembers "no" answers across passes so they become the next defaults, and adminPwd is the
     * password used to connect.
     */
    private final class TopologyPrompt extends MultiOptionPrompt<TopologyType> {
        private final ServerPrompt rsPrompt = new ServerPrompt(
                INFO_SETUP_INTERACTIVE_TOPOLOGY_RS_HOST.get(), null,
                INFO_SETUP_INTERACTIVE_TOPOLOGY_RS_ADMIN_PORT.get(), null);

        /**
         * The question text is left empty here and is filled with the domain list just before each
         * ask.
         */
        private final MultiOptionPrompt<Boolean> replicateAllAvailableDomainsPrompt =
                new MultiOptionPrompt<>(LocalizableMessage.EMPTY,
                        asList(option(INFO_SETUP_INTERACTIVE_REPLICATE_ALL_DOMAIN.get(), true),
                                option(INFO_SETUP_INTERACTIVE_SPECIFY_DOMAIN_NAMES.get(), false)));

        private final Set<Dn> selectedDomainsDns = new TreeSet<>();
        private final Set<Dn> domainsExcludedAfterPrompt = new HashSet<>();
        private Topology selectedTopology;
        private String adminPwd;

        private TopologyPrompt(LocalizableMessage question, List<Option<TopologyType>> options) {
            super(question, options);
        }

        /**
         * Clears the chosen domains but keeps remembered exclusions, and stores the root password
         * used for the connection checks.
         */
        private void reset(final String adminPassword) {
            selectedDomainsDns.clear();
            adminPwd = adminPassword;
        }

        /**
         * The whole join dialogue runs as validation, so a failed connection check rejects the
         * answer and the topology menu is asked again. Choosing the first server needs nothing
         * more.
         */
        @Override
        void validateInput(final TopologyType topologyChoice) throws ArgumentException {
            switch (topologyChoice) {
            case FIRST_SERVER:
                selectedTopology = asFirstServerInTopology();
                break;
            case JOIN_EXISTING:
                final ExistingTopology existingTopology = existingTopology();
                app.printlnSurroundedByBlankLines(INFO_SETUP_INTERACTIVE_INTRODUCTION_TOPOLOGY_RS.get());

                promptForTopologyRs(existingTopology);
                app.println();
                promptForTopologyDomains(existingTopology);
                selectedTopology = existingTopology;
                break;
            }
        }

        /**
         * Exhausted tries in the host and port prompts leave as an unchecked exception. The server
         * is checked before anything is recorded. On success the model joins it with blind trust,
         * and the command line gets the server and the trust-all flag.
         */
        private void promptForTopologyRs(final ExistingTopology topology) throws ArgumentException {
            try {
                rsPrompt.prompt();
            } catch (SetupCliException e) {
                throw new RuntimeException(e);
            }
            final HostPort rs = rsPrompt.getServer().getHostPort();
            validateConnectionToRs(rs);
            topology.replicationServer(rs.getHost(), rs.getPort()).trustStore(useBlindTrust());
            commandBuilder.addArgumentAndValue(replicationServerArgument(), rs);
            commandBuilder.addArgument(trustAllArgument());
        }

        /**
         * The setup failure's message is reused, so the menu shows why the connection failed
         * before asking again.
         */
        private void validateConnectionToRs(final HostPort rs) throws ArgumentException {
            try {
                SetupUtils.validateReplicationServer(rs, options(), adminPwd);
            } catch (SetupException e) {
                throw new ArgumentException(e.getMessageObject(), e);
            }
        }

        /**
         * Connection options for the check: certificates are accepted or refused interactively
         * through a PromptingTrustManager on the console, and connecting times out after 30
         * seconds.
         */
        private Options options() {
            try {
                final SSLContext sslContext = new SslContextBuilder()
                        .trustManager(new PromptingTrustManager(app))
                        .build();
                return Options.defaultOptions()
                        .set(LdapConnectionFactory.SSL_OPTIONS, newSslOptions(sslContext))
                        .set(LdapConnectionFactory.CONNECT_TIMEOUT, duration(30, SECONDS));
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * With no replicable domain found, nothing is asked and no domain is added to the model.
         * Otherwise the menu, whose question lists the domains, chooses between all of them and a
         * per-domain choice.
         */
        private void promptForTopologyDomains(final ExistingTopology existingTopology) {
            selectedDomainsDns.addAll(collectAvailableDomains(rsPrompt.getServer().getHostPort()));
            if (selectedDomainsDns.isEmpty()) {
                return;
            }
            try {
                replicateAllAvailableDomainsPrompt.setPromptMessage(INFO_SETUP_INTERACTIVE_AVAILABLE_DOMAINS.get(selectedDomainsAsPrintableString()));
                replicateAllAvailableDomainsPrompt.prompt();
                final Boolean replicateAllDomains = replicateAllAvailableDomainsPrompt.getSelectedValue();
                if (replicateAllDomains) {
                    addSelectedDomainsToModel(existingTopology);
                } else {
                    promptForDomainsToReplicate(existingTopology);
                }
            } catch (SetupCliException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Reads the suffixes visible from the given server with the stored admin password and
         * drops the admin data and schema DNs. Their order comes from the TreeSet they are added
         * to, since the collected set gives no order guarantee.
         */
        private Set<Dn> collectAvailableDomains(final HostPort rs) {
            try {
                return createTopologyCache(rs, adminPwd).getSuffixes()
                        .stream()
                        .map(SuffixDescriptor::getDN)
                        .filter(dn -> !ADMIN_DATA_DN.equals(dn) && !ReplicationCliMain.SCHEMA_DN.equals(dn))
                        .sorted()
                        .collect(Collectors.toSet());
            } catch (LdapException unlikely) {
                throw new RuntimeException(unlikely);
            }
        }

        /**
         * An explicit iterator lets each prompt's validator remove a declined domain while
         * iterating. A domain defaults to yes unless it was declined before. If every domain is
         * declined, the admin data DN is used instead, which the summary reports as no domain
         * replicated. Example: {dc=a, dc=b} with dc=b declined leaves {dc=a} and one base DN
         * argument.
         */
        private void promptForDomainsToReplicate(final ExistingTopology existingTopology) throws SetupCliException {
            for (final Iterator<Dn> it = selectedDomainsDns.iterator(); it.hasNext();) {
                final Dn domain = it.next();
                final BooleanPrompt replicateDomain = new BooleanPrompt(INFO_SETUP_INTERACTIVE_PROMPT_DOMAIN_BASE_DN.get(domainAsPrintableString(domain)),
                        !domainsExcludedAfterPrompt.contains(domain)) {
                    @Override
                    void validateInput(final Boolean replicateDomain) throws ArgumentException {
                        if (replicateDomain) {
                            commandBuilder.addArgumentAndValue(baseDnsArgument(), domain);
                        } else {
                            domainsExcludedAfterPrompt.add(domain);
                            it.remove();
                        }
                    }
                };
                replicateDomain.prompt();
            }
            if (selectedDomainsDns.isEmpty()) {
                // No domain selected: fall back to the admin data domain.
                commandBuilder.addArgumentAndValue(baseDnsArgument(), ADMIN_DATA_DN);
                selectedDomainsDns.add(ADMIN_DATA_DN);
            }
            addSelectedDomainsToModel(existingTopology);
        }

        /** We finally have all the selected domains and we can now add them to the model. */
        private void addSelectedDomainsToModel(final ExistingTopology topology) {
            // Called with the final domain set, either all available domains or those left after
            // the per-domain questions.
            try {
                topology.replicateDomainBaseDns(selectedDomainsDns);
            } catch (ArgumentException unlikely) {
                throw new RuntimeException(unlikely);
            }
        }

        /**
         * The first server shows one row; joining shows the chosen server and the replicated
         * domains.
         */
        private void summarize(final TableBuilder builder) {
            switch (getSelectedValue()) {
            case FIRST_SERVER:
                builder.appendRow(INFO_SETUP_INTERACTIVE_FIRST_SERVER.get());
                break;
            case JOIN_EXISTING:
                final Server rs = rsPrompt.getServer();
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_TOPOLOGY_RS.get(), rs);
                summarizeDomainsToReplicate(builder);
                break;
            }
        }

        private void summarizeDomainsToReplicate(final TableBuilder builder) {
            // The admin data DN stands for the case where the user kept no domain, so it is shown
            // as "no domain replicated".
            if (selectedDomainsDns.isEmpty() || selectedDomainsDns.contains(ADMIN_DATA_DN)) {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_NO_DOMAIN_REPLICATED.get());
            } else {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATED_DOMAINS.get(), selectedDomainsAsPrintableString());
            }
        }

        private String selectedDomainsAsPrintableString() {
            return joinAsString(", ", selectedDomainsDns.stream().map(this::domainAsPrintableString).collect(toList()));
        }

        /**
         * Domains are quoted so DNs containing commas stay readable in the comma-separated list.
         */
        private String domainAsPrintableString(Dn dn) {
            return "\"" + dn + "\"";
        }

        private Topology getSelectedTopology() {
            return selectedTopology;
        }
    }

    /**
     * Replication server parameters: port, secure connections and topology. It adds no listeners
     * beyond the shared HTTP ones.
     */
    private final class ReplicationServerSetupSubCommand extends SubCommand<ReplicationServerSetup> {
        private final ReplicationServerSetup model = newReplicationServerSetup();

        /**
         * Records the replication port in the model and on the command line.
         */
        private final IntegerPrompt replicationPortPrompt = new IntegerPrompt(
                INFO_SETUP_INTERACTIVE_REPLICATION_PORT.get(), DEFAULT_REPLICATION_PORT) {
            @Override
            void validateInput(final Integer replicationPort) throws ArgumentException {
                model.replicationPort(replicationPort);
                commandBuilder.setArgument(replicationPortArgument(), replicationPort);
            }
        };

        /**
         * Secure replication defaults to on and is forced on without asking in production mode.
         */
        private final BooleanPrompt secureReplicationPrompt =
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_SECURE_REPLICATION.get(), true) {
                    @Override
                    void validateInput(final Boolean secureReplication) throws ArgumentException {
                        model.secureConnections(secureReplication);
                        commandBuilder.setBooleanArgument(secureReplicationArgument(), secureReplication);
                    }
                };

        /**
         * The join option is visible only while the server is set to start, and this is checked on
         * every menu read. When it is hidden, only the first-server option remains, and it is
         * selected without showing the menu.
         */
        private final Option<TopologyType> joinExistingTopo =
                option(INFO_SETUP_INTERACTIVE_JOIN_EXISTING.get(), TopologyType.JOIN_EXISTING)
                        .visible(this::serverShouldStart);

        private ReplicationServerSetupSubCommand() {
            super();
        }

        /**
         * Field initializers run in textual order, so joinExistingTopo is already set when this
         * list is built even though the constructor appears between them.
         */
        private final TopologyPrompt topologyPrompt = new TopologyPrompt(INFO_SETUP_INTERACTIVE_TOPOLOGY.get(),
                asList(option(INFO_SETUP_INTERACTIVE_FIRST_SERVER.get(), TopologyType.FIRST_SERVER), joinExistingTopo));

        @Override
        ReplicationServerSetup getModel() {
            return model;
        }

        /**
         * Removes every argument this group can add and puts the model back on a first-server
         * topology, so an abandoned join leaves nothing behind.
         */
        @Override
        void resetParameters() {
            commandBuilder.removeArguments(replicationPortArgument(), secureReplicationArgument(),
                    replicationServerArgument(), trustAllArgument(), baseDnsArgument());
            replicationServerJoin(asFirstServerInTopology());
        }

        @Override
        void promptForSubCommandParameters() throws SetupCliException {
            // Resetting first means a repeated pass starts from a first-server topology with no
            // leftover replication arguments.
            resetParameters();
            app.println();
            replicationPortPrompt.prompt();
            if (productionModeSelected()) {
                secureReplicationPrompt.selectValue(true);
            } else {
                secureReplicationPrompt.prompt();
            }

            app.println();
            promptForTopology();

            app.println();
            final TableBuilder builder = newSummaryTableBuilder(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_RS_SUBCOMMAND.get());
            appendSubCommandParametersSummary(builder);
            printSummaryTable(builder);
            if (!askForGroupConfirmation()) {
                promptForSubCommandParameters();
            }
        }

        /**
         * The root password is passed in before asking because joining connects with it. Without a
         * server start only the first-server choice can be made, and a warning explains why.
         */
        private void promptForTopology() throws SetupCliException {
            topologyPrompt.reset(getUserRootPassword());
            if (!serverShouldStart()) {
                app.printlnSurroundedByBlankLines(SetupMessages.WARN_SETUP_INTERACTIVE_CANNOT_JOIN_TOPOLOGY_IF_NO_START.get());
            }
            topologyPrompt.prompt();
            replicationServerJoin(topologyPrompt.getSelectedTopology());
        }

        /**
         * The model rejecting the topology is not expected here, so it is rethrown unchecked.
         */
        private void replicationServerJoin(final Topology topology) {
            try {
                model.join(topology);
            } catch (ArgumentException unlikely) {
                throw new RuntimeException(unlikely);
            }
        }

        @Override
        void appendSubCommandParametersSummary(final TableBuilder builder) {
            builder.appendRow(INFO_SETUP_INTERACTIVE_REPLICATION_PORT.get(), replicationPortPrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_SECURE_REPLICATION.get(), secureReplicationPrompt);
            topologyPrompt.summarize(builder);
        }

        /**
         * Replication servers add no listener questions beyond the shared HTTP and HTTPS ones.
         */
        @Override
        void promptForSubCommandListeners() throws SetupCliException {
            // nothing specific
        }

        @Override
        void appendSubCommandListenersSummary(final TableBuilder builder) {
            // nothing specific
        }
    }

    /**
     * Each type carries the sub-command name that follows the tool path on the equivalent command
     * line.
     */
    private enum InstanceType {
        DIRECTORY_SERVER("directory-server"),
        PROXY_SERVER("proxy-server"),
        REPLICATION_SERVER("replication-server");

        private final String subCommandName;

        InstanceType(final String subCommandName) {
            this.subCommandName = subCommandName;
        }

        private String getSubCommandName() {
            return subCommandName;
        }
    }
}
