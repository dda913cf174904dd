/*
 * Runs an interactive text session that sets up a directory, proxy or replication server. Every
 * answer feeds two places at once: the selected subcommand's setup model, and a shared command
 * builder that is printed as the equivalent non-interactive command. Prompt objects keep their
 * last answer and offer it as the default when asked again, so a rejected group summary or a
 * start-over replays earlier choices. Control runs from run through the license check, instance
 * type, general data, listeners and type-specific parameters, then a final run, start-over or quit
 * menu; only on run is the model handed to the owning SetupCli.
 */
package org.braledex.opendj.setup.cli;

import static com.braledex.opendj.cli.ClientException.newClientToolException;
import static com.braledex.opendj.cli.Utils.MAX_LINE_WIDTH;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.i18n.LocalizableMessage.EMPTY;
import static org.braledex.i18n.LocalizableMessage.raw;
import static org.braledex.opendj.security.KeyManagers.useJvmDefaultKeyManager;
import static org.braledex.opendj.setup.cli.SetupCli.dnToDomainString;
import static org.braledex.opendj.setup.cli.SetupCliArguments.*;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.createBaseEntry;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.importFromLdif;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.importSampleData;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.leaveDataBaseEmpty;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.localBackend;
import static org.braledex.opendj.setup.model.DirectoryServerSetup.newDirectorySetup;
import static org.braledex.opendj.setup.model.Profile.buildInParameters;
import static org.braledex.opendj.setup.model.ProxyServerSetup.replicationServiceDiscoveryMechanism;
import static org.braledex.opendj.setup.model.ProxyServerSetup.routeAll;
import static org.braledex.opendj.setup.model.ProxyServerSetup.routeBaseDns;
import static org.braledex.opendj.setup.model.ProxyServerSetup.staticServiceDiscoveryMechanism;
import static org.braledex.opendj.setup.model.Security.clearTextPassword;
import static org.braledex.opendj.setup.model.Security.useBlindTrust;
import static org.braledex.opendj.setup.model.Security.useJvmTrustStore;
import static org.braledex.opendj.setup.model.SetupConstants.ADMIN_DATA_DN;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_ADMIN_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_HOST_NAME;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_HTTPS_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_HTTP_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_INTERACTIVE_BASE_DN;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_LDAPS_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_LDAP_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_REPLICATION_PORT;
import static org.braledex.opendj.setup.model.SetupConstants.DEFAULT_ROOT_DN;
import static org.braledex.opendj.setup.model.SetupUtils.validateDn;
import static org.braledex.opendj.setup.model.SetupUtils.validatePasswordLength;
import static org.braledex.util.time.Duration.duration;
import static org.evdevex.messages.AdminToolMessages.INFO_DISABLED_LABEL;
import static org.evdevex.messages.SetupMessages.*;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_JCEKS;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_JKS;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_PKCS11;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_PKCS12;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CERT_OPTION_SELF_SIGNED;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_CONFIRM_INSTALL_PROMPT;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_POPULATE_OPTION_BASE_ONLY;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_POPULATE_OPTION_LEAVE_EMPTY;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_BASEDN;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_CERTNICKNAME;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_ENABLE_SERVICE;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_JCEKS_PATH;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_JKS_PATH;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_KEYSTORE_PASSWORD;
import static org.evdevex.messages.ToolMessages.INFO_INSTALLDS_PROMPT_PKCS12_PATH;
import static org.evdevex.messages.ToolMessages.INFO_LICENSE_ACCEPT;
import static org.evdevex.server.tools.dsreplication.ReplicationCliMain.SCHEMA_DN;
import static org.evdevex.server.tools.dsreplication.ReplicationCliMain.getTopologySuffixes;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.CommandBuilder;
import com.braledex.opendj.cli.CommonArguments;
import com.braledex.opendj.cli.InteractiveTool;
import com.braledex.opendj.cli.Menu;
import com.braledex.opendj.cli.Menu.Option;
import com.braledex.opendj.cli.PromptingTrustManager;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.TableBuilder;
import com.braledex.opendj.cli.TextTablePrinter;
import com.braledex.opendj.util.OperatingSystem;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.ConnectionSecurity;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn.LoadBalancingAlgorithm;
import org.braledex.opendj.setup.model.DirectoryServerSetup;
import org.braledex.opendj.setup.model.DirectoryServerSetup.ImportDataMethod;
import org.braledex.opendj.setup.model.FrontEndServerSetup;
import org.braledex.opendj.setup.model.Installation;
import org.braledex.opendj.setup.model.LicenseFile;
import org.braledex.opendj.setup.model.Profile;
import org.braledex.opendj.setup.model.Profile.Parameter;
import org.braledex.opendj.setup.model.Profile.ParameterValuesProvider;
import org.braledex.opendj.setup.model.ProxyServerSetup;
import org.braledex.opendj.setup.model.ProxyServerSetup.ReplicationMechanism;
import org.braledex.opendj.setup.model.ProxyServerSetup.Server;
import org.braledex.opendj.setup.model.ProxyServerSetup.ServiceDiscoveryMechanism;
import org.braledex.opendj.setup.model.ProxyServerSetup.StaticMechanism;
import org.braledex.opendj.setup.model.ReplicationServerSetup;
import org.braledex.opendj.setup.model.ReplicationServerSetup.Topology;
import org.braledex.opendj.setup.model.Security;
import org.braledex.opendj.setup.model.Security.ExistingKeyStore;
import org.braledex.opendj.setup.model.Security.TrustStore;
import org.braledex.opendj.setup.model.Setup;
import org.braledex.opendj.setup.model.SetupException;
import org.braledex.opendj.setup.model.SetupUtils;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.evdevex.messages.AdminToolMessages;
import org.evdevex.messages.SetupMessages;
import org.evdevex.messages.ToolMessages;
import org.evdevex.messages.UtilityMessages;
import org.evdevex.server.replication.common.IntegerReplicationContext;
import org.evdevex.server.replication.common.ReplicationContext;
import org.evdevex.server.tools.dsreplication.SuffixDescriptor;
import org.evdevex.server.types.HostPort;
import org.evdevex.server.util.BuildVersion;

/** Interactive installer CLI. */
public final class SetupInteractive extends InteractiveTool {

    /**
     * Menu value for the generated-certificate choice. It is a compile-time constant because the
     * keystore prompt uses it as a switch label next to the literal store type names.
     */
    private static final String SELF_SIGNED_CERT = "self-signed";

    /**
     * Keeps the message and the cause, but replaces the return code with ERROR_USER_DATA. Every
     * failure that leaves the interactive session is reported under that single code, whatever
     * code it started with.
     */
    private static ClientException toClientException(final ClientException e) {
        return new ClientException(ReturnCode.ERROR_USER_DATA, e.getMessageObject(), e);
    }

    /**
     * Returns the enabled/disabled printable representation of a boolean.
     *
     * @param b
     *            A boolean.
     * @return The enabled/disabled printable representation of a boolean.
     */
    private static String booleanToPrintableString(final boolean b) {
        // BooleanPrompt.toString uses this, so summary tables show the localized enabled or
        // disabled label rather than true or false.
        return b ? AdminToolMessages.INFO_ENABLED_LABEL.get().toString() : AdminToolMessages.INFO_DISABLED_LABEL.get().toString();
    }

    /**
     * The default answer is yes, so pressing Enter accepts the group summary just printed. Each
     * caller treats a no as a request to re-run the whole group recursively, with the previous
     * answers as defaults.
     */
    private boolean askForGroupConfirmation() throws ClientException {
        return askForConfirmation(SetupMessages.INFO_SETUP_CONFIRM_GROUP_DATA.get(), true);
    }

    /**
     * A blank line is printed only on refusal, to separate it from the re-prompt that callers
     * start next. Errors raised by confirmAction are rethrown as user-data errors.
     */
    private boolean askForConfirmation(final LocalizableMessage message, boolean defaultAnswer) throws ClientException {
        try {
            if (confirmAction(message, defaultAnswer)) {
                return true;
            }
            println();
            return false;
        } catch (final ClientException e) {
            throw toClientException(e);
        }
    }

    private TableBuilder newSummaryTableBuilder(final LocalizableMessage header) {
        // Each summary table starts with the group title as its heading, and the rows appended
        // afterwards sit under it.
        final TableBuilder builder = new TableBuilder();
        builder.appendHeading(header);
        return builder;
    }

    private void printSummaryTable(final TableBuilder builder) {
        // Tables go to the tool's own output stream, with a blank line after them, so the
        // confirmation question that follows stands apart.
        builder.print(new TextTablePrinter(getOutputStream()));
        println();
    }

    /**
     * Base class for a prompt that holds one answer. selectedValue starts as the constructor
     * default and is offered as the default on every later read, which is how answers survive a
     * re-run. Subclasses read raw input in readInput. validateInput overrides often do more than
     * check: they push the accepted value into the model and the command builder, so they run
     * exactly once per accepted answer.
     */
    private abstract class SingleValuePrompt<T> implements Prompt {
        LocalizableMessage message;
        T selectedValue;

        private SingleValuePrompt(final LocalizableMessage message, final T defaultValue) {
            // The message must not be null. The default may be null; password prompts pass null so
            // that no earlier password is ever suggested.
            this.message = Reject.checkNotNull(message);
            this.selectedValue = defaultValue;
        }

        /** Prompt for a single value with a limitation on the number of tries. */
        @Override
        public final void prompt() throws ClientException {
            // Allows five attempts in total. The check nbTries++ >= 5 runs only after a failure:
            // the first failure compares 1 with 5 and continues, and the fifth compares 5 with 5
            // and throws ERR_TRIES_LIMIT_REACHED.
            int nbTries = 1;
            while (true) {
                try {
                    final T candidate = readInput();
                    // Validation runs before the candidate is stored. A rejected answer therefore
                    // leaves the previous value as the default for the retry, but side effects
                    // that validateInput performed before throwing are not undone.
                    validateInput(candidate);
                    selectedValue = candidate;
                    return;
                } catch (ClientException | ArgumentException e) {
                    // Both caught types are read through LocalizableException to get their
                    // message. An exception with a null message makes the prompt retry silently;
                    // that attempt still counts toward the limit.
                    final LocalizableMessage errorMsg = ((LocalizableException) e).getMessageObject();
                    if (errorMsg != null) {
                        printlnSurroundedByBlankLines(errorMsg);
                    }
                    if (nbTries++ >= 5) {
                        throw new ClientException(ReturnCode.ERROR_USER_DATA,
                                UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5));
                    }
                }
            }
        }

        T getSelectedValue() {
            return selectedValue;
        }

        @Override
        public String toString() {
            // Summary rows often pass the prompt object itself rather than its value, so this
            // string is what the table displays. Subclasses override it to mask passwords or
            // translate booleans.
            return getSelectedValue().toString();
        }

        /**
         * Returns the raw answer, or throws ClientException for unparsable input so that the retry
         * loop prints the error and counts the attempt.
         */
        abstract T readInput() throws ClientException;

        /** Default implementation does not validate input as nothing is expected. */
        void validateInput(final T value) throws ArgumentException {
            // Override this method if validation is required.
        }
    }

    private class StringPrompt extends SingleValuePrompt<String> {
        StringPrompt(final LocalizableMessage message, final String defaultValue) {
            super(message, defaultValue);
        }

        @Override
        final String readInput() throws ClientException {
            // The previous answer, or the constructor default on the first read, is passed as the
            // default that readInput offers.
            return SetupInteractive.this.readInput(message, getSelectedValue());
        }
    }

    private class DnPrompt extends SingleValuePrompt<Dn> {

        DnPrompt(final LocalizableMessage message, final Dn defaultValue) {
            super(message, defaultValue);
        }

        @Override
        final Dn readInput() throws ClientException {
            // Empty text is allowed through here, so it reaches Dn.valueOf. Any parse failure
            // becomes ERR_INTERACTIVE_INVALID_DN naming the text that was typed, and is retried
            // like any other bad input.
            final String userInput = readInputAllowEmpty(message, getSelectedValue());
            try {
                return Dn.valueOf(userInput);
            } catch (LocalizedIllegalArgumentException e) {
                throw new ClientException(ReturnCode.ERROR_USER_DATA, SetupMessages.ERR_INTERACTIVE_INVALID_DN.get(userInput));
            }
        }
    }

    /**
     * Passes a null default to its parent, so a password is never offered back as a default.
     */
    private class PasswordPrompt extends SingleValuePrompt<String> {

        PasswordPrompt(final LocalizableMessage message) {
            super(message, null);
        }

        @Override
        final String readInput() throws ClientException {
            // readPassword returns characters, which are turned into a String here so the value
            // can be compared and stored like any other answer.
            return String.valueOf(readPassword(message));
        }

        @Override
        public String toString() {
            // A summary never prints the password. It shows either a fixed mask or the no-password
            // label when the entered text was empty.
            return getSelectedValue().isEmpty()
                    ? INFO_SETUP_INTERACTIVE_NO_PASSWORD_PROVIDED.get().toString() : "******";
        }
    }

    private class BooleanPrompt extends SingleValuePrompt<Boolean> {

        BooleanPrompt(final LocalizableMessage message, final boolean defaultValue) {
            super(message, defaultValue);
        }

        @Override
        final Boolean readInput() throws ClientException {
            // The current answer becomes the yes/no default, so a re-run offers what the user
            // chose last time.
            return confirmAction(message, getSelectedValue());
        }

        @Override
        public String toString() {
            return booleanToPrintableString(getSelectedValue());
        }

        /**
         * Sets the answer to true without reading input. validateInput is not called, so only the
         * stored value changes. Production mode uses this to fix StartTLS and secure replication
         * on without asking.
         */
        private void enforceSelected() {
            selectedValue = true;
        }
    }

    private class IntegerPrompt extends SingleValuePrompt<Integer> {
        IntegerPrompt(final LocalizableMessage message, final Integer defaultValue) {
            super(message, defaultValue);
        }

        @Override
        final Integer readInput() throws ClientException {
            // Empty input returns null, not a number. Overrides of validateInput must therefore
            // cope with a null Integer; the server port prompt rejects it explicitly.
            final String userInput = readInputAllowEmpty(message, getSelectedValue());
            if (userInput.isEmpty()) {
                return null;
            }
            try {
                // For example, "1389" parses to 1389. "13a9" throws NumberFormatException, which
                // becomes ERR_INTERACTIVE_INVALID_INT and costs one of the five attempts.
                return Integer.parseInt(userInput);
            } catch (NumberFormatException e) {
                throw new ClientException(ReturnCode.ERROR_USER_DATA, SetupMessages.ERR_INTERACTIVE_INVALID_INT.get(userInput));
            }
        }
    }

    /** Helper class to prompt for connection enabled and a connection port. */
    private final class ClientConnectionPrompt implements Prompt {
        private final BooleanPrompt enabledPrompt;
        private final IntegerPrompt portNumberPrompt;

        private ClientConnectionPrompt(final BooleanPrompt enabledPrompt, final IntegerPrompt portNumberPrompt) {
            this.enabledPrompt = enabledPrompt;
            this.portNumberPrompt = portNumberPrompt;
        }

        /** Prompts whether the connection is enabled, and if it is, prompts for its port. */
        @Override
        public void prompt() throws ClientException {
            // The port is asked only when the connection is on. The toggle's validateInput handles
            // the off case, removing the handler from the model and the port argument from the
            // command line.
            enabledPrompt.prompt();
            if (enabledPrompt.getSelectedValue()) {
                portNumberPrompt.prompt();
            }
        }

        @Override
        public String toString() {
            // Example: when the connection is enabled with port 8443, the summary shows
            // INFO_SETUP_INTERACTIVE_ENABLE_PORT filled with 8443; otherwise it shows the disabled
            // label.
            return (enabledPrompt.getSelectedValue()
                    ? INFO_SETUP_INTERACTIVE_ENABLE_PORT.get(portNumberPrompt.getSelectedValue())
                    : AdminToolMessages.INFO_DISABLED_LABEL.get()).toString();
        }

        private boolean isEnabled() {
            return enabledPrompt.getSelectedValue();
        }
    }

    /** Asks the user to select a single option in a list of options. */
    private class MultiOptionPrompt<T> extends SingleValuePrompt<T> {
        private final List<Option<T>> options = new ArrayList<>();
        private Option<T> selectedOption;
        private Option<T> fixedDefaultOption;

        MultiOptionPrompt(final LocalizableMessage question, final List<Option<T>> options) {
            super(question, null);
            // Rejects a null or empty option list at construction, so the prompt always has at
            // least one option to fall back to.
            Reject.ifTrue(Reject.checkNotNull(options).isEmpty());
            this.options.addAll(options);
        }

        /**
         * A fixed default wins over the user's previous choice. The final run/start-over/quit menu
         * pins "run" this way, so that choosing start over once does not make it the default next
         * time.
         */
        MultiOptionPrompt<T> withFixedDefault(final Option<T> defaultOption) {
            Reject.ifFalse(options.contains(defaultOption), "The fixed default option must be one of the options");
            this.fixedDefaultOption = defaultOption;
            return this;
        }

        @Override
        T readInput() throws ClientException {
            // A fresh Menu is built on every read, because the visible options and the default can
            // change between reads.
            final Menu<T> menu = new Menu<T>(SetupInteractive.this).prompt(message);
            final List<Option<T>> visibleOptions = visibleOptions();
            // When only one option is visible, it is chosen without showing a menu. validateInput
            // still runs on it, so any side effects still happen. For example, the topology prompt
            // hides "join existing" when the server will not start, which leaves only "first
            // server".
            if (visibleOptions.size() == 1) {
                return selectOption(visibleOptions.get(0));
            }
            visibleOptions.forEach(menu::addOption);
            // Menu.run is what waits for the user's choice; the selected option is then turned
            // into a value through its callback.
            menu.defaultOption(getDefaultOptionForMenu());
            menu.run();
            return selectOption(menu.getSelectedOption());
        }

        private T selectOption(final Option<T> option) {
            // The choice is stored before its value is computed, so a later getSelectedValue call
            // returns the same value.
            selectedOption = option;
            return getSelectedValue();
        }

        private Option<T> getDefaultOptionForMenu() {
            // The default is chosen in order: the fixed default if it is visible, then the
            // previous selection if it is visible, then the first visible option. A previous
            // choice that is now hidden is therefore replaced by the first visible option.
            if (isVisible(fixedDefaultOption)) {
                return fixedDefaultOption;
            } else if (isVisible(selectedOption)) {
                return selectedOption;
            }
            return visibleOptions().get(0);
        }

        private boolean isVisible(final Option<T> option) {
            return option != null && option.isVisible();
        }

        @Override
        T getSelectedValue() {
            // The value is recomputed through the option callback on every call, so it always
            // reflects selectedOption rather than whatever the base loop stored.
            return getOptionValue(selectedOption);
        }

        T getOptionValue(final Option<T> option) {
            try {
                // Invoking the callback with this tool produces the option's result, and getValue
                // returns the object the option was built with, such as an enum constant or a
                // string.
                return option.getCallback().invoke(SetupInteractive.this).getValue();
            } catch (ClientException unexpected) {
                throw new RuntimeException(unexpected); // Should never happen
            }
        }

        private List<Option<T>> visibleOptions() {
            // Visibility is evaluated again on each call, so conditions such as whether the server
            // will start are taken into account at the moment of prompting.
            return options.stream().filter(Option::isVisible).collect(Collectors.toList());
        }

        private void setPromptMessage(final LocalizableMessage msg) {
            // Lets the question change between runs. The topology prompt uses it to embed the list
            // of domains it has just discovered.
            message = Reject.checkNotNull(msg, "Menu prompt cannot be null");
        }
    }

    /**
     * A menu of security choices whose string value drives processSelectedOption. The store path
     * and password are shared by all file-based choices, so changing the choice can carry over or
     * clear them. The first option is the default and needs no file.
     */
    private abstract class SecurityPrompt extends MultiOptionPrompt<String> {
        private final String defaultSecurityOption;
        private final Argument keyStorePwdArg;
        private String selectedSecurityOption;
        String keyStorePath = "";
        final PasswordPrompt keyStorePwdPrompt;
        Security.PasswordProvider passwordProvider;

        private SecurityPrompt(final LocalizableMessage question, final List<Option<String>> options,
                final LocalizableMessage keyStorePasswordPromptMsg, final Argument keyStorePasswordArgument) {
            super(question, options);
            // The first option is the default: the self-signed value for the keystore menu and the
            // JVM trust manager value for the trust menu.
            defaultSecurityOption = getOptionValue(options.get(0));
            selectedSecurityOption = defaultSecurityOption;
            keyStorePwdArg = keyStorePasswordArgument;
            // Password checking is delegated to validatePassword, so whether an empty password is
            // allowed depends on the option selected when the password is typed.
            keyStorePwdPrompt = new PasswordPrompt(keyStorePasswordPromptMsg) {
                @Override
                void validateInput(final String password) throws ArgumentException {
                    validatePassword(password);
                }
            };
        }

        @Override
        final void validateInput(final String securityOption) throws ArgumentException {
            try {
                // The stored path is cleared only when switching from one non-default option to a
                // different non-default option. For example, going from PKCS12 at /a.p12 to JKS
                // clears it, so JKS offers no default path. Choosing PKCS12 again keeps /a.p12.
                // Moving from the default option to JKS keeps whatever path was stored before.
                if (!securityOption.equals(defaultSecurityOption)) {
                    if (!selectedSecurityOption.equals(defaultSecurityOption)
                            && !selectedSecurityOption.equals(securityOption)) {
                        keyStorePath = "";
                    }
                }
                selectedSecurityOption = securityOption;
                // Arguments from the previous choice are removed before the new choice adds its
                // own. Because all of this runs inside validateInput, an ArgumentException raised
                // while processing the choice, such as when no alias is chosen, sends the user
                // back to the menu.
                resetCommandLineArguments();
                processSelectedOption();
            } catch (final ClientException e) {
                // Should not happen
                throw new RuntimeException(e.getLocalizedMessage());
            }
        }

        final void promptForPathAndPassword(final LocalizableMessage pathPromptMsg)
                throws ClientException, ArgumentException {
            // With no stored path, no default is offered, so the user has to type one.
            final String defaultValue = keyStorePath.isEmpty() ? null : keyStorePath;
            final StringPrompt keyStorePathPrompt = new StringPrompt(pathPromptMsg, defaultValue) {
                @Override
                void validateInput(final String value) throws ArgumentException {
                    // Under Java precedence, this rejects a null value, and rejects an empty value
                    // only while no path is stored.
                    if (value == null || value.isEmpty() && keyStorePath.isEmpty()) {
                        throw new ArgumentException(ERR_SETUP_INTERACTIVE_KEYSTORE_FILE_EMPTY.get());
                    }
                }
            };
            keyStorePathPrompt.prompt();
            // The path is kept on the prompt so it can be the default next time and the value of
            // the store argument.
            keyStorePath = keyStorePathPrompt.getSelectedValue();
            promptForPassword();
        }

        final void promptForPassword() throws ClientException, ArgumentException {
            keyStorePwdPrompt.prompt();
            final String password = keyStorePwdPrompt.getSelectedValue();
            // A non-empty password becomes a clear-text provider and a masked command-line
            // argument. An empty one selects an unprotected store and removes the argument. The
            // real password never reaches the printed command.
            if (!password.isEmpty()) {
                passwordProvider = Security.clearTextPassword(password);
                commandBuilder.setArgument(keyStorePwdArg, "******");
            } else {
                passwordProvider = Security.unprotected();
                commandBuilder.removeArgument(keyStorePwdArg);
            }
        }

        String getSelectedSecurityOption() {
            return selectedSecurityOption;
        }

        /**
         * Must remove every argument this prompt can add, so that switching choices leaves no
         * stale options in the equivalent command.
         */
        abstract void resetCommandLineArguments();

        /** Map the prompted values into the setup model and command line representation. */
        abstract void processSelectedOption() throws ArgumentException, ClientException;

        /** Reject a password if it is not suitable for the selected security option. */
        abstract void validatePassword(final String value) throws ArgumentException;

        /** Summarize the selected security option values. */
        abstract void summarize(final TableBuilder builder);
    }

    /**
     * Lets the user pick the server key pair: self-signed, a PKCS#11 token, or a PKCS12, JCEKS or
     * JKS file. keyStoreAliasesUsed remembers each alias's yes/no answer across runs, while
     * aliasToUse collects only the aliases accepted in the current pass.
     */
    private final class KeyStorePrompt extends SecurityPrompt {
        private final Map<String, Boolean> keyStoreAliasesUsed = new HashMap<>();
        private final List<String> aliasToUse = new ArrayList<>();

        private KeyStorePrompt() {
            super(INFO_SETUP_INTERACTIVE_SUMMARY_KEYPAIR.get(),
                    Arrays.asList(Menu.option(INFO_INSTALLDS_CERT_OPTION_SELF_SIGNED.get(), SELF_SIGNED_CERT),
                            Menu.option(INFO_INSTALLDS_CERT_OPTION_PKCS12.get(), "PKCS12"),
                            Menu.option(INFO_INSTALLDS_CERT_OPTION_JCEKS.get(), "JCEKS"),
                            Menu.option(INFO_INSTALLDS_CERT_OPTION_JKS.get(), "JKS"),
                            Menu.option(INFO_INSTALLDS_CERT_OPTION_PKCS11.get(), "PKCS11")),
                    INFO_INSTALLDS_PROMPT_KEYSTORE_PASSWORD.get(), CommonArguments.keyStorePasswordArgument());
        }

        @Override
        void resetCommandLineArguments() {
            // The alias list is emptied together with the certificate nickname argument, which
            // keeps the summary and the command line in step with the new pass.
            aliasToUse.clear();
            commandBuilder.removeArguments(
                    SetupCliArguments.useJavaKeyStoreArgument(), SetupCliArguments.useJceKeyStoreArgument(),
                    SetupCliArguments.usePkcs11KeyStoreArgument(), SetupCliArguments.usePkcs12KeyStoreArgument(),
                    CommonArguments.keyStorePasswordArgument(), SetupCliArguments.certNickNameArgument());
        }

        @Override
        void processSelectedOption() throws ArgumentException, ClientException {
            switch (getSelectedSecurityOption()) {
            case SELF_SIGNED_CERT:
                // The self-signed choice needs no path, password or alias prompts.
                getModel().secureWith(Security.selfSignedCertificate());
                break;
            case "PKCS11":
                // A PKCS#11 token has no file, so only the password is asked. Its aliases are then
                // validated and chosen like those of a file store.
                promptForPassword();
                final Security.Pkcs11KeyStore pkcs11KeyStore = Security.pkcs11KeyStore(passwordProvider);
                promptForAliasesIfNeeded(pkcs11KeyStore);
                getModel().secureWith(pkcs11KeyStore);
                // There is no keystore path argument
                commandBuilder.setArgument(SetupCliArguments.usePkcs11KeyStoreArgument());
                break;
            case "PKCS12":
                promptForPathAndPassword(INFO_INSTALLDS_PROMPT_PKCS12_PATH.get());
                addExistingKeyStoreToModel(Security.pkcs12KeyStore(keyStorePath, passwordProvider),
                        SetupCliArguments.usePkcs12KeyStoreArgument());
                break;
            case "JCEKS":
                promptForPathAndPassword(INFO_INSTALLDS_PROMPT_JCEKS_PATH.get());
                addExistingKeyStoreToModel(Security.jceksKeyStore(keyStorePath, passwordProvider),
                        SetupCliArguments.useJceKeyStoreArgument());
                break;
            case "JKS":
                promptForPathAndPassword(INFO_INSTALLDS_PROMPT_JKS_PATH.get());
                addExistingKeyStoreToModel(Security.jksKeyStore(keyStorePath, passwordProvider),
                        SetupCliArguments.useJavaKeyStoreArgument());
                break;
            default:
                // Not reachable for values coming from this menu. It guards against a new menu
                // entry being added without a matching case.
                throw new IllegalArgumentException("Invalid keystore type: " + getSelectedSecurityOption());
            }
        }

        @Override
        void validatePassword(final String password) throws ArgumentException {
            // File-based keystores must have a password. Self-signed and PKCS11 accept an empty
            // one; for PKCS11 that leads to an unprotected provider.
            switch (getSelectedSecurityOption()) {
            case SELF_SIGNED_CERT:
            case "PKCS11":
                return;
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

        private void addExistingKeyStoreToModel(final ExistingKeyStore keyStore, final Argument argument)
                throws ArgumentException, ClientException {
            // Aliases are resolved first, which also opens and checks the store. Only then is the
            // store put into the model and the path recorded as the argument for its store type.
            promptForAliasesIfNeeded(keyStore);
            getModel().secureWith(keyStore);
            commandBuilder.setArgument(argument, keyStorePath);
        }

        /** Prompts for the aliases to use if the keystore contains multiple aliases. */
        private void promptForAliasesIfNeeded(final ExistingKeyStore keyStore) throws ArgumentException, ClientException {
            // Any ArgumentException raised while listing aliases propagates up to the security
            // menu's validateInput, which re-prompts for the security choice.
            final List<String> aliases = keyStore.validateAndListKeyStoreAliases();
            // A store with no aliases adds nothing and raises no error. A store with exactly one
            // alias uses it without asking.
            if (aliases.isEmpty()) {
                return;
            }
            if (aliases.size() == 1) {
                addAlias(keyStore, aliases.get(0));
                return;
            }

            printlnSurroundedByBlankLines(INFO_SETUP_INTERACTIVE_MULTI_ALIASES_KEYSTORE.get(Strings.joinAsString(", ", aliases)));
            for (final String alias : aliases) {
                // An alias seen for the first time defaults to yes; after that, its default is the
                // user's last answer. For example, with aliases a and b, refusing b now makes b
                // default to no on the next run.
                if (!keyStoreAliasesUsed.containsKey(alias)) {
                    keyStoreAliasesUsed.put(alias, true);
                }
                final LocalizableMessage promptMsg = INFO_INSTALLDS_PROMPT_CERTNICKNAME.get(alias);
                final BooleanPrompt useAliasPrompt = new BooleanPrompt(promptMsg, keyStoreAliasesUsed.get(alias)) {
                    @Override
                    void validateInput(final Boolean useAlias) {
                        if (useAlias) {
                            addAlias(keyStore, alias);
                        }
                        keyStoreAliasesUsed.put(alias, useAlias);
                    }
                };
                useAliasPrompt.prompt();
            }
            // When a store holds several aliases, at least one must be chosen. Otherwise the error
            // sends the user back to the security menu.
            if (aliasToUse.isEmpty()) {
                throw new ArgumentException(ERR_SETUP_INTERACTIVE_NO_ALIAS_SELECTED.get());
            }
        }

        private void addAlias(final ExistingKeyStore keyStore, final String alias) {
            // Three records are kept in step: the keystore model, the list shown in the summary,
            // and a repeated certificate nickname argument on the command line.
            keyStore.addCertificateAliases(alias);
            aliasToUse.add(alias);
            commandBuilder.addArgumentAndValue(SetupCliArguments.certNickNameArgument(), alias);
        }

        @Override
        void summarize(final TableBuilder builder) {
            builder.startRow();
            builder.appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_CERTIFICATE.get());
            // Switches on the menu's value, which equals selectedSecurityOption once validateInput
            // has accepted a choice.
            switch (getSelectedValue()) {
            case SELF_SIGNED_CERT:
                builder.appendCell(INFO_SETUP_INTERACTIVE_GENERATE_SELF_SIGNED_CERT.get());
                break;
            case "PKCS11":
                builder.appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS11_KEYSTORE.get());
                summarizePasswordAndAliases(builder);
                break;
            case "PKCS12":
                summarizeExistingFileBasedKeyStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS12_KEYSTORE.get());
                break;
            case "JCEKS":
                summarizeExistingFileBasedKeyStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_JCE_KEYSTORE.get());
                break;
            case "JKS":
                summarizeExistingFileBasedKeyStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_JKS_KEYSTORE.get());
                break;
            default:
                throw new IllegalArgumentException("Invalid keystore type: " + getSelectedValue());
            }
        }

        private void summarizePasswordAndAliases(final TableBuilder builder) {
            // The prompt object is passed as the value, so its masking toString is what appears in
            // the table.
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_KEYSTORE_PWD.get(), keyStorePwdPrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_CERT_NICKNAMES.get(), Strings.joinAsString(", ", aliasToUse));
        }

        private void summarizeExistingFileBasedKeyStore(final TableBuilder builder, final LocalizableMessage message) {
            // The store type fills the second cell of the row started by summarize. The file path,
            // password and aliases follow as rows of their own.
            builder.appendCell(message);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_KEYSTORE_FILE.get(), keyStorePath);
            summarizePasswordAndAliases(builder);
        }
    }

    /**
     * Holds the prompts common to every instance type, together with the ordered group flows that
     * use them. The model type M comes from the subclass through getModel, and each prompt's
     * validateInput writes into that model and into commandBuilder. Every group prints a header,
     * asks its questions, prints a summary, and calls itself again if the user rejects that
     * summary.
     */
    private abstract class SubCommand<M extends Setup<M>> {
        private final StringPrompt instancePathPrompt = new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_INSTANCE_PATH.get(),
                Installation.installPath().toString()) {
            @Override
            void validateInput(final String path) throws ArgumentException {
                // A directory that already holds a server is refused, so the user is asked for
                // another path. An accepted path is written to the model and to the instance path
                // argument, whose default is the install path.
                if (SetupUtils.serverAlreadyInstalled(Paths.get(path))) {
                    throw new ArgumentException(ERR_SETUP_INSTANCE_ALREADY_CONFIGURED.get());
                }
                getModel().instanceDirectory(path);
                commandBuilder.setArgument(instancePathArgument(Installation.installPath()), path);
            }
        };
        private final StringPrompt userRootDnPrompt = new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_ROOT_DN.get(),
                DEFAULT_ROOT_DN.toString()) {
            @Override
            void validateInput(final String rootUserDn) throws ArgumentException {
                // Any ArgumentException the model raises for this DN makes the prompt ask again,
                // just like invalid input.
                getModel().rootUserDn(rootUserDn);
                commandBuilder.setArgument(SetupCliArguments.userRootDnArgument(), rootUserDn);
            }
        };
        private final PasswordPrompt userRootPasswordPrompt = new PasswordPrompt(
                INFO_SETUP_INTERACTIVE_PROMPT_ROOT_DN_PASSWORD.get()) {
            @Override
            void validateInput(final String password) throws ArgumentException {
                getModel().rootUserPassword(password);
                // The command line only ever shows a mask for the root password; the model
                // receives the real value.
                commandBuilder.setArgument(SetupCliArguments.userRootPasswordArgument(), "******");
            }
        };
        private final StringPrompt monitorUserDnPrompt = new StringPrompt(
                INFO_SETUP_INTERACTIVE_PROMPT_MONITOR_USER_DN.get(), "uid=Monitor") {
            @Override
            void validateInput(final String monitorUserDn) throws ArgumentException {
                getModel().monitorUserDn(monitorUserDn);
                commandBuilder.setArgument(SetupCliArguments.monitorUserDnArgument(), monitorUserDn);
            }
        };
        private final PasswordPrompt monitorUserPasswordPrompt = new PasswordPrompt(
                INFO_SETUP_INTERACTIVE_PROMPT_MONITOR_USER_PASSWORD.get()) {
            @Override
            void validateInput(final String password) throws ArgumentException {
                getModel().monitorUserPassword(password);
                commandBuilder.setArgument(SetupCliArguments.monitorUserPasswordArgument(), "******");
            }
        };
        private final StringPrompt fullyQualifiedHostNamePrompt = new StringPrompt(
                INFO_SETUP_INTERACTIVE_HOST_NAME.get(), DEFAULT_HOST_NAME) {
            @Override
            void validateInput(final String hostName) throws ArgumentException {
                getModel().fullyQualifiedHostName(hostName);
                commandBuilder.setArgument(SetupCliArguments.hostNameArgument(), hostName);
            }
        };
        private final IntegerPrompt adminPortPrompt = new IntegerPrompt(
                INFO_SETUP_INTERACTIVE_ADMIN_CONNECTOR_PORT.get(), DEFAULT_ADMIN_PORT) {
            @Override
            void validateInput(final Integer adminPort) throws ArgumentException {
                // The model receives whatever the prompt produced, which may be null after empty
                // input.
                getModel().adminPort(adminPort);
                commandBuilder.setArgument(SetupCliArguments.adminConnectorPortArgument(), adminPort);
            }
        };
        private final ClientConnectionPrompt httpPortPrompt = new ClientConnectionPrompt(
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_HTTP.get(), false) {
                    @Override
                    void validateInput(final Boolean enableHttp) {
                        // HTTP is off by default. When it is turned off, both the model's handler
                        // and the port argument are dropped, so that an earlier on-answer leaves
                        // nothing behind.
                        if (!enableHttp) {
                            getModel().disableHttpConnectionHandler();
                            commandBuilder.removeArgument(httpPortArgument());
                        }
                    }
                }, new IntegerPrompt(INFO_SETUP_INTERACTIVE_HTTP_PORT.get(), DEFAULT_HTTP_PORT) {
                    @Override
                    void validateInput(final Integer httpPort) throws ArgumentException {
                        getModel().httpPort(httpPort);
                        commandBuilder.setArgument(httpPortArgument(), httpPort);
                    }
                });
        private final ClientConnectionPrompt httpsPortPrompt = new ClientConnectionPrompt(
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_HTTPS.get(), true) {
                    @Override
                    void validateInput(final Boolean enableHttps) {
                        // HTTPS is on by default. Turning it off removes the handler from the
                        // model and the port argument from the command line.
                        if (!enableHttps) {
                            getModel().disableHttpSecureConnectionHandler();
                            commandBuilder.removeArgument(httpSecurePortArgument());
                        }
                    }
                }, new IntegerPrompt(INFO_SETUP_INTERACTIVE_HTTPS_PORT.get(), DEFAULT_HTTPS_PORT) {
                    @Override
                    void validateInput(final Integer httpsPort) throws ArgumentException {
                        getModel().httpSecurePort(httpsPort);
                        commandBuilder.setArgument(httpSecurePortArgument(), httpsPort);
                    }
                });
        private final SecurityPrompt securityPrompt = new KeyStorePrompt();

        private final BooleanPrompt startServerPrompt =
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_PROMPT_START_SERVER.get(), true) {
                    @Override
                    void validateInput(final Boolean startServer) throws ArgumentException {
                        getModel().startServer(startServer);
                        // The command line records the inverse flag. For example, answering yes to
                        // start gives a do-not-start value of false.
                        commandBuilder.setBooleanArgument(doNotStartServerArgument(), !startServer);
                    }
                };

        private final BooleanPrompt enableWindowsServicePrompt =
                new BooleanPrompt(INFO_INSTALLDS_PROMPT_ENABLE_SERVICE.get(), false) {
                    @Override
                    void validateInput(final Boolean enableWindowsService) throws ArgumentException {
                        getModel().enableWindowsService(enableWindowsService);
                        // This is only asked on Windows, so on other systems the model and command
                        // line keep their defaults.
                        commandBuilder.setBooleanArgument(enableWindowsServiceArgument(), enableWindowsService);
                    }
                };

        private final BooleanPrompt productionModePrompt =
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_PROMPT_PRODUCTION_MODE.get(), false) {
                    @Override
                    void validateInput(final Boolean enableProductionMode) {
                        // Production mode is asked early because later groups consult it: it
                        // forces StartTLS and secure replication on without asking.
                        getModel().productionModeEnabled(enableProductionMode);
                        commandBuilder.setBooleanArgument(productionModeArgument(), enableProductionMode);
                    }
                };

        final void promptGeneralData() throws ClientException {
            // The order of prompts matters. Production mode and start-server are answered here,
            // before the listener and topology groups that read them.
            printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_GLOBAL_PARAMETERS_GROUP.get());
            instancePathPrompt.prompt();
            println();
            userRootDnPrompt.prompt();
            println();
            // Root password entry is repeated for confirmation with the shared five-round helper.
            promptForPassword(userRootPasswordPrompt, INFO_SETUP_INTERACTIVE_CONFIRM_PROMPT_ROOT_DN_PASSWORD.get());
            println();
            promptForAndEnableMonitorUser();
            println();
            productionModePrompt.prompt();
            println();
            fullyQualifiedHostNamePrompt.prompt();
            println();
            adminPortPrompt.prompt();
            println();
            startServerPrompt.prompt();
            println();
            if (OperatingSystem.isWindows()) {
                enableWindowsServicePrompt.prompt();
                println();
            }
            // Keystore selection comes last in this group, and may open nested path, password and
            // alias prompts.
            securityPrompt.prompt();
            println();

            final TableBuilder builder = newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_GLOBAL_PARAMETERS_GROUP.get());
            appendGeneralParametersSummary(builder);
            printSummaryTable(builder);
            // Rejecting the summary re-runs the whole group recursively, with every previous
            // answer offered as its default.
            if (!askForGroupConfirmation()) {
                promptGeneralData();
            }
            println();
        }

        void promptForPassword(final PasswordPrompt prompt, final LocalizableMessage confirmMessage)
                throws ClientException {
            // Up to five rounds of entry and confirmation. The test nbTries++ < 5 runs after each
            // mismatch: rounds one to four continue, and the fifth mismatch compares 5 with 5 and
            // throws. The first prompt's validateInput has already stored its value before the
            // match is checked.
            int nbTries = 1;
            final PasswordPrompt confirm = new PasswordPrompt(confirmMessage);
            do {
                prompt.prompt();
                confirm.prompt();
                if (confirm.getSelectedValue().equals(prompt.getSelectedValue())) {
                    return;
                }
                printlnSurroundedByBlankLines(ToolMessages.ERR_INSTALLDS_PASSWORDS_DONT_MATCH.get());
            } while (nbTries++ < 5);
            throw new ClientException(ReturnCode.ERROR_USER_DATA,
                    UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5));
        }

        final void appendGeneralParametersSummary(final TableBuilder builder) {
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_INSTANCE_PATH.get(), instancePathPrompt);
            builder.appendRow(INFO_SERVER_DIRECTORY_MANAGER_DN_LABEL.get(), userRootDnPrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_PWD.get(), userRootPasswordPrompt);
            // The monitor user's DN and masked password appear only when a monitor password
            // exists; otherwise a single disabled row is shown.
            if (monitorUserIsEnabled()) {
                builder.appendRow(INFO_SERVER_MONITOR_USER_DN_LABEL.get(), monitorUserDnPrompt);
                builder.appendRow(INFO_SERVER_MONITOR_USER_PASSWORD_LABEL.get(), monitorUserPasswordPrompt);
            } else {
                builder.appendRow(INFO_SERVER_MONITOR_USER_DN_LABEL.get(), INFO_DISABLED_LABEL.get());
            }
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_PRODUCTION_MODE.get(), productionModePrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_HOSTNAME.get(), fullyQualifiedHostNamePrompt);
            builder.appendRow(INFO_ADMIN_CONNECTOR_PORT_LABEL.get(), adminPortPrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_START_SERVER.get(), startServerPrompt);
            if (OperatingSystem.isWindows()) {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_WINDOWS_SERVICE.get(), enableWindowsServicePrompt);
            }
            // The keystore prompt appends its own rows, which start a new row of the table.
            securityPrompt.summarize(builder);
        }

        /** The monitor user is considered enabled once its password has been provided. */
        private boolean monitorUserIsEnabled() {
            return monitorUserPasswordPrompt.getSelectedValue() != null;
        }

        private void promptForAndEnableMonitorUser() throws ClientException {
            // The question defaults to no. The DN and password are asked only after a yes.
            if (askForConfirmation(INFO_ASK_TO_ENABLE_MONITOR_USER.get(), false)) {
                monitorUserDnPrompt.prompt();
                println();
                promptForPassword(monitorUserPasswordPrompt,
                        INFO_SETUP_INTERACTIVE_CONFIRM_PROMPT_MONITOR_USER_PASSWORD.get());
            }
        }

        private void promptForListeners() throws ClientException {
            printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_CONN_HANDLER_GROUP.get());
            // Subclass listeners come before the HTTP pair, so the LDAP rows appear first in both
            // the prompts and the summary.
            promptForSubCommandListeners();
            httpPortPrompt.prompt();
            println();
            httpsPortPrompt.prompt();
            println();

            final TableBuilder builder = newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_CONN_HANDLER_GROUP.get());
            appendListenersSummary(builder);
            printSummaryTable(builder);
            // Rejecting the summary re-asks all listeners, with the previous ports as defaults.
            if (!askForGroupConfirmation()) {
                promptForListeners();
            }
            println();
        }

        private void appendListenersSummary(final TableBuilder builder) {
            appendSubCommandListenersSummary(builder);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_HTTP.get(), httpPortPrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_HTTPS.get(), httpsPortPrompt);
        }

        private void summarizeAllParameters() {
            final TableBuilder builder = newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_ALL_PARAMETERS.get());
            appendGeneralParametersSummary(builder);
            appendListenersSummary(builder);
            // General, listener and type-specific sections are put into one table for the final
            // review.
            appendSubCommandParametersSummary(builder); // Specific data is appended last
            printSummaryTable(builder);
        }

        String getUserRootPassword() {
            // The proxy's replication discovery reads this as a fallback bind password, and the
            // topology prompt uses it to connect to an existing server.
            return userRootPasswordPrompt.getSelectedValue();
        }

        private String getUserRootDn() {
            return userRootDnPrompt.getSelectedValue();
        }

        boolean productionModeSelected() {
            // Read by later groups to decide whether StartTLS and secure replication are forced or
            // asked.
            return productionModePrompt.getSelectedValue();
        }

        boolean serverShouldStart() {
            // Also controls whether the option to join an existing topology is visible.
            return startServerPrompt.getSelectedValue();
        }

        abstract M getModel();

        /**
         * Subclasses add their own connection handlers here. The replication server subcommand has
         * none.
         */
        abstract void promptForSubCommandListeners() throws ClientException;

        abstract void promptForSubCommandParameters() throws ClientException;

        abstract void appendSubCommandListenersSummary(TableBuilder builder);

        abstract void appendSubCommandParametersSummary(TableBuilder builder);

        /**
         * Undoes model and command-line state from a previous pass before that group is asked
         * again or the user starts over.
         */
        abstract void resetParameters();
    }

    /**
     * Adds the LDAP, StartTLS and LDAPS questions shared by the directory and proxy subcommands.
     * Their answers go to the FrontEndServerSetup model and to the command line.
     */
    private abstract class FrontEndServerSetupSubCommand<M extends FrontEndServerSetup<M>> extends SubCommand<M> {
        final ClientConnectionPrompt ldapPortPrompt = new ClientConnectionPrompt(
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_LDAP.get(), true) {
                    @Override
                    void validateInput(final Boolean enableLdap) {
                        if (!enableLdap) {
                            getModel().disableLdapConnectionHandler();
                            // StartTLS depends on the LDAP listener, so its argument is removed as
                            // soon as LDAP is off.
                            commandBuilder.removeArgument(ldapPortArgument());
                            commandBuilder.removeArguments(enableStartTlsArgument());
                        }
                    }
                }, new IntegerPrompt(INFO_SETUP_INTERACTIVE_LDAP_PORT.get(), DEFAULT_LDAP_PORT) {
                    @Override
                    void validateInput(final Integer ldapPort) throws ArgumentException {
                        getModel().ldapPort(ldapPort);
                        commandBuilder.setArgument(ldapPortArgument(), ldapPort);
                    }
                });

        final BooleanPrompt enableStartTlsPrompt =
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_START_TLS.get(), true) {
                    @Override
                    void validateInput(final Boolean useStartTls) {
                        // Both model and command line get the flag. The command line uses
                        // setBooleanArgument, which also handles a no answer.
                        getModel().enableStartTls(useStartTls);
                        commandBuilder.setBooleanArgument(enableStartTlsArgument(), useStartTls);
                    }
                };

        final ClientConnectionPrompt ldapsPortPrompt = new ClientConnectionPrompt(
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_LDAPS.get(), true) {
                    @Override
                    void validateInput(final Boolean enableLdaps) {
                        if (!enableLdaps) {
                            getModel().disableLdapSecureConnectionHandler();
                            commandBuilder.removeArgument(ldapSecurePortArgument());
                        }
                    }
                }, new IntegerPrompt(INFO_SETUP_INTERACTIVE_LDAPS_PORT.get(), DEFAULT_LDAPS_PORT) {
                    @Override
                    void validateInput(final Integer ldapsPort) throws ArgumentException {
                        getModel().ldapSecurePort(ldapsPort);
                        commandBuilder.setArgument(ldapSecurePortArgument(), ldapsPort);
                    }
                });

        @Override
        final void promptForSubCommandListeners() throws ClientException {
            ldapPortPrompt.prompt();

            // In production mode StartTLS is set on silently. Otherwise it is asked only when LDAP
            // is on; with LDAP off, the previous StartTLS answer is simply kept.
            if (productionModeSelected()) {
                enableStartTlsPrompt.enforceSelected();
            } else if (ldapPortPrompt.isEnabled()) {
                enableStartTlsPrompt.prompt();
            }
            println();
            ldapsPortPrompt.prompt();
            println();
        }

        @Override
        void appendSubCommandListenersSummary(final TableBuilder builder) {
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_LDAP.get(), ldapPortPrompt);
            // Without LDAP, StartTLS means nothing, so its row is left out of the summary.
            if (ldapPortPrompt.isEnabled()) {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_START_TLS.get(), enableStartTlsPrompt);
            }
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_LDAPS.get(), ldapsPortPrompt);
        }
    }

    enum ImportMethodEnum {
        LEAVE_EMPTY, CREATE_BASE_ENTRY, IMPORT_FROM_LDIF, SAMPLE_DATA
    }

    /**
     * Turns the data-population choice into an ImportDataMethod, asking for an LDIF path or an
     * entry count when needed. selectedMethod starts as leave-empty and is replaced each time a
     * choice is validated.
     */
    private final class ImportMethodPrompt extends MultiOptionPrompt<ImportMethodEnum> {
        private ImportDataMethod<?> selectedMethod = leaveDataBaseEmpty();

        private final StringPrompt importLdifFile =
                new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_IMPORT_FILE.get(), null) {
                    @Override
                    void validateInput(final String ldifFile) throws ArgumentException {
                        selectedMethod = importFromLdif(ldifFile);
                        commandBuilder.setArgument(SetupCliArguments.importLdifArgument(), ldifFile);
                    }
                };

        private final IntegerPrompt sampleDataPrompt =
                new IntegerPrompt(INFO_SETUP_INTERACTIVE_PROMPT_SAMPLE_DATA.get(), 2000) {
                    @Override
                    void validateInput(final Integer nbSampleData) throws ArgumentException {
                        selectedMethod = importSampleData(nbSampleData);
                        commandBuilder.setArgument(SetupCliArguments.sampleDataArgument(), nbSampleData);
                    }
                };

        private ImportMethodPrompt(final LocalizableMessage question, final List<Option<ImportMethodEnum>> values) {
            super(question, values);
        }

        @Override
        void validateInput(final ImportMethodEnum importMethod) {
            try {
                switch (importMethod) {
                // Leave-empty adds no argument. Base entry sets a flag. The LDIF and sample
                // choices ask sub-prompts whose validateInput sets both the method and its
                // argument.
                case LEAVE_EMPTY:
                    selectedMethod = leaveDataBaseEmpty();
                    break;
                case CREATE_BASE_ENTRY:
                    selectedMethod = createBaseEntry();
                    commandBuilder.setArgument(addBaseEntryArgument());
                    break;
                case IMPORT_FROM_LDIF:
                    importLdifFile.prompt();
                    break;
                case SAMPLE_DATA:
                    sampleDataPrompt.prompt();
                    break;
                default:
                    break;
                }
            } catch (ClientException unlikely) {
                // These prompts don't trigger exception for this context
                throw new RuntimeException(unlikely.getLocalizedMessage());
            }
        }

        @Override
        public String toString() {
            return printableImportMethod().toString();
        }

        private LocalizableMessage printableImportMethod() {
            // The LDIF and sample summaries include the file name or entry count from the matching
            // sub-prompt.
            switch (getSelectedValue()) {
            case LEAVE_EMPTY:
                return INFO_INSTALLDS_POPULATE_OPTION_LEAVE_EMPTY.get();
            case CREATE_BASE_ENTRY:
                return INFO_INSTALLDS_POPULATE_OPTION_BASE_ONLY.get();
            case IMPORT_FROM_LDIF:
                return INFO_SETUP_INTERACTIVE_SUMMARIZE_IMPORT_LDIF.get(importLdifFile.getSelectedValue());
            case SAMPLE_DATA:
                return INFO_SETUP_INTERACTIVE_SUMMARIZE_IMPORT_SAMPLE_ENTRIES.get(sampleDataPrompt.getSelectedValue());
            default:
                throw new IllegalStateException("Unsupported import method: " + getSelectedValue());
            }
        }

        private ImportDataMethod<?> getSelectedMethod() {
            return selectedMethod;
        }
    }

    /**
     * Adds the directory-specific customization group with three choices: create a local backend,
     * apply profiles, or configure nothing. The choice is an object whose own methods prompt,
     * summarize and reset, so this class only delegates.
     */
    private final class DirectoryServerSetupSubCommand extends FrontEndServerSetupSubCommand<DirectoryServerSetup> {
        private final DirectoryServerSetup model = newDirectorySetup();
        private final MultiOptionPrompt<CustomizationOption> configurationPrompt = new MultiOptionPrompt<>(
                INFO_SETUP_INTERACTIVE_PROMPT_DS_CUSTOMIZATION.get(),
                Arrays.asList(
                        Menu.option(INFO_SETUP_INTERACTIVE_CREATE_LOCAL_BACKEND.get(), new CreateSampleBackend()),
                        Menu.option(INFO_SETUP_INTERACTIVE_USE_PROFILES.get(), new UseProfile()),
                        Menu.option(INFO_SETUP_INTERACTIVE_DO_NOT_CONFIGURE_DS.get(), new NoCustomizationOption())));

        private DirectoryServerSetupSubCommand() {
            // The first option is preselected so getSelectedValue works before any prompting.
            // promptForSubCommandParameters calls resetParameters, and so reads that value, before
            // the menu is ever shown.
            configurationPrompt.selectOption(configurationPrompt.visibleOptions().get(0));
        }

        @Override
        DirectoryServerSetup getModel() {
            return model;
        }

        @Override
        void promptForSubCommandParameters() throws ClientException {
            // The reset applies to the option chosen last time, clearing its backends or profiles
            // before the user may pick a different one.
            resetParameters();
            printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_DS_CUSTOMIZATION_GROUP.get());
            configurationPrompt.prompt();
            println();
            // The chosen option's own prompts run only after the menu, so their answers belong to
            // that option.
            configurationPrompt.getSelectedValue().promptForParameters();
            println();
            final TableBuilder builder = newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_DS_CUSTOMIZATION_GROUP.get());
            appendSubCommandParametersSummary(builder);
            printSummaryTable(builder);
            // Rejecting the summary resets and re-runs the group, including the choice of
            // customization.
            if (!askForGroupConfirmation()) {
                promptForSubCommandParameters();
            }
        }

        @Override
        void appendSubCommandParametersSummary(final TableBuilder builder) {
            configurationPrompt.getSelectedValue().appendParametersSummary(builder);
        }

        @Override
        void resetParameters() {
            configurationPrompt.getSelectedValue().resetParameters();
        }

        // @Checkstyle:off
        /** Encapsulates the prompts for the various directory server customization option. */
        private abstract class CustomizationOption {
            abstract void promptForParameters() throws ClientException;

            abstract void appendParametersSummary(final TableBuilder builder);

            abstract void resetParameters();
        }

        private final class NoCustomizationOption extends CustomizationOption {
            @Override
            void promptForParameters() {
                // Nothing to do
            }

            @Override
            void appendParametersSummary(final TableBuilder builder) {
                // With no customization, the summary is a single message row.
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_DO_NOT_CONFIGURE_DS.get());
            }

            @Override
            void resetParameters() {
                // Nothing to do
            }
        }

        private final class CreateSampleBackend extends CustomizationOption {
            private final StringPrompt baseDnPrompt =
                    new StringPrompt(INFO_INSTALLDS_PROMPT_BASEDN.get(), DEFAULT_INTERACTIVE_BASE_DN.toString()) {
                        @Override
                        void validateInput(final String baseDn) throws ArgumentException {
                            // The base DN is checked by adding it to a throwaway create-base-entry
                            // method whose result is discarded. The model itself is updated only
                            // in promptForParameters.
                            createBaseEntry().addBaseDns(baseDn);
                            commandBuilder.setArgument(SetupCliArguments.baseDnsArgument(), baseDn);
                        }
                    };

            private final ImportMethodPrompt importPrompt =
                    new ImportMethodPrompt(SetupMessages.INFO_SETUP_INTERACTIVE_DATA_STORAGE_OPTIONS.get(),
                            Arrays.asList(
                                    Menu.option(
                                            SetupMessages.INFO_SETUP_INTERACTIVE_LEAVE_EMPTY_OPTION.get(),
                                            ImportMethodEnum.LEAVE_EMPTY),
                                    Menu.option(
                                            SetupMessages.INFO_SETUP_INTERACTIVE_CREATE_BASE_ENTRY_OPTION.get(),
                                            ImportMethodEnum.CREATE_BASE_ENTRY),
                                    Menu.option(
                                            ToolMessages.INFO_INSTALLDS_POPULATE_OPTION_IMPORT_LDIF.get(),
                                            ImportMethodEnum.IMPORT_FROM_LDIF),
                                    Menu.option(
                                            SetupMessages.INFO_SETUP_INTERACTIVE_IMPORT_SAMPLE_DATA_OPTION.get(),
                                            ImportMethodEnum.SAMPLE_DATA)));

            @Override
            void promptForParameters() throws ClientException {
                // The import method is asked before the base DN, and both answers are combined
                // into a backend named "userRoot".
                importPrompt.prompt();
                println();
                baseDnPrompt.prompt();
                try {
                    getModel().addLocalBackend(localBackend("userRoot")
                            .importData(importPrompt.getSelectedMethod().addBaseDns(baseDnPrompt.getSelectedValue())));
                } catch (ArgumentException unlikely) {
                    // If the model rejects the combined backend, the error is reported as
                    // unexpected rather than retried.
                    throw new ClientException(ReturnCode.ERROR_UNEXPECTED, unlikely.getMessageObject(), unlikely);
                }
            }

            @Override
            void appendParametersSummary(final TableBuilder builder) {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_IMPORT_STRATEGY.get(), importPrompt);
                builder.appendRow(INFO_SETUP_INTERACTIVE_CREATE_BACKEND.get(), baseDnPrompt);
            }

            @Override
            void resetParameters() {
                // Clears every local backend from the model, and every argument this option can
                // add, so a re-run does not stack a second backend.
                getModel().clearLocalBackends();
                commandBuilder.removeArguments(
                        baseDnsArgument(), addBaseEntryArgument(), sampleDataArgument(),
                        SetupCliArguments.importLdifArgument());
            }
        }
        // @Checkstyle:on
        private final class UseProfile extends CustomizationOption {
            /**
             * Applies deployment profiles. profilesToParameterValues keeps one value provider per
             * profile ever selected, in insertion order. Because of that, answers survive
             * de-selecting and re-selecting a profile, and they feed default values across
             * profiles.
             */
            private Collection<Profile> selectedProfiles = new ArrayList<>();
            private final Map<Profile, InteractiveParameterValueProvider> profilesToParameterValues = new LinkedHashMap<>();

            // @Checkstyle:off
            /** Helper class to the resolver plugged in there to prompt for parameter value if its not an advanced parameter. */
            private final class InteractiveParameterValueProvider implements ParameterValuesProvider {
                private final Profile profile;
                /**
                 * Each parameter gets one cached prompt, so a re-run offers the previous answer.
                 * providedParameters records the parameters asked in the current pass, in order,
                 * for the summary and the command line.
                 */
                private final Map<Profile.Parameter<?>, SingleValuePrompt<?>> parametersToPrompts = new LinkedHashMap<>();
                private final List<Profile.Parameter<?>> providedParameters = new ArrayList<>();

                private InteractiveParameterValueProvider(final Profile profile) {
                    this.profile = profile;
                }

                @Override
                public String getValueOrNullIfDefault(final Profile.Parameter<?> parameter) {
                    // Non-advanced parameters are always asked. An advanced parameter with a
                    // default returns null, which tells the resolver to use that default. An
                    // advanced parameter with no default is an illegal state.
                    if (!parameter.isAdvanced()) {
                        return promptForParameter(parameter);
                    } else if (parameter.getDefaultValue() != null) {
                        return null;
                    }
                    throw new IllegalStateException("Advanced parameter '" + parameter + "' has no default value!");
                }

                private String promptForParameter(final Profile.Parameter<?> parameter) {
                    // The parameter is recorded as provided before prompting, so it appears in the
                    // summary and command line even if the user reuses the default.
                    providedParameters.add(parameter);
                    final Profile.ParameterType<?> type = parameter.getType();
                    try {
                        final SingleValuePrompt<?> prompt;
                        // Passwords are asked twice through the confirmation helper. Booleans get
                        // a yes/no question, enum parameters a menu of their allowed values, and
                        // everything else free text.
                        if (Profile.ParameterType.PASSWORD.equals(type)) {
                            prompt = retrievePrompt(parameter, this::newPasswordPrompt);
                            promptForPassword((PasswordPrompt) prompt, INFO_SETUP_INTERACTIVE_PROFILE_CONFIRM_THE
                                    .get(parameter.getDescriptionMsg()));
                        } else {
                            if (Profile.ParameterType.BOOLEAN.equals(type)) {
                                prompt = retrievePrompt(parameter, this::newBooleanPrompt);
                            } else if (parameter instanceof Profile.EnumParameter) {
                                prompt = retrievePrompt(parameter, p -> newEnumPrompt((Profile.EnumParameter<?>) p));
                            } else {
                                prompt = retrievePrompt(parameter, this::newStringPrompt);
                            }
                            prompt.prompt();
                        }
                        println();
                        // The resolver receives the string form of the answer; for a password that
                        // is the actual text, since masking happens only when printing.
                        return prompt.getSelectedValue().toString();
                    } catch (ClientException inputTriesLimitReached) {
                        // getValueOrNullIfDefault declares no checked exceptions, so reaching the
                        // try limit escapes unchecked.
                        throw new RuntimeException(inputTriesLimitReached);
                    }
                }

                private PasswordPrompt newPasswordPrompt(final Profile.Parameter<?> parameter) {
                    return new PasswordPrompt(parameter.getPromptMsg()) {
                        @Override
                        void validateInput(final String password) throws ArgumentException {
                            // Profile passwords must pass the shared minimum-length check before
                            // they are accepted.
                            validatePasswordLength(password);
                        }
                    };
                }

                private BooleanPrompt newBooleanPrompt(final Profile.Parameter<?> parameter) {
                    // The default is parsed with Boolean.parseBoolean, so any text other than
                    // "true", in any case, becomes false.
                    return new BooleanPrompt(parameter.getPromptMsg(),
                            Boolean.parseBoolean(findBestDefaultValue(parameter)));
                }

                private SingleValuePrompt<?> newEnumPrompt(final Profile.EnumParameter<?> parameter) {
                    // Each allowed value is shown with its raw toString as its label.
                    return new MultiOptionPrompt<>(parameter.getPromptMsg(), parameter.getAllowedValues().stream()
                            .map(v -> Menu.option(LocalizableMessage.raw(v.toString()), v))
                            .collect(Collectors.toList()));
                }

                private SingleValuePrompt<?> newStringPrompt(final Profile.Parameter<?> parameter) {
                    final String defaultVal = findBestDefaultValue(parameter);
                    // Prompt with friendly domain name
                    final String defaultValuePrompt =
                            Profile.ParameterType.DOMAIN.equals(parameter.getType()) ? dnToDomainString(defaultVal) : defaultVal;
                    return new StringPrompt(parameter.getPromptMsg(), defaultValuePrompt) {
                        @Override
                        void validateInput(final String value) throws ArgumentException {
                            try {
                                parameter.parseStringValue(value);
                            } catch (ArgumentException e) {
                                // A number-format failure gets a message naming the expected type.
                                // Other failures reuse the cause's localized message when there is
                                // one, and otherwise a generic message naming the rejected value.
                                if (e.getCause() instanceof NumberFormatException) {
                                    throw new ArgumentException(
                                            ERR_SETUP_PROFILE_INVALID_NUMBER_PARAMETER_VALUE.get(parameter.getType()));
                                }
                                LocalizableMessage msg;
                                if (e.getCause() != null && e.getCause().getLocalizedMessage() != null) {
                                    msg = LocalizableMessage.raw(e.getCause().getLocalizedMessage());
                                } else {
                                    msg = ERR_SETUP_INTERACTIVE_PROFILE_PARAMETER_GENERIC_INVALID_VALUE.get(value);
                                }
                                throw new ArgumentException(msg);
                            }
                        }
                    };
                }

                private void updateEquivalentCommandLine() {
                    for (final Profile.Parameter<?> parameter : providedParameters) {
                        // Each argument value has the form profile name, slash, variable name,
                        // colon, value. For example, profile p with variable port set to 8080
                        // gives p/port:8080; passwords appear masked.
                        String keyVal = profile.getName() + "/" + parameter.getVariableName() + ":" + print(parameter);
                        commandBuilder.addArgumentAndValue(profileParameterArgument(), keyVal);
                    }
                }

                private void appendParametersSummary(final TableBuilder builder) {
                    for (final Profile.Parameter<?> parameter : providedParameters) {
                        builder.appendRow(parameter.getDescriptionMsg(), print(parameter));
                    }
                }

                private SingleValuePrompt<?> retrievePrompt(final Profile.Parameter<?> parameter,
                        final Function<Profile.Parameter<?>, SingleValuePrompt<?>> newPrompt) {
                    // The prompt is created only once, on first use, so later runs reuse it along
                    // with its last answer.
                    if (parametersToPrompts.get(parameter) == null) {
                        parametersToPrompts.put(parameter, newPrompt.apply(parameter));
                    }
                    return parametersToPrompts.get(parameter);
                }

                private String print(final Profile.Parameter<?> parameter) {
                    final SingleValuePrompt<?> prompt = parametersToPrompts.get(parameter);
                    if (prompt == null) {
                        // Printing requires that the parameter was prompted in this provider;
                        // anything else is an illegal state.
                        throw new IllegalStateException("No prompt have been defined for parameter " + parameter);
                    }
                    return prompt instanceof PasswordPrompt ? "******" : prompt.getSelectedValue().toString();
                }

                private void resetProvidedParameter() {
                    // Only the provided list is cleared. The cached prompts stay, so the next pass
                    // offers the same answers.
                    providedParameters.clear();
                }

                /** Accessor returning the parameter instance persisted with values defined. */
                private Profile.Parameter<?> retrieveParameter(final Profile.Parameter<?> parameter) {
                    return parametersToPrompts.keySet().stream().filter(p -> p.equals(parameter)).findFirst().orElse(null);
                }
            }
            // @Checkstyle:on

            @Override
            void promptForParameters() throws ClientException {
                // Profiles are chosen first; a provider is added only for newly chosen ones,
                // because putIfAbsent keeps existing answers. Then parameters are resolved and the
                // command line is rebuilt.
                selectedProfiles = promptForProfiles(selectedProfiles);
                selectedProfiles.forEach(p -> profilesToParameterValues.putIfAbsent(p,
                        new InteractiveParameterValueProvider(p)));
                promptForProfilesParameters(selectedProfiles);
                updateEquivalentCmdLine();
            }

            private Collection<Profile> promptForProfiles(final Collection<Profile> selectedProfiles)
                    throws ClientException {
                final Menu<Profile> menu = new Menu<Profile>(SetupInteractive.this)
                        .prompt(INFO_SETUP_INTERACTIVE_SELECT_PROFILE_PROMPT.get()).allowMultiSelect();
                // The previous selection is marked as the default only when it was exactly one
                // profile. For example, {A} makes A the default, while {A, B} gives no default.
                final boolean selectDefault = selectedProfiles.size() == 1;
                for (final Profile profile : Profile.availableProfiles()) {
                    final Option<Profile> option = Menu.option(LocalizableMessage.raw(profile.getUserFriendlyName()), profile);
                    if (!selectDefault || !selectedProfiles.contains(profile)) {
                        menu.addOption(option);
                    } else {
                        menu.addDefaultOption(option);
                    }
                }
                int nbTries = 1;
                while (true) {
                    // Model profiles are cleared before every attempt, so each try starts from
                    // none. A rejected selection prints its error and counts toward the usual five
                    // tries.
                    getModel().clearProfiles();
                    try {
                        final Collection<Profile> profiles = menu.run().getValues();
                        getModel().withProfiles(profiles);
                        return profiles;
                    } catch (ArgumentException e) {
                        printlnSurroundedByBlankLines(e.getMessageObject());
                        if (nbTries++ >= 5) {
                            throw new ClientException(ReturnCode.ERROR_USER_DATA,
                                    UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5));
                        }
                    }
                }
            }

            private void promptForProfilesParameters(final Collection<Profile> profiles) throws ClientException {
                for (final Profile profile : profiles) {
                    println();
                    printParametersGroupPromptHeader(
                            INFO_SETUP_INTERACTIVE_PROFILE_PARAMETERS_INTRODUCTION.get(profile.getUserFriendlyName()));
                    try {
                        // The resolver receives parameters built from the model and this profile's
                        // interactive provider. Any exception it raises ends the session as a
                        // client error carrying its message.
                        profile.resolveParameterValues(buildInParameters(getModel()),
                                previouslyProvidedValues(profile));
                    } catch (Exception fatalError) {
                        throw newClientToolException(raw(fatalError.getLocalizedMessage()), fatalError);
                    }
                }
            }

            private ParameterValuesProvider previouslyProvidedValues(final Profile profile) {
                final InteractiveParameterValueProvider valueProvider = profilesToParameterValues.get(profile);
                // promptForParameters adds a provider for every selected profile first, so the
                // fallback provider created here is used only when this method is called for a
                // profile without one.
                return valueProvider != null ? valueProvider : new InteractiveParameterValueProvider(profile);
            }

            /** Update the equivalent command with general and specific parameters options. */
            private void updateEquivalentCmdLine() {
                for (final Profile selectedProfile : selectedProfiles) {
                    // Each profile argument is followed by that profile's key/value parameter
                    // arguments.
                    commandBuilder.addArgumentAndValue(SetupCliArguments.profileArgument(EMPTY), selectedProfile);
                    profilesToParameterValues.get(selectedProfile).updateEquivalentCommandLine();
                }
            }

            @Override
            void appendParametersSummary(final TableBuilder builder) {
                for (final Profile selectedProfile : selectedProfiles) {
                    builder.appendRow(SetupMessages.INFO_SETUP_INTERACTIVE_SUMMARIZE_PROFILE
                            .get(selectedProfile.getUserFriendlyName()));
                    profilesToParameterValues.get(selectedProfile).appendParametersSummary(builder);
                    builder.appendRow(); // Add blank line between profile parameters
                }
            }

            @Override
            void resetParameters() {
                // Cached prompts are kept and only their provided lists are reset; profiles and
                // profile arguments are removed from the model and the command line.
                for (final InteractiveParameterValueProvider parameterValues : profilesToParameterValues.values()) {
                    parameterValues.resetProvidedParameter();
                }
                getModel().clearProfiles();
                commandBuilder.removeArguments(profileArgument(EMPTY), SetupCliArguments.profileParameterArgument());
            }

            /**
             * Searches the selected profiles' providers for an equal parameter that already holds
             * a non-default value; the first one found wins. For example, if one profile's port
             * was set to 9000 with default 8080, "9000" is offered. Otherwise the parameter's own
             * default is used.
             */
            private String findBestDefaultValue(final Parameter<?> parameter) {
                for (final Profile selectedProfile : selectedProfiles) {
                    final InteractiveParameterValueProvider provider = profilesToParameterValues.get(selectedProfile);
                    final Profile.Parameter<?> candidate = provider.retrieveParameter(parameter);
                    final Object value = candidate != null ? candidate.getValue() : null;
                    if (value != null && !value.equals(candidate.getDefaultValue())) {
                        return value.toString();
                    }
                }
                return parameter.getDefaultValue().toString();
            }
        }
    }

    /**
     * Collects an ordered list of values, asking after each one whether to add another. Every
     * value is also added as a repeated command-line argument. Previous values are replayed as
     * defaults by position.
     */
    private abstract class MultiValuePrompt<T> implements Prompt {
        private final LocalizableMessage addAnotherValueQuestion;
        private final LocalizableMessage summarizeMessage;
        private final Argument argument;
        private List<T> values = new ArrayList<>();

        private MultiValuePrompt(final LocalizableMessage addAnotherValueQuestion,
                final LocalizableMessage summarizeMessage, final Argument argument) {
            this.addAnotherValueQuestion = Reject.checkNotNull(addAnotherValueQuestion);
            this.summarizeMessage = Reject.checkNotNull(summarizeMessage);
            this.argument = Reject.checkNotNull(argument);
        }

        @Override
        public void prompt() throws ClientException {
            // The old list is copied before resetting, so that the i-th new value can default to
            // the i-th old one.
            final List<T> previousValues = new ArrayList<>(values);
            resetValues();

            int i = 0; // Points to current prompted value
            BooleanPrompt addValuePrompt;
            do {
                final T value = readValue(previousValues.size() > i ? previousValues.get(i) : null);
                values.add(value);
                commandBuilder.addArgumentAndValue(argument, value);
                i++;
                println();
                // Add-another defaults to yes while earlier values remain to replay, or when there
                // were none. For example, with previous [a, b]: after the first value, i=1 and 1<2
                // gives yes; after the second, i=2 gives no.
                addValuePrompt = new BooleanPrompt(addAnotherValueQuestion,
                        previousValues.isEmpty() || i < previousValues.size());
                addValuePrompt.prompt();
            } while (addValuePrompt.getSelectedValue());
        }

        private T readValue(final T defaultValue) throws ClientException {
            // Five attempts per value; each ArgumentException is printed before the next try.
            int nbTries = 1;
            while (true) {
                try {
                    return readNewValue(defaultValue);
                } catch (ArgumentException e) {
                    printlnSurroundedByBlankLines(e.getMessageObject());
                    if (nbTries++ >= 5) {
                        throw new ClientException(ReturnCode.ERROR_USER_DATA,
                                UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5));
                    }
                }
            }
        }

        abstract T readNewValue(final T defaultValue) throws ClientException, ArgumentException;

        private void resetValues() {
            values.clear();
            // The argument's own values and the command builder entry are both cleared, so
            // re-prompting does not duplicate servers or DNs.
            argument.clearValues();
            commandBuilder.removeArgument(argument);
        }

        void summarize(final TableBuilder builder) {
            for (final T value : values) {
                builder.appendRow(summarizeMessage, value);
            }
        }

        Collection<T> getValues() {
            // Returns the live list, which the next prompt call clears and refills.
            return values;
        }
    }

    /**
     * Asks for a host and a port and builds a Server from them. The pair is checked twice: once
     * inside the port prompt, and again when the result is kept. If that last check fails, both
     * values are asked again, up to five times.
     */
    private final class ServerPrompt implements Prompt {
        private final StringPrompt hostPrompt;
        private final IntegerPrompt portPrompt;

        private Server server;

        private ServerPrompt(final LocalizableMessage promptHostName, final String defaultHostName,
                final LocalizableMessage promptPort, final Integer defaultPort) {
            hostPrompt = new StringPrompt(promptHostName, defaultHostName) {
                @Override
                void validateInput(final String value) throws ArgumentException {
                    // An empty host is refused silently and re-asked.
                    if (value.isEmpty()) {
                        // A null message makes the prompt retry without printing an error
                        throw new ArgumentException(null);
                    }
                }
            };
            portPrompt = new IntegerPrompt(promptPort, defaultPort) {
                @Override
                void validateInput(final Integer port) throws ArgumentException {
                    // Empty input gives a null port, which is rejected with its own message. The
                    // server is then built only to check the host and port together, so that a bad
                    // combination re-asks just the port.
                    if (port == null) {
                        throw new ArgumentException(ERR_SETUP_INTERACTIVE_EMPTY_SERVER_PORT.get());
                    }
                    ProxyServerSetup.server(hostPrompt.getSelectedValue(), port);
                }
            };
        }

        @Override
        public void prompt() throws ClientException {
            int nbTries = 1;
            while (true) {
                hostPrompt.prompt();
                portPrompt.prompt();
                try {
                    // Rebuilding here keeps the checked Server instance that getServer returns.
                    server = ProxyServerSetup.server(hostPrompt.getSelectedValue(), portPrompt.getSelectedValue());
                    return;
                } catch (ArgumentException e) {
                    printlnSurroundedByBlankLines(e.getMessageObject());
                    if (nbTries++ >= 5) {
                        throw new ClientException(ReturnCode.ERROR_USER_DATA,
                                UtilityMessages.ERR_TRIES_LIMIT_REACHED.get(5));
                    }
                }
            }
        }

        private Server getServer() {
            return server;
        }
    }

    private final class ServersPrompt extends MultiValuePrompt<Server> {
        private final LocalizableMessage promptHostName;
        private final LocalizableMessage promptPort;

        private ServersPrompt(final LocalizableMessage promptHostName, final LocalizableMessage promptPort,
                final LocalizableMessage addAnotherServerQuestion, final LocalizableMessage summarizeMessage,
                final StringArgument serverArgument) {
            super(addAnotherServerQuestion, summarizeMessage, serverArgument);
            this.promptHostName = Reject.checkNotNull(promptHostName);
            this.promptPort = Reject.checkNotNull(promptPort);
        }

        @Override
        Server readNewValue(final Server defaultServer) throws ClientException {
            final boolean defaultServerDefined = defaultServer != null;
            final ServerPrompt serverPrompt = new ServerPrompt(promptHostName,
                    defaultServerDefined ? defaultServer.getHostName() : null, promptPort,
                    defaultServerDefined ? defaultServer.getPort() : null);
            serverPrompt.prompt();
            return serverPrompt.getServer();
        }
    }

    /**
     * Chooses how remote certificates are trusted: the JVM trust store, blind trust, or a PKCS12,
     * JCEKS or JKS file. It reuses the parent's path and password fields for the trust store file.
     * trustMethod is read by the caller and is not written to a model here.
     */
    private final class TrustMethodPrompt extends SecurityPrompt {
        private TrustStore trustMethod;

        private TrustMethodPrompt(final LocalizableMessage trustMethodPromptMsg) {
            super(trustMethodPromptMsg, Arrays.asList(
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_JVM_TRUSTSTORE.get(), "JVM Trust Manager"),
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_PKCS12_TRUSTSTORE.get(), "PKCS12"),
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_JCE_TRUSTSTORE.get(), "JCEKS"),
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_JKS_TRUSTSTORE.get(), "JKS"),
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_BLIND_TRUST.get(), "BLIND_TRUST")),
                    INFO_SETUP_INTERACTIVE_TRUSTSTORE_PASSWORD.get(), CommonArguments.trustStorePasswordArgument());
        }

        @Override
        void resetCommandLineArguments() {
            commandBuilder.removeArguments(useJvmTrustStoreArgument(), CommonArguments.trustAllArgument(),
                    usePkcs12TrustStoreArgument(), useJceTrustStoreArgument(), useJavaTrustStoreArgument(),
                    CommonArguments.trustStorePasswordArgument());
        }

        @Override
        void processSelectedOption() throws ArgumentException, ClientException {
            switch (getSelectedSecurityOption()) {
            case "JVM Trust Manager":
                trustMethod = useJvmTrustStore();
                // Choices without a file add a bare flag argument and no path.
                commandBuilder.addArgument(useJvmTrustStoreArgument());
                break;
            case "BLIND_TRUST":
                trustMethod = useBlindTrust();
                commandBuilder.addArgument(CommonArguments.trustAllArgument());
                break;
            case "PKCS12":
                promptForPathAndPassword(INFO_SETUP_INTERACTIVE_PKCS12_TRUSTSTORE_PATH.get());
                addExistingTrustStoreToModel(
                        Security.pkcs12TrustStore(keyStorePath, passwordProvider), usePkcs12TrustStoreArgument());
                break;
            case "JCEKS":
                promptForPathAndPassword(INFO_SETUP_INTERACTIVE_JCE_TRUSTSTORE_PATH.get());
                addExistingTrustStoreToModel(
                        Security.jceksTrustStore(keyStorePath, passwordProvider), useJceTrustStoreArgument());
                break;
            case "JKS":
                promptForPathAndPassword(INFO_SETUP_INTERACTIVE_JKS_TRUSTSTORE_PATH.get());
                addExistingTrustStoreToModel(
                        Security.jksTrustStore(keyStorePath, passwordProvider), useJavaTrustStoreArgument());
                break;
            default:
                throw new IllegalArgumentException("Invalid security choice: " + getSelectedSecurityOption());
            }
        }

        @Override
        void validatePassword(final String value) {
            // Allow empty password for a truststore
        }

        private void addExistingTrustStoreToModel(final TrustStore trustMethod, final StringArgument trustMethodArgument) {
            // The trust store is only stored here. The discovery prompt reads it through
            // getTrustMethod and then places it in the model.
            this.trustMethod = trustMethod;
            commandBuilder.setArgument(trustMethodArgument, keyStorePath);
        }

        @Override
        void summarize(final TableBuilder builder) {
            builder.startRow();
            builder.appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUST_METHOD.get());
            switch (getSelectedValue()) {
            case "JVM Trust Manager":
                builder.appendCell(INFO_SETUP_INTERACTIVE_USE_JVM_TRUSTSTORE.get());
                break;
            case "BLIND_TRUST":
                builder.appendCell(INFO_SETUP_INTERACTIVE_USE_BLIND_TRUST.get());
                break;
            case "PKCS12":
                summarizeFileBasedTrustStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS12_TRUSTSTORE.get());
                break;
            case "JCEKS":
                summarizeFileBasedTrustStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_JCE_TRUSTSTORE.get());
                break;
            case "JKS":
                summarizeFileBasedTrustStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_JKS_TRUSTSTORE.get());
                break;
            default:
                throw new IllegalArgumentException("Invalid trust method: " + getSelectedValue());
            }
        }

        private void summarizeFileBasedTrustStore(final TableBuilder builder, final LocalizableMessage message) {
            builder.appendCell(message);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUSTSTORE_FILE.get(), keyStorePath);
            // The trust store password row uses the prompt object, so it is masked, or shown as
            // the no-password label when empty.
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUSTSTORE_PWD.get(), keyStorePwdPrompt);
        }

        private TrustStore getTrustMethod() {
            return trustMethod;
        }
    }

    /**
     * Generic prompts to setup a discovery mechanism, concrete classes implement
     * mechanisms specific servers prompt and model update.
     *
     * @param <T>
     *            The mechanism model.
     */
    @SuppressWarnings("javadoc")
    private abstract class DiscoveryMechanismPrompt<T extends ServiceDiscoveryMechanism<T>> implements Prompt {
        private final MultiOptionPrompt<ConnectionSecurity> connectionSecurityPrompt;
        private final TrustMethodPrompt trustMethodPrompt;

        DiscoveryMechanismPrompt(final LocalizableMessage trustMethodPromptMsg) {
            connectionSecurityPrompt = new MultiOptionPrompt<>(SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY.get(),
                    Arrays.asList(
                            Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_SSL.get(),
                                    ConnectionSecurity.SSL),
                            Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_STARTTLS.get(),
                                    ConnectionSecurity.STARTTLS),
                            Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_CONNECTION_SECURITY_NONE.get(),
                                    ConnectionSecurity.NONE)));
            trustMethodPrompt = new TrustMethodPrompt(trustMethodPromptMsg);
        }

        @Override
        public void prompt() throws ClientException {
            promptForServers();
            promptForConnectionSecurity();
            promptForTrustStore();
            promptForAdditionalData();
        }

        private void promptForConnectionSecurity() throws ClientException {
            // SSL and StartTLS arguments are removed before asking, so only the new choice can
            // appear.
            commandBuilder.removeArguments(proxyUsingSslArgument(), proxyUsingStartTlsArgument());
            println();
            connectionSecurityPrompt.prompt();
            final ConnectionSecurity connectionSecurity = getConnectionSecurity();
            // The model receives the choice before any argument is added. NONE adds no argument.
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

        private void promptForTrustStore() throws ClientException {
            // Trust arguments are cleared even when no trust store is needed. Switching to no
            // security therefore drops earlier trust options from the command line.
            trustMethodPrompt.resetCommandLineArguments();
            println();
            if (isTrustStoreRequired()) {
                trustMethodPrompt.prompt();
                getModel().trustStore(trustMethodPrompt.getTrustMethod());
            }
        }

        void promptForAdditionalData() throws ClientException {
            // Some mechanisms needs additional prompts, allow skipping it
        }

        /** Append the summary servers, connection security and trust store method. */
        void summarize(final TableBuilder builder) {
            summarizeServers(builder);
            summarizeSecurity(builder);
            summarizeAdditionalData(builder);
        }

        private void summarizeSecurity(final TableBuilder builder) {
            builder.startRow();
            builder.appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_CONNECTION_SECURITY.get());
            builder.appendCell(getConnectionSecuritySummary());
            // Trust rows are added only when a trust store was asked for, matching what was
            // prompted.
            if (isTrustStoreRequired()) {
                trustMethodPrompt.summarize(builder);
            }
        }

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

        ConnectionSecurity getConnectionSecurity() {
            return connectionSecurityPrompt.getSelectedValue();
        }

        void summarizeAdditionalData(final TableBuilder builder) {
            // Allow skipping this step
        }

        abstract boolean isTrustStoreRequired();

        abstract void promptForServers() throws ClientException;

        abstract void summarizeServers(final TableBuilder builder);

        abstract T getModel();
    }

    /**
     * Discovers servers from static lists: primary servers and optional secondary servers. A trust
     * store is needed only when the connection is secured.
     */
    private final class StaticDiscoveryMechanismPrompt extends DiscoveryMechanismPrompt<StaticMechanism> {
        private StaticMechanism mechanismModel;

        final ServersPrompt primaryServersPrompt =
                new ServersPrompt(INFO_SETUP_INTERACTIVE_PROMPT_PRIMARY_SERVER_HOST.get(),
                        INFO_SETUP_INTERACTIVE_PROMPT_PRIMARY_SERVER_PORT.get(),
                        INFO_SETUP_INTERACTIVE_PROMPT_ADD_PRIMARY_SERVER.get(),
                        INFO_SETUP_INTERACTIVE_SUMMARIZE_PRIMARY_SERVER.get(), staticPrimaryServersArgument());

        final ServersPrompt secondaryServersPrompt =
                new ServersPrompt(INFO_SETUP_INTERACTIVE_PROMPT_SECONDARY_SERVER_HOST.get(),
                        INFO_SETUP_INTERACTIVE_PROMPT_SECONDARY_SERVER_PORT.get(),
                        INFO_SETUP_INTERACTIVE_PROMPT_ADD_SECONDARY_SERVER.get(),
                        INFO_SETUP_INTERACTIVE_SUMMARIZE_SECONDARY_SERVER.get(), staticSecondaryServersArgument());

        private final BooleanPrompt addSecondaryServers =
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_ADD_SECONDARY_SERVERS.get(), true);

        private StaticDiscoveryMechanismPrompt() {
            super(INFO_SETUP_INTERACTIVE_TRUST_METHOD_DIRECTORY_SERVERS.get());
        }

        @Override
        boolean isTrustStoreRequired() {
            return !ConnectionSecurity.NONE.equals(getConnectionSecurity());
        }

        @Override
        public void promptForServers() throws ClientException {
            // A fresh mechanism model is created on each run. The server prompts keep their
            // answers, so they reappear as defaults.
            mechanismModel = staticServiceDiscoveryMechanism();
            printlnSurroundedByBlankLines(
                    SetupMessages.INFO_SETUP_INTERACTIVE_STATIC_DISCOVERY_MECHANISM_HELP.get());
            primaryServersPrompt.prompt();
            println();
            addSecondaryServers.prompt();
            if (addSecondaryServers.getSelectedValue()) {
                secondaryServersPrompt.prompt();
            }
            // Declining secondary servers puts an empty list into the model, even if secondary
            // servers were entered in an earlier pass.
            mechanismModel.primaryServers(primaryServersPrompt.getValues())
                    .secondaryServers(addSecondaryServers.getSelectedValue()
                            ? secondaryServersPrompt.getValues() : new ArrayList<Server>());
        }

        @Override
        void summarizeServers(final TableBuilder builder) {
            primaryServersPrompt.summarize(builder);
            if (addSecondaryServers.getSelectedValue()) {
                secondaryServersPrompt.summarize(builder);
            } else {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_NO_SECONDARY_SERVERS.get());
            }
        }

        @Override
        StaticMechanism getModel() {
            return mechanismModel;
        }
    }

    /**
     * Discovers servers through replication servers, authenticating with a bind DN and password; a
     * trust store is always required. An optional preferred group id controls fail-over.
     */
    private final class ReplicationDiscoveryMechanismPrompt extends DiscoveryMechanismPrompt<ReplicationMechanism> {
        private static final String NO_PREFERRED_GROUP_ID = "";
        private final SubCommand<?> subCommand;
        private final PasswordPrompt bindPasswordPrompt =
                new PasswordPrompt(INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_BIND_PWD.get());
        /**
         * While true, the bind DN default follows the root user DN. Once the user enters a
         * different DN it becomes false and stays false, and the previous bind DN is offered
         * instead.
         */
        private boolean useRootUserDn = true;
        private StringPrompt bindDnPrompt;
        private ReplicationMechanism mechanismModel;

        private final ServersPrompt replicationServersPrompt =
                new ServersPrompt(INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_SERVER_HOST.get(),
                        INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_SERVER_ADMINISTRATION_PORT.get(),
                        INFO_SETUP_INTERACTIVE_PROMPT_ADD_REPLICATION_SERVER.get(),
                        INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATION_SERVER.get(), replicationServersArgument());

        private final StringPrompt preferredGroupIdPrompt =
                new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_GROUP_ID.get(), NO_PREFERRED_GROUP_ID) {
                    @Override
                    void validateInput(final String value) {
                        // Empty group id is used to represent no fail-over
                        if (NO_PREFERRED_GROUP_ID.equals(value)) {
                            mechanismModel.noFailOver();
                        } else {
                            mechanismModel.primaryGroupId(value);
                            commandBuilder.setArgument(replicationPreferredGroupIdArgument(), value);
                        }
                    }
                };

        private ReplicationDiscoveryMechanismPrompt(final SubCommand<?> subCommand) {
            super(INFO_SETUP_INTERACTIVE_TRUST_METHOD_ALL_REMOTE_SERVERS.get());
            this.subCommand = Reject.checkNotNull(subCommand);
        }

        @Override
        boolean isTrustStoreRequired() {
            return true;
        }

        @Override
        public void promptForServers() throws ClientException {
            mechanismModel = replicationServiceDiscoveryMechanism();
            replicationServersPrompt.prompt();
            mechanismModel.replicationServers(replicationServersPrompt.getValues());
        }

        @Override
        void promptForAdditionalData() throws ClientException {
            println();
            promptForReplicationBindDn();
            promptForReplicationBindPassword();

            printlnSurroundedByBlankLines(INFO_SETUP_INTERACTIVE_INTRODUCTION_REPLICATION_GROUP_ID.get());
            preferredGroupIdPrompt.prompt();
        }

        private void promptForReplicationBindDn() throws ClientException {
            // A new prompt is built on each run, because its default may change between the root
            // DN and the last bind DN.
            bindDnPrompt = new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_REPLICATION_BIND_DN.get(),
                    useRootUserDn ? subCommand.getUserRootDn() : bindDnPrompt.getSelectedValue()) {
                @Override
                void validateInput(final String bindDn) throws ArgumentException {
                    mechanismModel.bindDn(bindDn);
                    commandBuilder.setArgument(replicationBindDnArgument(), bindDn);
                }
            };
            bindDnPrompt.prompt();
            // For example, if the root DN is kept, the flag stays true. If cn=repl is typed, it
            // becomes false, and the next run offers cn=repl.
            useRootUserDn &= bindDnPrompt.getSelectedValue().equals(subCommand.getUserRootDn());
        }

        private void promptForReplicationBindPassword() throws ClientException {
            bindPasswordPrompt.prompt();
            final String password = bindPasswordPrompt.getSelectedValue();
            try {
                // An empty bind password falls back to the root user password. The command line
                // still shows a mask either way.
                mechanismModel.bindPassword(clearTextPassword(
                        password.isEmpty() ? subCommand.getUserRootPassword() : password));
            } catch (ArgumentException unlikely) {
                throw new ClientException(ReturnCode.ERROR_UNEXPECTED, unlikely.getMessageObject(), unlikely);
            }
            commandBuilder.setArgument(replicationBindPasswordArgument(), "******");
        }

        @Override
        void summarizeServers(final TableBuilder builder) {
            replicationServersPrompt.summarize(builder);
        }

        @Override
        void summarizeAdditionalData(final TableBuilder builder) {
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATION_BIND_DN.get(), bindDnPrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATION_BIND_PWD.get(), "******"); // Never displays password

            final String preferredGroupId = preferredGroupIdPrompt.getSelectedValue();
            // The sentinel value produces a no-fail-over row; any other value is shown as the
            // group id.
            if (NO_PREFERRED_GROUP_ID.equals(preferredGroupId)) {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_NO_FAILOVER.get());
            } else {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATION_GROUP_ID.get(), preferredGroupIdPrompt);
            }
        }

        @Override
        ReplicationMechanism getModel() {
            return mechanismModel;
        }
    }

    private enum RouteStrategy {
        ROUTE_ALL, ROUTE_BASE_DNS
    }

    // @Checkstyle:off
    private final class ProxyServerSetupSubCommand extends FrontEndServerSetupSubCommand<ProxyServerSetup> {
        private final ProxyServerSetup model =
                ProxyServerSetup.newProxyServerSetup().proxyBackendName("proxyRoot");

        /**
         * The replication mechanism is given this subcommand so that it can read the root DN and
         * root password as defaults.
         */
        private final DiscoveryMechanismPrompt<ReplicationMechanism> replicationMechanism =
                new ReplicationDiscoveryMechanismPrompt(this);
        private final DiscoveryMechanismPrompt<StaticMechanism> staticMechanism = new StaticDiscoveryMechanismPrompt();

        private final MultiOptionPrompt<DiscoveryMechanismPrompt<?>> discoveryMechanismsSelectionPrompt =
                new MultiOptionPrompt<>(INFO_SETUP_INTERACTIVE_PROMPT_DISCOVERY_MECHANISM.get(),
                        Arrays.asList(
                                Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_REPLICATION_MECHANISM.get(),
                                        replicationMechanism),
                                Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_STATIC_MECHANISM.get(),
                                        staticMechanism)));
        private DiscoveryMechanismPrompt<?> selectedMechanism;

        private final StringPrompt proxyUserBindDnPrompt =
                new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_PROXY_USER_BIND_DN.get(), "cn=proxy") {
                    @Override
                    void validateInput(final String proxyBindDn) throws ArgumentException {
                        model.proxyBindDn(proxyBindDn);
                        commandBuilder.setArgument(proxyUserBindDnArgument(), proxyBindDn);
                    }
                };
        private final PasswordPrompt proxyUserBindPasswordPrompt =
                new PasswordPrompt(INFO_SETUP_INTERACTIVE_PROMPT_PROXY_USER_BIND_PWD.get()) {
                    @Override
                    void validateInput(final String password) throws ArgumentException {
                        // The proxy user must have a non-empty password. The model gets it in
                        // clear text, while the command line shows a mask.
                        if (password.isEmpty()) {
                            throw new ArgumentException(ERROR_SETUP_INTERACTIVE_EMPTY_PROXY_PASSWORD.get());
                        }
                        model.proxyBindPassword(clearTextPassword(password));
                        commandBuilder.setArgument(proxyUserBindPasswordArgument(), "******");
                    }
                };

        private final MultiOptionPrompt<RouteStrategy> routingStrategyPrompt =
                new MultiOptionPrompt<>(INFO_SETUP_INTERACTIVE_PROMPT_ROUTING_STRATEGY.get(),
                        Arrays.asList(
                                Menu.option(INFO_SETUP_INTERACTIVE_ROUTE_ALL.get(), RouteStrategy.ROUTE_ALL),
                                Menu.option(INFO_SETUP_INTERACTIVE_ROUTE_BASE_DNS.get(), RouteStrategy.ROUTE_BASE_DNS)));

        private final MultiValuePrompt<Dn> baseDnsToRoutePrompt =
                new MultiValuePrompt<Dn>(INFO_SETUP_INTERACTIVE_ADD_BASE_DN_TO_ROUTE.get(),
                        INFO_SETUP_INTERACTIVE_SUMMARIZE_BASE_DN_TO_ROUTE.get(), routeBaseDnsArgument()) {
                @Override
                Dn readNewValue(final Dn defaultValue) throws ClientException {
                    final DnPrompt baseDnToRoutePrompt = new DnPrompt(
                            INFO_SETUP_INTERACTIVE_PROMPT_BASE_DN_TO_ROUTE.get(), defaultValue) {
                        @Override
                        void validateInput(final Dn value) throws ArgumentException {
                            // validateDn rejects an unusable DN with
                            // ERR_SETUP_BASE_DN_TO_ROUTE_EMPTY, which makes the DN prompt ask
                            // again.
                            validateDn(value, ERR_SETUP_BASE_DN_TO_ROUTE_EMPTY);
                        }
                    };
                    baseDnToRoutePrompt.prompt();
                    return baseDnToRoutePrompt.getSelectedValue();
                }
            };

        @Override
        ProxyServerSetup getModel() {
            return model;
        }

        @Override
        void resetParameters() {
            // Clears arguments from both groups. The model is updated again as the groups are
            // re-asked.
            resetDiscoveryMechanismParameters();
            resetProxyBackendParameters();
        }

        private void resetDiscoveryMechanismParameters() {
            commandBuilder.removeArguments(staticPrimaryServersArgument(), staticSecondaryServersArgument(),
                    replicationServersArgument(), replicationBindDnArgument(), replicationBindPasswordArgument(),
                    replicationPreferredGroupIdArgument());
        }

        private void resetProxyBackendParameters() {
            commandBuilder.removeArguments(proxyUserBindDnArgument(), proxyUserBindPasswordArgument(),
                    routeBaseDnsArgument(), loadBalancingAlgorithmArgument());
        }

        @Override
        void promptForSubCommandParameters() throws ClientException {
            promptForDiscoveryMechanism();
            promptForProxyBackend();
        }

        private void promptForDiscoveryMechanism() throws ClientException {
            resetDiscoveryMechanismParameters();
            printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_SUMMARIZE_DISCOVERY_MECHANISM.get());
            discoveryMechanismsSelectionPrompt.prompt();
            println();
            // The chosen prompt runs its own flow, and its model becomes the proxy's discovery
            // mechanism. A rejection by the model is reported as unexpected.
            selectedMechanism = discoveryMechanismsSelectionPrompt.getSelectedValue();
            selectedMechanism.prompt();
            try {
                getModel().serviceDiscoveryMechanism(selectedMechanism.getModel());
            } catch (ArgumentException unlikely) {
                throw new ClientException(ReturnCode.ERROR_UNEXPECTED, unlikely.getMessageObject(), unlikely);
            }
            println();
            final TableBuilder builder = newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_SUMMARIZE_DISCOVERY_MECHANISM.get());
            selectedMechanism.summarize(builder);
            printSummaryTable(builder);
            // Rejecting the summary resets the discovery arguments and re-asks the whole discovery
            // group.
            if (!askForGroupConfirmation()) {
                promptForDiscoveryMechanism();
            }
            println();
        }

        private void promptForProxyBackend() throws ClientException {
            resetProxyBackendParameters();
            printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_SUMMARIZE_PROXY_BACKEND.get());
            println(INFO_SETUP_INTERACTIVE_INTRODUCTION_PROXY_CREDENTIALS.get());
            println();
            // The bind DN defaults to "cn=proxy" the first time. Both credentials are asked before
            // routing and load balancing.
            proxyUserBindDnPrompt.prompt();
            proxyUserBindPasswordPrompt.prompt();
            println();
            promptForRoutingStrategy();
            println();
            loadBalancingAlgorithmPrompt.prompt();
            println();
            final TableBuilder builder = newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_SUMMARIZE_PROXY_BACKEND.get());
            summarizeProxyBackend(builder);
            printSummaryTable(builder);
            if (!askForGroupConfirmation()) {
                promptForProxyBackend();
            }
        }

        private void promptForRoutingStrategy() throws ClientException {
            routingStrategyPrompt.prompt();
            final RouteStrategy routingStrategy = routingStrategyPrompt.getSelectedValue();
            switch (routingStrategy) {
            // Routing everything needs no more input. Routing by base DN asks for a list, which is
            // converted to an array for the model.
            case ROUTE_ALL:
                model.routingStrategy(routeAll());
                break;
            case ROUTE_BASE_DNS:
                println();
                baseDnsToRoutePrompt.prompt();
                try {
                    model.routingStrategy(
                            routeBaseDns(baseDnsToRoutePrompt.getValues().toArray(new Dn[0])));
                } catch (ArgumentException unlikely) {
                    throw new ClientException(ReturnCode.ERROR_UNEXPECTED, unlikely.getMessageObject(), unlikely);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid routing strategy value: " + routingStrategy);
            }
        }

        @Override
        void appendSubCommandParametersSummary(final TableBuilder builder) {
            // selectedMechanism is set only once discovery has been prompted, so this summary must
            // come after promptForSubCommandParameters.
            selectedMechanism.summarize(builder);
            summarizeProxyBackend(builder);
        }

        private void summarizeProxyBackend(final TableBuilder builder) {
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_PROXY_USER_BIND_DN.get(), proxyUserBindDnPrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_PROXY_USER_BIND_PWD.get(), proxyUserBindPasswordPrompt);
            summarizeRoutingStrategy(builder);
            summarizeLoadBalancingAlgorithm(builder);
        }

        private void summarizeLoadBalancingAlgorithm(final TableBuilder builder) {
            builder.startRow();
            builder.appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_LOAD_BALANCING_ALGORITHM.get());
            final LoadBalancingAlgorithm algorithm = loadBalancingAlgorithmPrompt.getSelectedValue();
            switch (algorithm) {
            case AFFINITY:
                builder.appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_AFFINITY_ALGORITHM.get());
                break;
            case LEAST_REQUESTS:
                builder.appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_LEAST_REQUESTS_ALGORITHM.get());
                break;
            default:
                // Only the two algorithms offered by the menu can reach this switch.
                throw new IllegalArgumentException("Invalid load balancing algorithm value: " + algorithm);
            }
        }

        private void summarizeRoutingStrategy(final TableBuilder builder) {
            final RouteStrategy routingStrategy = routingStrategyPrompt.getSelectedValue();
            switch (routingStrategy) {
            case ROUTE_ALL:
                builder.appendRow(INFO_SETUP_INTERACTIVE_ROUTE_ALL.get());
                break;
            case ROUTE_BASE_DNS:
                baseDnsToRoutePrompt.summarize(builder);
                break;
            default:
                throw new IllegalArgumentException("Invalid routing strategy value: " + routingStrategy);
            }
        }

        /**
         * Although it is declared after the methods, this is an instance field initialized at
         * construction. Its validateInput writes the algorithm to the model and to the command
         * line.
         */
        private final MultiOptionPrompt<LoadBalancingAlgorithm> loadBalancingAlgorithmPrompt =
                new MultiOptionPrompt<LoadBalancingAlgorithm>(INFO_SETUP_INTERACTIVE_PROMPT_LOAD_BALANCING_ALGORITHM.get(),
                        Arrays.asList(
                                Menu.option(INFO_SETUP_INTERACTIVE_AFFINITY_ALGORITHM.get(),
                                        LoadBalancingAlgorithm.AFFINITY),
                                Menu.option(INFO_SETUP_INTERACTIVE_LEAST_REQUESTS_ALGORITHM.get(),
                                        LoadBalancingAlgorithm.LEAST_REQUESTS))) {
                    @Override
                    void validateInput(final LoadBalancingAlgorithm algorithm) {
                        model.loadBalancingAlgorithm(algorithm);
                        commandBuilder.setArgument(loadBalancingAlgorithmArgument(), algorithm);
                    }
                };
    }
    // @Checkstyle:on

    enum TopologyType {
        FIRST_SERVER, JOIN_EXISTING
    }

    /**
     * Chooses whether the replication server starts a new topology or joins an existing one.
     * Joining connects to a named replication server with the root password, lists its replicated
     * domains, and lets the user keep all or some of them. Domains the user refuses are remembered
     * as no-defaults for later runs.
     */
    private final class TopologyPrompt extends MultiOptionPrompt<TopologyType> {
        private final ServerPrompt rsPrompt = new ServerPrompt(
                INFO_SETUP_INTERACTIVE_TOPOLOGY_RS_HOST.get(), null,
                INFO_SETUP_INTERACTIVE_TOPOLOGY_RS_ADMIN_PORT.get(), null);
        private final MultiOptionPrompt<Boolean> replicateAllAvailableDomainsPrompt = new MultiOptionPrompt<>(LocalizableMessage.EMPTY,
                Arrays.asList(
                        Menu.option(INFO_SETUP_INTERACTIVE_REPLICATE_ALL_DOMAIN.get(), true),
                        Menu.option(INFO_SETUP_INTERACTIVE_SPECIFY_DOMAIN_NAMES.get(), false)));
        /**
         * A sorted set, so domains are listed and asked in a stable order.
         */
        private final Set<Dn> selectedDomainsDns = new TreeSet<>();
        private final Set<Dn> domainsExcludedAfterPrompt = new HashSet<>();
        private ReplicationServerSetup.Topology selectedTopology;
        private String adminPwd;

        private TopologyPrompt(final LocalizableMessage question, final List<Option<TopologyType>> options) {
            super(question, options);
        }

        /**
         * Must be called before prompting. It sets the password used to connect, and clears the
         * domains while keeping the remembered refusals.
         */
        private void reset(final String adminPassword) {
            selectedDomainsDns.clear();
            adminPwd = adminPassword;
        }

        @Override
        void validateInput(final TopologyType topologyChoice) throws ArgumentException {
            switch (topologyChoice) {
            case FIRST_SERVER:
                this.selectedTopology = ReplicationServerSetup.asFirstServerInTopology();
                break;
            case JOIN_EXISTING:
                final ReplicationServerSetup.ExistingTopology existingTopology = ReplicationServerSetup.existingTopology();
                printlnSurroundedByBlankLines(INFO_SETUP_INTERACTIVE_INTRODUCTION_TOPOLOGY_RS.get());
                promptForTopologyRs(existingTopology);
                println();
                promptForTopologyDomains(existingTopology);
                this.selectedTopology = existingTopology;
                break;
            default:
                break;
            }
        }

        private void promptForTopologyRs(final ReplicationServerSetup.ExistingTopology topology)
                throws ArgumentException {
            try {
                rsPrompt.prompt();
            } catch (final ClientException e) {
                throw new RuntimeException(e); // Never happen
            }
            final HostPort rs = rsPrompt.getServer().getHostPort();

            validateConnectionToRs(rs); // Make sure at least the credentials are correct

            // The joined topology is configured with blind trust, and the command line adds the
            // trust-all flag to match.
            topology.replicationServer(rs.getHost(), rs.getPort())
                .trustStore(useBlindTrust());
            commandBuilder.addArgumentAndValue(replicationServerArgument(), rs);
            commandBuilder.addArgument(CommonArguments.trustAllArgument());
        }

        private void validateConnectionToRs(final HostPort rs) throws ArgumentException {
            try {
                SetupUtils.validateReplicationServer(rs, options(), adminPwd);
            } catch (final SetupException e) {
                throw new ArgumentException(e.getMessageObject(), e);
            }
        }

        private Options options() {
            try {
                // Certificates are accepted interactively through a prompting trust manager, using
                // the JVM's default key manager; connections time out after 30 seconds.
                return Options.defaultOptions()
                        .set(LdapConnectionFactory.SSL_OPTIONS,
                                SslOptions.newSslOptions(useJvmDefaultKeyManager(),
                                        new PromptingTrustManager(SetupInteractive.this)))
                        .set(LdapConnectionFactory.CONNECT_TIMEOUT, duration(30L, SECONDS));
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(e); // Never happen
            }
        }

        /*
         * @Checkstyle:off
         */
        private void promptForTopologyDomains(final ReplicationServerSetup.ExistingTopology existingTopology) {
            // When the server reports no domains, nothing is asked and no domains are set on the
            // topology.
            collectAvailableDomains(selectedDomainsDns, rsPrompt.getServer().getHostPort());
            if (selectedDomainsDns.isEmpty()) {
                return;
            }
            try {
                // The question embeds the quoted list of discovered domains, so its text is set
                // before each prompt.
                replicateAllAvailableDomainsPrompt
                    .setPromptMessage(INFO_SETUP_INTERACTIVE_AVAILABLE_DOMAINS.get(selectedDomainsAsPrintableString()));
                replicateAllAvailableDomainsPrompt.prompt();
                final Boolean replicateAllDomains = replicateAllAvailableDomainsPrompt.getSelectedValue();

                if (replicateAllDomains) {
                    addSelectedDomainsToModel(existingTopology);
                } else {
                    promptForDomainsToReplicate(existingTopology);
                }
            } catch (ClientException e) {
                throw new RuntimeException(e); // Never happen
            }
        }

        private void collectAvailableDomains(final Set<Dn> selectedDomainsDns, final HostPort rs) {
            try {
                // Admin data and schema suffixes are filtered out, so the user is never asked
                // about them.
                getTopologySuffixes(replicationContext, rs, adminPwd).stream()
                // These suffixes should never be replicated
                    .map(SuffixDescriptor::getDN)
                    .filter(dn -> !ADMIN_DATA_DN.equals(dn) && !SCHEMA_DN.equals(dn))
                    .forEach(selectedDomainsDns::add);
            } catch (LdapException unlikely) {
                throw new RuntimeException(unlikely);
            }
        }

        //@Checkstyle:on

        private void promptForDomainsToReplicate(final ReplicationServerSetup.ExistingTopology existingTopology) throws ClientException {
            // An explicit iterator is used so that a refused domain can be removed from the set
            // while the loop runs. Each domain defaults to yes unless it was refused in an earlier
            // pass; accepted domains become base DN arguments.
            for (final Iterator<Dn> it = selectedDomainsDns.iterator(); it.hasNext();) {
                final Dn domain = it.next();
                final BooleanPrompt replicateDomain = new BooleanPrompt(
                        INFO_SETUP_INTERACTIVE_PROMPT_DOMAIN_BASE_DN.get(domainAsPrintableString(domain)),
                        !domainsExcludedAfterPrompt.contains(domain)) {
                    @Override
                    void validateInput(final Boolean replicateDomain) {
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

            // Do not allow removing admin data
            if (selectedDomainsDns.isEmpty()) {
                // This keeps the set from ever being empty when the model is updated, and
                // summarizeDomainsToReplicate reports it as no domain replicated.
                commandBuilder.addArgumentAndValue(baseDnsArgument(), ADMIN_DATA_DN);
                selectedDomainsDns.add(ADMIN_DATA_DN);
            }
            addSelectedDomainsToModel(existingTopology);
        }

        private void addSelectedDomainsToModel(final ReplicationServerSetup.ExistingTopology topology) {
            try {
                topology.replicateDomainBaseDns(selectedDomainsDns);
            } catch (ArgumentException unlikely) {
                throw new RuntimeException(unlikely); // Never happen
            }
        }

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
            default:
                break;
            }
        }

        private void summarizeDomainsToReplicate(final TableBuilder builder) {
            // Do not display the admin data domain
            if (selectedDomainsDns.isEmpty() || selectedDomainsDns.contains(ADMIN_DATA_DN)) {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_NO_DOMAIN_REPLICATED.get());
            } else {
                builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_REPLICATED_DOMAINS.get(),
                        selectedDomainsAsPrintableString());
            }
        }

        private String selectedDomainsAsPrintableString() {
            return Strings.joinAsString(", ", selectedDomainsDns.stream().map(this::domainAsPrintableString)
                    .collect(Collectors.toList()));
        }

        private String domainAsPrintableString(final Dn dn) {
            // For example, dc=example,dc=com is shown as "dc=example,dc=com" with its quotes.
            return "\"" + dn + "\"";
        }

        private Topology getSelectedTopology() {
            return selectedTopology;
        }
    }

    /**
     * Adds the replication server parameters: the replication port, secure connections, and the
     * topology choice. It has no listeners of its own beyond the general HTTP and HTTPS pair.
     */
    private final class ReplicationServerSetupSubCommand extends SubCommand<ReplicationServerSetup> {
        private final ReplicationServerSetup model = ReplicationServerSetup.newReplicationServerSetup();
        private final IntegerPrompt replicationPortPrompt =
                new IntegerPrompt(INFO_SETUP_INTERACTIVE_REPLICATION_PORT.get(), DEFAULT_REPLICATION_PORT) {
                    @Override
                    void validateInput(final Integer replicationPort) throws ArgumentException {
                        model.replicationPort(replicationPort);
                        commandBuilder.setArgument(replicationPortArgument(), replicationPort);
                    }
                };

        private final BooleanPrompt secureReplicationPrompt =
                new BooleanPrompt(INFO_SETUP_INTERACTIVE_SECURE_REPLICATION.get(), true) {
                    @Override
                    void validateInput(final Boolean secureReplication) {
                        model.secureConnections(secureReplication);
                        commandBuilder.setBooleanArgument(secureReplicationArgument(), secureReplication);
                    }
                };

        /**
         * The join option is visible only when the server will start. Visibility is checked each
         * time the menu is built, which happens after the general group has answered that
         * question.
         */
        private final Option<TopologyType> joinExistingTopo =
                Menu.option(INFO_SETUP_INTERACTIVE_JOIN_EXISTING.get(), TopologyType.JOIN_EXISTING)
                    .visible(this::serverShouldStart);

        private final TopologyPrompt topologyPrompt = new TopologyPrompt(INFO_SETUP_INTERACTIVE_TOPOLOGY.get(),
                Arrays.asList(
                        Menu.option(INFO_SETUP_INTERACTIVE_FIRST_SERVER.get(), TopologyType.FIRST_SERVER),
                        joinExistingTopo));

        @Override
        ReplicationServerSetup getModel() {
            return model;
        }

        @Override
        void resetParameters() {
            commandBuilder.removeArguments(replicationPortArgument(), secureReplicationArgument(),
                    replicationServerArgument(), CommonArguments.trustAllArgument(), baseDnsArgument());
            // Besides removing arguments, this puts the model back to first-server topology, so a
            // rejected or restarted pass does not keep an earlier join.
            replicationServerJoin(ReplicationServerSetup.asFirstServerInTopology());
        }

        @Override
        void promptForSubCommandParameters() throws ClientException {
            resetParameters();
            printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_SUMMARIZE_RS_SUBCOMMAND.get());

            replicationPortPrompt.prompt();
            if (productionModeSelected()) {
                // Production mode forces secure replication on without asking.
                secureReplicationPrompt.enforceSelected();
            } else {
                secureReplicationPrompt.prompt();
            }
            println();
            promptForTopology();

            println();
            final TableBuilder builder = newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_SUMMARIZE_RS_SUBCOMMAND.get());
            appendSubCommandParametersSummary(builder);
            printSummaryTable(builder);
            if (!askForGroupConfirmation()) {
                promptForSubCommandParameters();
            }
        }

        private void promptForTopology() throws ClientException {
            topologyPrompt.reset(getUserRootPassword());
            // A server that will not start cannot join, so the warning is printed. With the join
            // option hidden, the topology prompt then picks first server without showing a menu.
            if (!serverShouldStart()) {
                printlnSurroundedByBlankLines(WARN_SETUP_INTERACTIVE_CANNOT_JOIN_TOPOLOGY_IF_NO_START.get());
            }
            topologyPrompt.prompt();
            replicationServerJoin(topologyPrompt.getSelectedTopology());
        }

        private void replicationServerJoin(final Topology topology) {
            try {
                model.join(topology);
            } catch (ArgumentException unlikely) {
                throw new RuntimeException(unlikely); // Never happen
            }
        }

        @Override
        void appendSubCommandParametersSummary(final TableBuilder builder) {
            builder.appendRow(INFO_SETUP_INTERACTIVE_REPLICATION_PORT.get(), replicationPortPrompt);
            builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_SECURE_REPLICATION.get(), secureReplicationPrompt);
            topologyPrompt.summarize(builder);
        }

        @Override
        void promptForSubCommandListeners() {
            // No listeners to prompt for replication server
        }

        @Override
        void appendSubCommandListenersSummary(final TableBuilder builder) {
            // No listeners to summarize for replication server subcommand
        }
    }

    private enum InstanceType {
        /**
         * Each constant carries the subcommand name written after the setup tool path in the
         * equivalent command.
         */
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

    private interface Prompt {
        /**
         * Implementations either finish with their value stored, or throw a ClientException once
         * the user has used up their tries.
         */
        void prompt() throws ClientException;
    }

    /**
     * Replaced whenever the instance type is chosen, so it must be chosen before any other prompt
     * writes to it.
     */
    private CommandBuilder commandBuilder = new CommandBuilder();

    /**
     * Set by promptForInstanceType; getModel, the summary and start-over all read it.
     */
    private SubCommand<?> selectedSubCommand;
    private final DirectoryServerSetupSubCommand directoryServerSetupSubCommand;
    private final ProxyServerSetupSubCommand proxyServerSetupSubCommand;
    private final ReplicationServerSetupSubCommand rsSetupSubCommand;
    /**
     * Used when listing the suffixes of an existing topology.
     */
    private final ReplicationContext replicationContext;

    /**
     * Switches between the three subcommands; the instance type is the first question of each
     * pass.
     */
    private final MultiOptionPrompt<InstanceType> instanceTypePrompt = new MultiOptionPrompt<>(
            SetupMessages.INFO_SETUP_INTERACTIVE_PROMPT_INSTANCE_TYPE.get(),
            Arrays.asList(
                    Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_DIRECTORY_SERVER_TYPE.get(),
                            InstanceType.DIRECTORY_SERVER),
                    Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_PROXY_SERVER_TYPE.get(),
                            InstanceType.PROXY_SERVER),
                    Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_RS_TYPE.get(), InstanceType.REPLICATION_SERVER)));

    private final SetupCli setupApplication;

    /**
     * All three subcommands are built up front, so each one keeps its answers if the user starts
     * over and switches instance type.
     */
    SetupInteractive(final SetupCli setupApplication, final PrintStream out) {
        super(out, out);
        this.setupApplication = Reject.checkNotNull(setupApplication);
        this.directoryServerSetupSubCommand = new DirectoryServerSetupSubCommand();
        this.proxyServerSetupSubCommand = new ProxyServerSetupSubCommand();
        this.rsSetupSubCommand = new ReplicationServerSetupSubCommand();
        this.replicationContext = new IntegerReplicationContext();
    }

    @Override
    public ReturnCode run(final String... args) throws ClientException {
        // Command-line arguments are refused; parsing an empty argument list only prepares the
        // tool's own parser state.
        if (args.length != 0) {
            throw new IllegalStateException("Interactive setup tool does not allow command line arguments");
        }
        parseArguments(new ArgumentParser(SetupInteractive.class.getName(), LocalizableMessage.EMPTY), new String[0]);
        final Path installPath = Installation.installPath();
        // An existing installation at the install path stops the tool before any question is
        // asked.
        if (SetupUtils.serverAlreadyInstalled(installPath)) {
            throw new ClientException(ReturnCode.ERROR_SERVER_ALREADY_INSTALLED,
                    SetupMessages.ERR_SETUP_INTERACTIVE_INSTANCE_ALREADY_CONFIGURED.get(installPath));
        }
        try {
            runInteractiveSetup();
            // The model reaches the application only after the user picks run. Any
            // ClientException, including a cancel, leaves with ERROR_USER_DATA.
            setupApplication.setModel(getModel());
        } catch (final ClientException e) {
            throw toClientException(e);
        }
        return ReturnCode.SUCCESS;
    }

    private enum Action {
        RUN_SETUP,
        PROMPT_AGAIN,
        EXIT
    }

    private void runInteractiveSetup() throws ClientException {
        // The license is shown before the home screen, and refusing it ends the session before any
        // setup question.
        printAndAcceptLicenseIfNeeded();
        printlnNoWrap(SetupMessages.INFO_SETUP_INTERACTIVE_HOME_SCREEN.get(BuildVersion.binaryVersion().toStringNoRevision()));
        println();
        runInteractiveSetupCore();

        // Run is pinned as the default, so pressing Enter at the final menu always proceeds.
        final Option<Action> runSetup = Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_RUN_SETUP_OPTION.get(), Action.RUN_SETUP);
        final MultiOptionPrompt<Action> menu = new MultiOptionPrompt<>(INFO_INSTALLDS_CONFIRM_INSTALL_PROMPT.get(),
                Arrays.asList(
                        runSetup,
                        Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_START_OVER_OPTION.get(), Action.PROMPT_AGAIN),
                        Menu.option(SetupMessages.INFO_SETUP_INTERACTIVE_QUIT_OPTION.get(), Action.EXIT)))
                            .withFixedDefault(runSetup);
        while (true) {
            menu.prompt();
            switch (menu.getSelectedValue()) {
            case RUN_SETUP:
                return; // setup continue
            case PROMPT_AGAIN:
                // Start over resets the current subcommand before collecting everything again from
                // the instance type, because the user may switch to a different subcommand.
                selectedSubCommand.resetParameters();
                runInteractiveSetupCore();
                break;
            case EXIT:
                // Quitting throws with ERROR_USER_CANCELLED, which run then rewraps.
                throw new ClientException(ReturnCode.ERROR_USER_CANCELLED);
            default:
            }
        }
    }

    private void runInteractiveSetupCore() throws ClientException {
        collectParameters();
        println();
        println();
        println();
        selectedSubCommand.summarizeAllParameters();
        println();
        println(SetupMessages.INFO_SETUP_INTERACTIVE_EQUIVALENT_COMMAND_LINE.get());
        // The command is printed without wrapping so that it can be copied and run as one line.
        printlnNoWrap(raw(commandBuilder.toString()));
        println();
    }

    private void printAndAcceptLicenseIfNeeded() throws ClientException {
        final LicenseFile licenseFile = new LicenseFile();
        // Nothing is asked when no license file exists. Otherwise the question defaults to no, and
        // refusing it exits with ERROR_LICENSE_NOT_ACCEPTED.
        if (licenseFile.exists()) {
            println(raw(licenseFile.getContent()));
            println(SetupMessages.INFO_LICENSE_DETAILS_CLI_LABEL.get());
            if (!askForConfirmation(INFO_LICENSE_ACCEPT.get(), false)) {
                throw new ClientException(ReturnCode.ERROR_LICENSE_NOT_ACCEPTED,
                        SetupMessages.ERR_SETUP_INTERACTIVE_LICENSE_NOT_ACCEPTED.get(Installation.getToolName("setup")));
            }
            println();
        }
    }

    private void collectParameters() throws ClientException {
        // The order is fixed: instance type, general data, listeners, then type-specific
        // parameters, because later groups read earlier answers.
        selectedSubCommand = promptForInstanceType();
        selectedSubCommand.promptGeneralData();
        selectedSubCommand.promptForListeners();
        selectedSubCommand.promptForSubCommandParameters();
    }

    private SubCommand<?> promptForInstanceType() throws ClientException {
        instanceTypePrompt.prompt();
        println();
        final InstanceType selectedType = instanceTypePrompt.getSelectedValue();
        // A new builder starts from the absolute path of the setup tool plus the subcommand name,
        // discarding every argument from a previous pass.
        commandBuilder = new CommandBuilder(
                Installation.installPath().toAbsolutePath()
                            .resolve(Installation.getToolName("setup")).toString(),
                selectedType.getSubCommandName());
        switch (selectedType) {
        case DIRECTORY_SERVER:
            return directoryServerSetupSubCommand;
        case PROXY_SERVER:
            return proxyServerSetupSubCommand;
        case REPLICATION_SERVER:
            return rsSetupSubCommand;
        default:
            throw new IllegalArgumentException("Invalid instance type: '" + selectedType + "'");
        }
    }

    private void printParametersGroupPromptHeader(final LocalizableMessage title) {
        println(title);
        // The underline is MAX_LINE_WIDTH dashes, printed one at a time and followed by a line
        // break.
        for (int i = 0; i < MAX_LINE_WIDTH; i++){
            print(raw("-"));
        }
        println();
    }

    private Setup<?> getModel() {
        // Valid only after an instance type has been chosen, since selectedSubCommand is null
        // before that.
        return selectedSubCommand.getModel();
    }
}
