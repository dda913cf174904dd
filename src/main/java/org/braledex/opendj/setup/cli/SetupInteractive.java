package org.braledex.opendj.setup.cli;

import static com.braledex.opendj.cli.CommonArguments.keyStorePasswordArgument;
import static com.braledex.opendj.cli.CommonArguments.trustAllArgument;
import static com.braledex.opendj.cli.CommonArguments.trustStorePasswordArgument;
import static org.braledex.opendj.setup.cli.SetupCliArguments.*;
import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.CommandBuilder;
import com.braledex.opendj.cli.InteractiveTool;
import com.braledex.opendj.cli.Menu;
import com.braledex.opendj.cli.Menu.Option;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.TableBuilder;
import com.braledex.opendj.cli.TextTablePrinter;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.util.Host;
import com.braledex.opendj.util.HostPort;
import com.braledex.opendj.util.OperatingSystem;
import com.braledex.opendj.util.StaticUtils;
import com.braledex.opendj.util.Version;

import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.ValueOrExpression;
import org.braledex.opendj.setup.model.Installation;
import org.braledex.opendj.setup.model.LicenseFile;
import org.braledex.opendj.setup.model.Profile;
import org.braledex.opendj.setup.model.Security;
import org.braledex.opendj.setup.model.Security.ExistingKeyStore;
import org.braledex.opendj.setup.model.Security.KeyStoreModel;
import org.braledex.opendj.setup.model.Security.TrustStoreModel;
import org.braledex.opendj.setup.model.Setup;
import org.braledex.opendj.setup.model.SetupConstants;
import org.braledex.opendj.setup.model.SetupUtils;
import org.braledex.util.Reject;
import org.braledex.util.Strings;

/**
 * Command line utility used to prompt a user for installation and server settings.
 * <p>
 * This class is used by the {@link SetupCli} class when the user chooses to run
 * the command in interactive mode. It will ask for a set of parameters in
 * succession and update the {@link SetupCli} instance with the user inputs.
 */
public final class SetupInteractive extends InteractiveTool
{
  /** Maximum number of times to prompt upon invalid input. */
  private static final int NB_TRIES_LIMIT = 5;

  /** Engine controlling this pseudo CLI tool. */
  private final SetupCli setupApplication;

  /** Model containing the user choices. */
  private final Setup model;

  /**
   * The original return code is replaced with ERROR_USER_DATA, and the original exception is kept
   * as the cause.
   */
  private static ClientException toClientException(final ClientException e)
  {
    return new ClientException(ReturnCode.ERROR_USER_DATA, e);
  }

  private static String booleanToPrintableString(final boolean b)
  {
    return b ? enabledLabel().toString() : disabledLabel().toString();
  }

  private static LocalizableMessage enabledLabel()
  {
    return INFO_SETUP_INTERACTIVE_ENABLED_LABEL.get();
  }

  private static LocalizableMessage disabledLabel()
  {
    return INFO_SETUP_INTERACTIVE_DISABLED_LABEL.get();
  }

  private static LocalizableMessage addColonIfNoDefault(final Object defaultValue, final LocalizableMessage msg)
  {
    // The colon is added only when there is no default to show. For example, with a null default,
    // "Host name" becomes "Host name:".
    return defaultValue == null ? LocalizableMessage.raw(msg + ":") : msg;
  }

  private boolean askForGroupConfirmation() throws ClientException
  {
    return askForConfirmation(INFO_SETUP_CONFIRM_GROUP_DATA.get(), true);
  }

  private boolean askForConfirmation(final LocalizableMessage message, final boolean defaultAnswer) throws ClientException
  {
    try
    {
      if (confirmAction(message, defaultAnswer))
      {
        return true;
      }
      // A "no" answer is followed by a blank line for readability.
      println();
      return false;
    }
    catch (final ClientException e)
    {
      throw toClientException(e);
    }
  }

  private TableBuilder newSummaryTableBuilder(final LocalizableMessage header)
  {
    return new TableBuilder().appendHeadings(header);
  }

  private void printSummaryTable(final TableBuilder builder)
  {
    builder.print(new TextTablePrinter(getOutputStream()));
    println();
  }

  /**
   * A {@link Prompt} retrieves a user input. A prompt can be set up so
   * that it only retrieves a valid user input after retrying user inputs until
   * they're valid.
   */
  private interface Prompt
  {
    /** Retrieve a user input. */
    void prompt() throws ClientException;
  }

  /** Base class for {@link Prompt}s capturing a single user value. */
  private abstract class SingleValuePrompt<T> implements Prompt
  {
    final LocalizableMessage message;
    T selectedValue;

    private SingleValuePrompt(final LocalizableMessage message, final T defaultValue)
    {
      // The message is mandatory, but the default value may be null.
      this.message = Objects.requireNonNull(message);
      this.selectedValue = defaultValue;
    }

    @Override
    public final void prompt() throws ClientException
    {
      // Each try reads, validates and only then stores the candidate, so a rejected input never
      // replaces the current value. After NB_TRIES_LIMIT (5) failed tries a ClientException with
      // ERROR_USER_DATA ends the prompt. Validators with side effects (model and command-line
      // updates) run before the value is stored.
      for (int nbTries = 0; nbTries < NB_TRIES_LIMIT; nbTries++)
      {
        try
        {
          final T candidate = readInput();
          validateInput(candidate);
          selectedValue = candidate;
          return;
        }
        catch (ClientException | ArgumentException e)
        {
          // When no error text is available the input is simply asked again.
          final LocalizableMessage errorMsg = StaticUtils.getExceptionMessage(e);
          if (errorMsg != null)
          {
            printlnSurroundedByBlankLines(errorMsg);
          }
        }
      }
      throw new ClientException(ReturnCode.ERROR_USER_DATA, ERR_SETUP_INTERACTIVE_NB_TRIES_LIMIT_REACHED.get(NB_TRIES_LIMIT));
    }

    /**
     * Retrieve the user input and parses it.
     *
     * @return  the raw result of the parsed user input
     */
    abstract T readInput() throws ClientException;

    /**
     * Validate the user input. Once validated, the input can be retrieved with {@link #getSelectedValue()}.
     * <p>
     * By default, this method does nothing.
     *
     * @param value the user input to validate
     */
    void validateInput(final T value) throws ArgumentException
    {
    }

    T getSelectedValue()
    {
      return selectedValue;
    }

    @Override
    public String toString()
    {
      // This requires a value to be present, because a null value throws NullPointerException.
      return getSelectedValue().toString();
    }
  }

  private class StringPrompt extends SingleValuePrompt<String>
  {
    StringPrompt(final LocalizableMessage message, final String defaultValue)
    {
      super(message, defaultValue);
    }

    @Override
    final String readInput() throws ClientException
    {
      return SetupInteractive.this.readInput(message, getSelectedValue());
    }
  }

  private class PasswordPrompt extends SingleValuePrompt<String>
  {
    private final LocalizableMessage summaryDescriptionIfEmpty;

    PasswordPrompt(final LocalizableMessage message)
    {
      this(message, INFO_SETUP_INTERACTIVE_NO_PASSWORD_PROVIDED.get());
    }

    PasswordPrompt(final LocalizableMessage message, LocalizableMessage summaryDescriptionIfEmpty)
    {
      super(message, null);
      this.summaryDescriptionIfEmpty = summaryDescriptionIfEmpty;
    }

    @Override
    final String readInput() throws ClientException
    {
      return String.valueOf(readPassword(message));
    }

    @Override
    public String toString()
    {
      // This must only be used after a successful prompt, since the initial value is null. An
      // empty password shows the descriptive text instead of a mask.
      return getSelectedValue().isEmpty() ? summaryDescriptionIfEmpty.toString() : "******";
    }
  }

  private class BooleanPrompt extends SingleValuePrompt<Boolean>
  {
    BooleanPrompt(final LocalizableMessage message, final boolean defaultValue)
    {
      super(message, defaultValue);
    }

    @Override
    final Boolean readInput() throws ClientException
    {
      return confirmAction(message, getSelectedValue());
    }

    @Override
    public String toString()
    {
      return booleanToPrintableString(getSelectedValue());
    }
  }

  private class IntegerPrompt extends SingleValuePrompt<Integer>
  {
    IntegerPrompt(final LocalizableMessage message, final Integer defaultValue)
    {
      super(message, defaultValue);
    }

    @Override
    final Integer readInput() throws ClientException
    {
      // An empty answer yields null rather than an error. Each validator decides whether null is
      // acceptable, as the host:port validator does by rejecting it.
      final String userInput = readInputAllowEmpty(message, getSelectedValue());
      if (userInput.isEmpty())
      {
        return null;
      }

      try
      {
        return Integer.parseInt(userInput);
      }
      catch (final NumberFormatException e)
      {
        throw new ClientException(ReturnCode.ERROR_USER_DATA, ERR_INTERACTIVE_INVALID_INT.get(userInput));
      }
    }
  }

  private final class ClientConnectionPrompt implements Prompt
  {
    private final BooleanPrompt enabledPrompt;
    private final IntegerPrompt portNumberPrompt;

    private ClientConnectionPrompt(final BooleanPrompt enabledPrompt, final IntegerPrompt portNumberPrompt)
    {
      this.enabledPrompt = enabledPrompt;
      this.portNumberPrompt = portNumberPrompt;
    }

    @Override
    public void prompt() throws ClientException
    {
      enabledPrompt.prompt();
      // The port is asked only when the handler is enabled. Disabling is recorded by the boolean
      // prompt's own validator.
      if (enabledPrompt.getSelectedValue())
      {
        portNumberPrompt.prompt();
      }
    }

    @Override
    public String toString()
    {
      // The port is shown only for an enabled handler.
      return enabledPrompt.getSelectedValue()
              ? INFO_SETUP_INTERACTIVE_ENABLE_PORT.get(portNumberPrompt.getSelectedValue()).toString()
              : disabledLabel().toString();
    }
  }

  private final class HostPortPrompt implements Prompt
  {
    private final LocalizableMessage hostPromptMsg;
    private final Function<String, LocalizableMessage> hostNameToPortPromptMsg;
    private HostPort userInputHp;

    private HostPortPrompt(final LocalizableMessage hostPromptMsg,
                           final Function<String, LocalizableMessage> hostNameToPortPromptMsg,
                           final HostPort defaultValue)
    {
      this.hostPromptMsg = hostPromptMsg;
      this.hostNameToPortPromptMsg = hostNameToPortPromptMsg;
      this.userInputHp = defaultValue;
    }

    @Override
    public void prompt() throws ClientException
    {
      // The previous answer, if any, becomes the default for both the host and the port question
      // when this prompt is run again.
      final String defaultHost = userInputHp != null ? userInputHp.getHostName() : null;
      final Integer defaultPort = userInputHp != null ? userInputHp.port() : null;

      final StringPrompt hostPrompt =
          new StringPrompt(addColonIfNoDefault(defaultHost, hostPromptMsg), defaultHost)
      {
        @Override
        void validateInput(final String hostname) throws ArgumentException
        {
          if (hostname.isEmpty())
          {
            // An empty host name is rejected with no message of its own, so the retry loop just
            // asks again without printing an error.
            throw new ArgumentException((LocalizableMessage) null);
          }

          try
          {
            Host.valueOf(hostname);
          }
          catch (final IllegalArgumentException e)
          {
            throw new ArgumentException(ERR_SETUP_INTERACTIVE_INVALID_HOST.get(hostname), e);
          }
        }
      };
      hostPrompt.prompt();

      final LocalizableMessage portPromptMsg =
          addColonIfNoDefault(defaultPort, hostNameToPortPromptMsg.apply(hostPrompt.getSelectedValue()));
      final IntegerPrompt portPrompt = new IntegerPrompt(portPromptMsg, defaultPort)
      {
        @Override
        void validateInput(final Integer port) throws ArgumentException
        {
          if (port == null)
          {
            throw new ArgumentException(ERR_SETUP_INTERACTIVE_EMPTY_SERVER_PORT.get());
          }
          // The remembered host:port changes only once the port is valid too. If the port prompt
          // runs out of tries, the previous pair is kept.
          userInputHp = SetupUtils.hostPort(hostPrompt.getSelectedValue(), port);
        }
      };
      portPrompt.prompt();

      println();
    }

    private HostPort getUserInputHp()
    {
      return userInputHp;
    }

    @Override
    public String toString()
    {
      return String.valueOf(userInputHp);
    }
  }

  private final class BootstrapRsPrompt implements Prompt
  {
    /**
     * Prompts for each bootstrap server, ideally used upon need only.
     */
    private final List<HostPortPrompt> bootstrapReplicationServerPrompts = new ArrayList<>();

    /**
     * Number of bootstrap servers selected by the user, which may be less than the number of prompts in the list.
     */
    private int nbServersSelected;

    @Override
    public void prompt() throws ClientException
    {
      reset();
      if (!userWantsToSpecifyAnRs(true, INFO_SETUP_INTERACTIVE_IS_BOOTSTRAP_SERVER_NEEDED.get()))
      {
        nbServersSelected = 0;
        return;
      }
      println(INFO_SETUP_INTERACTIVE_BOOTSTRAP_RS_INTRO.get());

      int i = 0;
      // Once the user wants a bootstrap server, the first one is always prompted. After that, each
      // further server needs an explicit "add another" answer.
      for (getOrCreateBootstrapRsPrompt(i++).prompt();
           userWantsToSpecifyAnRs(i < nbServersSelected, INFO_SETUP_INTERACTIVE_ADD_ONE_BOOTSTRAP_RS.get()); i++)
      {
        getOrCreateBootstrapRsPrompt(i).prompt();
      }
      println();

      // i counts the servers actually prompted in this round. For example, with the first server,
      // then "yes" and a second server, then "no", the loop ends with i = 2.
      this.nbServersSelected = i;
      setModelAndCommandLine();
    }

    /** Reset previous choices. */
    private void reset()
    {
      model.clearBootstrapReplicationServers();
      // The model and command line receive bootstrap servers by appending, so both are cleared
      // here first. A repeated run of this prompt would otherwise duplicate entries.
      commandBuilder.removeArguments(bootstrapReplicationServerArg());
    }

    private HostPortPrompt getOrCreateBootstrapRsPrompt(final int i)
    {
      if (i < bootstrapReplicationServerPrompts.size())
      {
        return bootstrapReplicationServerPrompts.get(i);
      }
      final HostPortPrompt bootstrapRsPrompt =
          new HostPortPrompt(INFO_SETUP_INTERACTIVE_BOOTSTRAP_RS_HOST.get(),
                             INFO_SETUP_INTERACTIVE_BOOTSTRAP_RS_PORT::get,
                             null);
      bootstrapReplicationServerPrompts.add(bootstrapRsPrompt);
      return bootstrapRsPrompt;
    }

    private boolean userWantsToSpecifyAnRs(final boolean answerDefaultValue, final LocalizableMessage msg) throws ClientException
    {
      final BooleanPrompt addAnotherPrompt = new BooleanPrompt(msg, answerDefaultValue);
      addAnotherPrompt.prompt();
      println();

      return addAnotherPrompt.getSelectedValue();
    }

    private void setModelAndCommandLine()
    {
      // Only the first nbServersSelected prompts are turned into values. Extra prompts in the list
      // are ignored.
      final Collection<HostPort> userInputs =
          bootstrapReplicationServerPrompts.subList(0, nbServersSelected).stream()
                                           .map(HostPortPrompt::getUserInputHp)
                                           .collect(Collectors.toList());
      model.bootstrapReplicationServers(userInputs);
      for (HostPort userInput : userInputs)
      {
        commandBuilder.addArgumentAndValue(bootstrapReplicationServerArg(), userInput);
      }
    }

    private void summarize(final TableBuilder builder)
    {
      for (int i = 0; i < nbServersSelected; i++)
      {
        builder.appendRow(INFO_SETUP_INTERACTIVE_BOOTSTRAP_RS_SUMMARY.get(), bootstrapReplicationServerPrompts.get(i));
      }
    }
  }

  /**
   * A prompt that prompts for one of many choices argument. An argument prompted by this class
   * only displays a question and diverse choices each to a value T
   * @param <T> the underlying type of each option available for selection.
   */
  private class MultiOptionPrompt<T> extends SingleValuePrompt<T>
  {
    private final List<Option<T>> options = new ArrayList<>();
    private Option<T> selectedOption;
    private Option<T> fixedDefaultOption;

    MultiOptionPrompt(final LocalizableMessage question, final List<Option<T>> options)
    {
      super(question, null);
      this.options.addAll(Objects.requireNonNull(options));
    }

    MultiOptionPrompt<T> withFixedDefault(final Option<T> defaultOption)
    {
      // The default must be one of this prompt's options, or construction fails.
      Reject.unless(options.contains(defaultOption), "The fixed default option must be one of the options");
      this.fixedDefaultOption = defaultOption;
      return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    T readInput() throws ClientException
    {
      Menu<T> menu = new Menu<T>(SetupInteractive.this).headerMessage(message);
      final List<Option<T>> visibleOptions = visibleOptions();
      if (visibleOptions.size() == 1)
      {
        // With a single visible option the menu is not shown at all and that option is selected
        // directly.
        return selectOption(visibleOptions.get(0));
      }
      visibleOptions.forEach(menu::addOption);
      menu.defaultOption(getDefaultOptionForMenu()).run();
      return selectOption(menu.getSelectedOption());
    }

    private T selectOption(Option<T> option)
    {
      // The selection changes as soon as an option is read, before validateInput runs. The stored
      // option therefore follows the last choice even when its validation throws.
      selectedOption = option;
      return getSelectedValue();
    }

    /**
     * The default is chosen in this order: the fixed default if visible, then the previous
     * selection if still visible, then the first visible option.
     */
    private Option<T> getDefaultOptionForMenu()
    {
      if (isVisible(fixedDefaultOption))
      {
        return fixedDefaultOption;
      }
      if (isVisible(selectedOption))
      {
        return selectedOption;
      }
      return visibleOptions().get(0);
    }

    private boolean isVisible(Option<T> option)
    {
      return option != null && option.isVisible();
    }

    @Override
    T getSelectedValue()
    {
      // The value is derived from the selected option through its callback, not from the inherited
      // field. This means it is only usable after an option has been selected.
      return getOptionValue(selectedOption);
    }

    T getOptionValue(final Option<T> option)
    {
      try
      {
        // Any callback is expected to return its value without prompting.
        return option.getCallback().invoke(SetupInteractive.this).getValue();
      }
      catch (ClientException unexpected)
      {
        // should never occur, except if an unexpected implementation for callback is used
        throw new RuntimeException(unexpected);
      }
    }

    private List<Option<T>> visibleOptions()
    {
      return options.stream().filter(Option::isVisible).collect(Collectors.toList());
    }
  }

  enum CommunicationSecurityStrategyEnum
  {
    /** Use the deployment ID for securing network communications. */
    USE_DEPLOYMENT_ID,
    /** Use a preexisting certificate with associated certificate chain. */
    USE_EXISTING_CERTIFICATES
  }

  private final class DeploymentIdPrompt implements Prompt
  {
    private final StringPrompt existingIdPrompt = new StringPrompt(INFO_SETUP_INTERACTIVE_EXISTING_DEPLOYMENT_ID.get(), null)
    {
      @Override
      void validateInput(final String deploymentId) throws ArgumentException
      {
        if (deploymentId.isEmpty())
        {
          throw new ArgumentException((LocalizableMessage) null);
        }
        commandBuilder.addArgumentAndValue(deploymentIdArgument(), deploymentId);
      }
    };

    private final PasswordPrompt idPasswordPrompt =
        new PasswordPrompt(INFO_SETUP_INTERACTIVE_PROMPT_DEPLOYMENT_ID_PASSWORD.get())
    {
      @Override
      void validateInput(final String password) throws ArgumentException
      {
        Utils.validatePasswordLength(password);
        commandBuilder.setArgument(deploymentIdPasswordArgument(), "******");
      }
    };

    @Override
    public void prompt() throws ClientException
    {
      // Earlier deployment ID arguments are removed first, because the ID validator appends its
      // value to the command line.
      reset();
      promptAndSetExistingDeploymentId();
    }

    /**
     * Prompts for an existing deployment ID {@link StringPrompt}, and prompts for a deployment ID password {@link PasswordPrompt}. Validates both inputs together.
     * Two distinct prompts are used to ease password validation and provide uniform experience with other password prompts.
     * @throws ClientException invalid user input.
     */
    private void promptAndSetExistingDeploymentId() throws ClientException
    {
      for (int nbTries = 0; nbTries < NB_TRIES_LIMIT; nbTries++)
      {
        try
        {
          // Each inner prompt has its own try limit. This loop adds up to five further rounds when
          // the model rejects the ID and password as a pair.
          existingIdPrompt.prompt();
          idPasswordPrompt.prompt();
          /** Validate both user values together by providing them to the model. */
          model.deploymentId(existingIdPrompt.getSelectedValue(), computeDeploymentIdPwd(), getOutputStream()::println);
          return;
        }
        catch (final ArgumentException invalidKeyOrPwd)
        {
          println(StaticUtils.getExceptionMessage(invalidKeyOrPwd));
          println();
        }
      }
      throw new ClientException(ReturnCode.ERROR_USER_DATA, ERR_SETUP_INTERACTIVE_NB_TRIES_LIMIT_REACHED.get(NB_TRIES_LIMIT));
    }

    /** The deployment ID password should have the same password as the root user by default. */
    private String computeDeploymentIdPwd()
    {
      final String deploymentIdPwdValue = idPasswordPrompt.getSelectedValue();
      // An empty deployment ID password falls back to whatever value the root user password prompt
      // currently holds.
      return deploymentIdPwdValue.isEmpty() ? rootUserPasswordPrompt.getSelectedValue() : deploymentIdPwdValue;
    }

    private void reset()
    {
      commandBuilder.removeArguments(deploymentIdArgument());
      commandBuilder.removeArguments(deploymentIdPasswordArgument());
    }

    private String getPassword()
    {
      return idPasswordPrompt.getSelectedValue();
    }
  }

  private final class CommunicationSecurityPrompt extends MultiOptionPrompt<CommunicationSecurityStrategyEnum>
  {
    /** Base class for prompts that deal with a keystore. */
    private abstract class KeyStorePrompt<S> extends MultiOptionPrompt<String>
    {
      private final String defaultKeyStoreOption;
      private final Argument keyStorePwdArg;

      private String selectedKeyStoreOption;
      /** The path of the keystore file. */
      String keyStorePath = "";
      /** The prompt for the keystore password. */
      final PasswordPrompt keyStorePwdPrompt;
      /** Password provider built from the keystore password given by the user. */
      Security.PasswordProvider passwordProvider;

      private KeyStorePrompt(final LocalizableMessage question,
                             final List<Option<String>> options,
                             final LocalizableMessage keyStorePasswordPromptMsg,
                             final Argument keyStorePasswordArgument)
      {
        super(question, options);
        // The first option in the list counts as the default option, and it is also the initial
        // selection.
        defaultKeyStoreOption = getOptionValue(options.get(0));
        selectedKeyStoreOption = defaultKeyStoreOption;
        keyStorePwdArg = keyStorePasswordArgument;
        keyStorePwdPrompt = new PasswordPrompt(keyStorePasswordPromptMsg)
        {
          @Override
          void validateInput(final String password) throws ArgumentException
          {
            KeyStorePrompt.this.validatePassword(password);
          }
        };
      }

      @Override
      final void validateInput(final String securityOption) throws ArgumentException
      {
        try
        {
          // The stored path is dropped only when both the new and the previous option are
          // non-default and they differ. For example, moving from "JKS" to "JCEKS" clears the
          // path. Moving from the default option ("PKCS12" for key pairs, "JVM Trust Manager" for
          // trust) to "JKS" keeps the earlier path as the path prompt's default.
          if (!securityOption.equals(defaultKeyStoreOption)
              && !selectedKeyStoreOption.equals(defaultKeyStoreOption)
              && !selectedKeyStoreOption.equals(securityOption))
          {
            // Some file already provided & different option selected, lose previous configuration.
            keyStorePath = "";
          }
          selectedKeyStoreOption = securityOption;
          // Arguments of the previously chosen option must be removed before the new option adds
          // its own. Otherwise the equivalent command line would keep both store types.
          resetCommandLineArguments();
          // Any ArgumentException thrown while handling the option, such as an empty keystore
          // path, a rejected password or no alias chosen, goes back to the menu's retry loop. The
          // user then picks the keystore type again, and this counts as one of the five tries.
          processSelectedOption();
        }
        catch (final ClientException e)
        {
          // Unexpected! All user inputs are prompted to make possible on the fly validation, so this code cannot return an exception.
          throw new RuntimeException(e);
        }
      }

      /**
       * Prompts for the keystore path and the password if required. This method displays two distinct prompts to ease password validation and provide uniform experience with other password
       * prompts.
       */
      final void promptForPathAndPassword(final LocalizableMessage pathPromptMsg) throws ClientException, ArgumentException
      {
        final String defaultValue = keyStorePath.isEmpty() ? null : keyStorePath;
        final StringPrompt keyStorePathPrompt = new StringPrompt(pathPromptMsg, defaultValue)
        {
          @Override
          void validateInput(final String value) throws ArgumentException
          {
            // && binds tighter than ||, so an empty answer is refused only when no path has been
            // entered before.
            if (value == null || value.isEmpty() && keyStorePath.isEmpty())
            {
              throw new ArgumentException(ERR_SETUP_INTERACTIVE_KEYSTORE_FILE_EMPTY.get());
            }
          }
        };
        keyStorePathPrompt.prompt();
        keyStorePath = keyStorePathPrompt.getSelectedValue();

        promptForPassword();
      }

      /**
       * Prompts for optional password. This method alone allows to extract common behavior for the
       * case the user only enters the keystore password. This prompt does not ask to confirm the password.
       */
      final void promptForPassword() throws ClientException, ArgumentException
      {
        keyStorePwdPrompt.prompt();
        final String password = keyStorePwdPrompt.getSelectedValue();
        // A non-empty password is written to the command line only as a mask. An empty one makes
        // the store unprotected and removes the password option.
        if (!password.isEmpty())
        {
          passwordProvider = Security.clearTextPassword(password);
          commandBuilder.setArgument(keyStorePwdArg, "******");
        }
        else
        {
          passwordProvider = Security.unprotected();
          commandBuilder.removeArguments(keyStorePwdArg);
        }
      }

      /**
       * Returns the selected keystore option as returned by the last call to the {@link #prompt()} method.
       *
       * @return the value of the selected option.
       */
      String getSelectedKeyStoreOption()
      {
        return selectedKeyStoreOption;
      }

      abstract void resetCommandLineArguments();

      /**
       * Process the selected keystore option, prompting for any further information it requires.
       *
       * @see #getSelectedKeyStoreOption()
       */
      abstract void processSelectedOption() throws ArgumentException, ClientException;

      abstract void validatePassword(final String password) throws ArgumentException;

      /**
       * Adds the summary of the settings for the current keystore option as customized by the user to the provided summary builder.
       */
      abstract void summarize(final TableBuilder builder);

      abstract S getModelObject();
    }

    /**
     * Prompts the user for a keystore containing a key-pair to use. The keystore is specified by a path. The path is not prompted here: it is actually prompted once the keystore type is populated.
     */
    private final class KeyPairPrompt extends KeyStorePrompt<KeyStoreModel>
    {
      private final Map<String, Boolean> keyStoreAliasesUsed = new HashMap<>();
      private final List<String> aliasToUse = new ArrayList<>();
      private KeyStoreModel keyStoreModel;

      private KeyPairPrompt()
      {
        super(INFO_SETUP_INTERACTIVE_KEYPAIR_PROMPT.get(),
              Arrays.asList(Menu.option(INFO_SETUP_INTERACTIVE_CERT_OPTION_PKCS12.get(), "PKCS12"),
                            Menu.option(INFO_SETUP_INTERACTIVE_CERT_OPTION_JCEKS.get(), "JCEKS"),
                            Menu.option(INFO_SETUP_INTERACTIVE_CERT_OPTION_JKS.get(), "JKS"),
                            Menu.option(INFO_SETUP_INTERACTIVE_CERT_OPTION_PKCS11.get(), "PKCS11")),
              INFO_SETUP_INTERACTIVE_PROMPT_KEYSTORE_PASSWORD.get(),
            keyStorePasswordArgument());
      }

      @Override
      void resetCommandLineArguments()
      {
        // aliasToUse is cleared along with the arguments so that a new keystore choice starts with
        // no aliases.
        aliasToUse.clear();
        commandBuilder.removeArguments(useJavaKeyStoreArgument());
        commandBuilder.removeArguments(useJceKeyStoreArgument());
        commandBuilder.removeArguments(usePkcs11KeyStoreArgument());
        commandBuilder.removeArguments(usePkcs12KeyStoreArgument());
        commandBuilder.removeArguments(keyStorePasswordArgument());
        commandBuilder.removeArguments(certNickNameArgument());
      }

      @Override
      void processSelectedOption() throws ArgumentException, ClientException
      {
        // These strings must match the option values passed to the constructor exactly. Any other
        // value is treated as an invalid keystore type.
        switch (getSelectedKeyStoreOption())
        {
        case "PKCS11":
          promptForAliasesIfNeededAndSetModel(Security.pkcs11KeyStore(passwordProvider), usePkcs11KeyStoreArgument());
          return;
        case "PKCS12":
          promptForPathAndPassword(INFO_SETUP_INTERACTIVE_PROMPT_PKCS12_PATH.get());
          promptForAliasesIfNeededAndSetModel(Security.pkcs12KeyStore(keyStorePath, passwordProvider),
                                              usePkcs12KeyStoreArgument());
          return;
        case "JCEKS":
          promptForPathAndPassword(INFO_SETUP_INTERACTIVE_PROMPT_JCEKS_PATH.get());
          promptForAliasesIfNeededAndSetModel(Security.jceksKeyStore(keyStorePath, passwordProvider), useJceKeyStoreArgument());
          return;
        case "JKS":
          promptForPathAndPassword(INFO_SETUP_INTERACTIVE_PROMPT_JKS_PATH.get());
          promptForAliasesIfNeededAndSetModel(Security.jksKeyStore(keyStorePath, passwordProvider), useJavaKeyStoreArgument());
          return;
        default:
          throw new IllegalArgumentException("Invalid keystore type: " + getSelectedKeyStoreOption());
        }
      }

      @Override
      void validatePassword(final String password) throws ArgumentException
      {
        switch (getSelectedKeyStoreOption())
        {
        case "PKCS11":
          // pin is optional for PKCS#11.
          break;
        case "PKCS12":
        case "JCEKS":
        case "JKS":
          // File based keystores require a non empty password.
          if (password.isEmpty())
          {
            throw new ArgumentException(ERR_SETUP_INTERACTIVE_EMPTY_FILE_BASED_KEYSTORE_PWD.get());
          }
          break;
        default:
          throw new IllegalArgumentException("Invalid keystore type: " + getSelectedKeyStoreOption());
        }
      }

      /**
       * Prompts for the aliases to use if needed, then records the keystore in the model and on the command line.
       */
      private void promptForAliasesIfNeededAndSetModel(final ExistingKeyStore keyStore, final Argument argument) throws ArgumentException, ClientException
      {
        promptForAliasesIfNeeded(keyStore);
        this.keyStoreModel = keyStore;
        // The command line records the path next to the store type's option.
        commandBuilder.setArgument(argument, keyStorePath);
      }

      /** Loop on each keystore alias. Ask once for each alias the user's confirmation before using it. */
      private void promptForAliasesIfNeeded(final ExistingKeyStore keyStore)
          throws ArgumentException, ClientException
      {
        // An empty alias list leaves the key store without any chosen alias and asks nothing. A
        // single alias is taken without asking.
        final List<String> aliases = keyStore.validateAndListKeyStoreAliases();
        if (aliases.isEmpty())
        {
          return;
        }

        if (aliases.size() == 1)
        {
          addAlias(keyStore, aliases.get(0));
          return;
        }

        printlnSurroundedByBlankLines(INFO_SETUP_INTERACTIVE_MULTI_ALIASES_KEYSTORE.get(aliases));
        for (String alias : aliases)
        {
          // Answers are remembered per alias across runs, so a later run offers the earlier answer
          // as the default. Aliases seen for the first time default to "yes".
          if (!keyStoreAliasesUsed.containsKey(alias))
          {
            keyStoreAliasesUsed.put(alias, true);
          }
          final LocalizableMessage promptMsg = INFO_SETUP_INTERACTIVE_PROMPT_CERTNICKNAME.get(alias);
          final BooleanPrompt useAliasPrompt = new BooleanPrompt(promptMsg, keyStoreAliasesUsed.get(alias))
          {
            @Override
            void validateInput(final Boolean useAlias)
            {
              if (useAlias)
              {
                // The alias is recorded from inside the validator, so each accepted "yes" adds it
                // to the key store, aliasToUse and the command line at once.
                addAlias(keyStore, alias);
              }
              keyStoreAliasesUsed.put(alias, useAlias);
            }
          };
          useAliasPrompt.prompt();
        }
        // When several aliases exist, at least one must be accepted. Otherwise the keystore choice
        // fails and is asked again.
        if (aliasToUse.isEmpty())
        {
          throw new ArgumentException(ERR_SETUP_INTERACTIVE_NO_ALIAS_SELECTED.get());
        }
      }

      private void addAlias(final ExistingKeyStore keyStore, String alias)
      {
        keyStore.addCertificateAliases(alias);
        aliasToUse.add(alias);
        commandBuilder.addArgumentAndValue(certNickNameArgument(), alias);
      }

      @Override
      KeyStoreModel getModelObject()
      {
        return keyStoreModel;
      }

      @Override
      void summarize(final TableBuilder builder)
      {
        // The first cell is the label and the second is the store type. File-based stores then add
        // path, password and alias rows.
        builder.startRow().appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_CERTIFICATE.get());
        switch (getSelectedValue())
        {
        case "PKCS11":
          builder.appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS11_KEYSTORE.get());
          summarizePasswordAndAliases(builder);
          return;
        case "PKCS12":
          summarizeExistingFileBasedKeyStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS12_KEYSTORE.get());
          return;
        case "JCEKS":
          summarizeExistingFileBasedKeyStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_JCE_KEYSTORE.get());
          return;
        case "JKS":
          summarizeExistingFileBasedKeyStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_JKS_KEYSTORE.get());
          return;
        default:
          throw new IllegalArgumentException("Invalid keystore type: " + getSelectedValue());
        }
      }

      private void summarizePasswordAndAliases(final TableBuilder builder)
      {
        builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_KEYSTORE_PWD.get(), keyStorePwdPrompt)
            .appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_CERT_NICKNAMES.get(), Strings.joinAsString(", ", aliasToUse));
      }

      private void summarizeExistingFileBasedKeyStore(final TableBuilder builder, final LocalizableMessage message)
      {
        builder.appendCell(message)
            .appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_KEYSTORE_FILE.get(), keyStorePath);
        summarizePasswordAndAliases(builder);
      }
    }

    /**
     * Prompts the user for a keystore used as trust store. The keystore is specified by a path. The path is not prompted here: it is actually prompted once the keystore type is populated.
     */
    private final class TrustedCertPrompt extends KeyStorePrompt<TrustStoreModel>
    {
      private TrustStoreModel trustStoreModel;

      private TrustedCertPrompt()
      {
        super(INFO_SETUP_INTERACTIVE_TRUST_METHOD_PROMPT.get(),
              Arrays.asList(Menu.option(INFO_SETUP_INTERACTIVE_USE_JVM_TRUSTSTORE.get(), "JVM Trust Manager"),
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_PKCS12_TRUSTSTORE.get(), "PKCS12"),
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_JCE_TRUSTSTORE.get(), "JCEKS"),
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_JKS_TRUSTSTORE.get(), "JKS"),
                            Menu.option(INFO_SETUP_INTERACTIVE_USE_BLIND_TRUST.get(), "BLIND_TRUST")),
              INFO_SETUP_INTERACTIVE_TRUSTSTORE_PASSWORD.get(),
              trustStorePasswordArgument());
      }

      @Override
      void resetCommandLineArguments()
      {
        commandBuilder.removeArguments(trustAllArgument());
        commandBuilder.removeArguments(usePkcs12TrustStoreArgument());
        commandBuilder.removeArguments(useJceTrustStoreArgument());
        commandBuilder.removeArguments(useJavaTrustStoreArgument());
        commandBuilder.removeArguments(trustStorePasswordArgument());
      }

      @Override
      void processSelectedOption() throws ArgumentException, ClientException
      {
        switch (getSelectedKeyStoreOption())
        {
        // The JVM trust manager needs no path or password and adds no command-line argument.
        case "JVM Trust Manager":
          trustStoreModel = Security.jvmTrustStore();
          return;
        // Blind trust is the only trust choice that adds a flag, not a path, to the command line.
        case "BLIND_TRUST":
          trustStoreModel = Security.blindTrust();
          commandBuilder.addArgument(trustAllArgument());
          return;
        case "PKCS12":
          promptForPathAndPassword(INFO_SETUP_INTERACTIVE_PKCS12_TRUSTSTORE_PATH.get());
          addExistingTrustStoreToModel(Security.pkcs12TrustStore(keyStorePath, passwordProvider), usePkcs12TrustStoreArgument());
          return;
        case "JCEKS":
          promptForPathAndPassword(INFO_SETUP_INTERACTIVE_JCE_TRUSTSTORE_PATH.get());
          addExistingTrustStoreToModel(Security.jceksTrustStore(keyStorePath, passwordProvider), useJceTrustStoreArgument());
          return;
        case "JKS":
          promptForPathAndPassword(INFO_SETUP_INTERACTIVE_JKS_TRUSTSTORE_PATH.get());
          addExistingTrustStoreToModel(Security.jksTrustStore(keyStorePath, passwordProvider), useJavaTrustStoreArgument());
          return;
        default:
          throw new IllegalArgumentException("Invalid security choice: " + getSelectedKeyStoreOption());
        }
      }

      /**
       * Trust stores accept an empty password, which results in an unprotected store.
       */
      @Override
      void validatePassword(final String password)
      {
        // password is optional.
      }

      private void addExistingTrustStoreToModel(final TrustStoreModel trustMethod, final StringArgument trustMethodArgument)
      {
        this.trustStoreModel = trustMethod;
        commandBuilder.setArgument(trustMethodArgument, keyStorePath);

      }

      @Override
      TrustStoreModel getModelObject()
      {
        return trustStoreModel;
      }

      @Override
      void summarize(final TableBuilder builder)
      {
        builder.startRow().appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUST_METHOD.get());
        switch (getSelectedValue())
        {
        case "JVM Trust Manager":
          builder.appendCell(INFO_SETUP_INTERACTIVE_USE_JVM_TRUSTSTORE.get());
          return;
        case "BLIND_TRUST":
          builder.appendCell(INFO_SETUP_INTERACTIVE_USE_BLIND_TRUST.get());
          return;
        case "PKCS12":
          summarizeFileBasedTrustStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_PKCS12_TRUSTSTORE.get());
          return;
        case "JCEKS":
          summarizeFileBasedTrustStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_JCE_TRUSTSTORE.get());
          return;
        case "JKS":
          summarizeFileBasedTrustStore(builder, INFO_SETUP_INTERACTIVE_SUMMARIZE_JKS_TRUSTSTORE.get());
          return;
        default:
          throw new IllegalArgumentException("Invalid trust method: " + getSelectedValue());
        }
      }

      private void summarizeFileBasedTrustStore(final TableBuilder builder, final LocalizableMessage message)
      {
        // Trust stores list no aliases, only the path and the masked password.
        builder.appendCell(message)
        .appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUSTSTORE_FILE.get(), keyStorePath)
        .appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_TRUSTSTORE_PWD.get(), keyStorePwdPrompt);
      }
    }

    private final KeyStorePrompt<KeyStoreModel> keyPairPrompt = new KeyPairPrompt();
    private final KeyStorePrompt<TrustStoreModel> trustedCertPrompt = new TrustedCertPrompt();

    private CommunicationSecurityPrompt()
    {
      super(INFO_SETUP_INTERACTIVE_DEPLOYMENT_SECURITY.get(),
          Arrays.asList(
              Menu.option(INFO_SETUP_INTERACTIVE_DEPLOYMENT_SECURITY_KEY.get(),
                          CommunicationSecurityStrategyEnum.USE_DEPLOYMENT_ID),
              Menu.option(INFO_SETUP_INTERACTIVE_DEPLOYMENT_SECURITY_EXISTING_CERTS.get(),
                          CommunicationSecurityStrategyEnum.USE_EXISTING_CERTIFICATES)));
    }

    @Override
    void validateInput(final CommunicationSecurityStrategyEnum strategy) throws ArgumentException
    {
      // Both stores' arguments are removed whatever the strategy, so choosing the deployment ID
      // leaves no keystore or truststore options on the equivalent command line.
      keyPairPrompt.resetCommandLineArguments();
      trustedCertPrompt.resetCommandLineArguments();
      try
      {
        // The keystore and truststore prompts run from inside this validator. A ClientException
        // from them, such as their own try limit being reached, leaves as a RuntimeException
        // instead of causing another try here.
        switch (strategy)
        {
        case USE_DEPLOYMENT_ID:
          model.useDeploymentIdForTls();
          return;
        case USE_EXISTING_CERTIFICATES:
          keyPairPrompt.prompt();
          println();  // increase readability

          trustedCertPrompt.prompt();

          // The key pair is prompted before the trust store, and both model objects are passed
          // together only after both prompts succeed.
          model.useExistingCertificatesForTls(keyPairPrompt.getModelObject(), trustedCertPrompt.getModelObject());
          return;
        default:
          throw new IllegalStateException("Unknown communication security method: " + strategy);
        }
      }
      catch (ClientException unlikely)
      {
        // Unexpected! All user inputs are prompted to make possible on the fly validation,
        // so this code cannot return an exception.
        throw new RuntimeException(unlikely);
      }
    }

    private void summarize(final TableBuilder builder)
    {
      final CommunicationSecurityStrategyEnum method = getSelectedValue();
      switch (method)
      {
      case USE_DEPLOYMENT_ID:
        builder.startRow()
               .appendCell(INFO_SETUP_INTERACTIVE_SUMMARIZE_CERTIFICATE.get())
               .appendCell(INFO_SETUP_INTERACTIVE_SUMMARY_USE_DEPLOYMENT_ID.get());
        return;
      case USE_EXISTING_CERTIFICATES:
        keyPairPrompt.summarize(builder);
        trustedCertPrompt.summarize(builder);
        return;
      default:
        throw new IllegalStateException("Unknown communication security method: " + method);
      }
    }
  }

  /** A {@link Prompt} that asks for optional profile to install along with each "profile parameter" value. */
  private final class ProfilesPrompt implements Prompt
  {
    private final UseProfile profilesSetupManager = new UseProfile();
    /**
     * Records the fact that at least one profile was chosen.
     * Allows to summarize whether some profiles were selected.
     */
    private boolean atLeastOneProfileSelected;

    @Override
    public void prompt() throws ClientException
    {
      final SortedMap<String, SortedSet<Profile>> allProfiles = Profile.availableProfilesGroupedByFriendlyName();
      final Menu<String> menu = createProfileMenu(allProfiles.keySet());
      final Collection<String> selectedProfileNames = menu.run().getValues();
      // An empty selection is allowed, and then no profile parameters are asked.
      this.atLeastOneProfileSelected = !selectedProfileNames.isEmpty();
      if (atLeastOneProfileSelected)
      {
        profilesSetupManager.promptForProfilesParameters(selectedProfileNames);
      }
    }

    /**
     * Builds a multi-select menu listing the provided profile names.
     * This method uses {@link UseProfile#getPromptDefaultValue()} to compute which profile should be defined as default.
     * @param allProfileNames all existing unique profile names.
     */
    private Menu<String> createProfileMenu(final Collection<String> allProfileNames)
    {
      final Menu<String> menu = new Menu<String>(SetupInteractive.this)
          .headerMessage(INFO_SETUP_INTERACTIVE_PROFILES_PROMPT_HEADER.get())
          .promptMessages(INFO_SETUP_INTERACTIVE_PROFILES_PROMPT.get(), INFO_SETUP_INTERACTIVE_PROFILES_PROMPT_WITH_DEFAULT::get)
          .allowMultiSelect()
          .allowEmptyResponse();
      for (String name : allProfileNames)
      {
        final Option<String> option = Menu.option(LocalizableMessage.raw(name), name);
        // The remembered single profile name is pre-selected in the menu.
        if (name.equals(profilesSetupManager.getPromptDefaultValue()))
        {
          menu.addDefaultOption(option);
        }
        else
        {
          menu.addOption(option);
        }
      }
      return menu;
    }

    private void appendCustomizationStrategySummary(final TableBuilder builder)
    {
      if (!atLeastOneProfileSelected)
      {
        builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_DO_NOT_CONFIGURE_DS.get());
      }
      else
      {
        profilesSetupManager.appendProfilesSetupSummary(builder);
      }
    }

    private void resetParameters()
    {
      profilesSetupManager.resetParameters();
    }

    private boolean atLeastOneProfileSelected()
    {
      return atLeastOneProfileSelected;
    }
  }

  private final class UseProfile
  {
    /**
     * A {@link Prompt} that asks for a profile version.
     * The version is validated against {@link ProfileCliUtils#PROFILE_VERSION_PATTERN}
     * and versions older than the minimum required version are rejected.
     */
    private final class VersionPrompt extends StringPrompt
    {
      /** Oldest version accepted. */
      private final Version minimumRequiredVersion;

      private VersionPrompt(final LocalizableMessage message, final String defaultValue, final Version minimumRequiredVersion)
      {
        super(message, defaultValue);
        this.minimumRequiredVersion = Objects.requireNonNull(minimumRequiredVersion);
      }

      @Override
      void validateInput(final String userInput) throws ArgumentException
      {
        final Matcher matcher = ProfileCliUtils.PROFILE_VERSION_PATTERN.matcher(userInput);
        if (!matcher.matches())
        {
          throw new ArgumentException(ERR_INTERACTIVE_INVALID_VERSION.get(userInput));
        }

        final Version version = Version.version(userInput);
        // This accepts only versions strictly older than the minimum. For example, with a minimum
        // of 7.0.0, "6.5.0" is rejected and "7.0.0" or "7.1.0" is accepted.
        if (version.isOlderThanOrEqualTo(minimumRequiredVersion) && !version.equals(minimumRequiredVersion))
        {
          throw new ArgumentException(ERR_INTERACTIVE_VERSION_TOO_OLD.get(minimumRequiredVersion));
        }
      }
    }

    /**
     * Implementation of {@link Profile.ParameterValuesProvider} that asks for parameter
     * values and tracks the provided values.
     */
    private final class InteractiveParameterValueProvider implements Profile.ParameterValuesProvider
    {
      /** Prompts for a single value of a parameter, according to the parameter type. */
      private final class ValuePrompt implements Profile.ParameterVisitor<String, String, ClientException>
      {
        private final Map<String, MultiOptionPrompt<?>> enumParameterPrompts = new HashMap<>();

        @Override
        public String visitParameter(final String defaultVal, final Profile.DnParameter parameter)
            throws ClientException
        {
          return promptAndReturn(parameter, defaultVal);
        }

        @Override
        public String visitParameter(final String defaultVal, final Profile.DomainParameter parameter)
            throws ClientException
        {
            return promptAndReturn(parameter, defaultVal);
        }

        @Override
        public String visitParameter(final String defaultVal, final Profile.EnumParameter<?> parameter)
            throws ClientException
        {
          // Enum prompts are cached per variable name so the earlier choice is offered again. The
          // default value passed by the visitor is not used for them.
          return promptAndReturn(enumParameterPrompts.computeIfAbsent(parameter.getVariableName(),
              key -> new MultiOptionPrompt<>(parameter.getPromptForValueMsg(),
                    parameter.getEnumConstants().stream()
                        .map(this::enumConstantToOption).collect(Collectors.toList()))
              ));
        }

        private <T> Option<T> enumConstantToOption(final Profile.EnumConstant<T> enumConstant)
        {
          final T val = enumConstant.getValue();
          return Menu.option(LocalizableMessage.raw(enumConstant.getDescription() + " (" + val + ")"), val);
        }

        @Override
        public String visitParameter(final String defaultVal, final Profile.HostPortParameter parameter)
            throws ClientException
        {
          // The port question does not depend on the host name entered.
          final HostPortPrompt hostPortPrompt =
              new HostPortPrompt(parameter.getHostPromptMsg(),
                  __ -> parameter.getPortPromptMsg(),
                  defaultVal != null ? HostPort.valueOf(defaultVal) : null);
          hostPortPrompt.prompt();
          println();
          // The value is returned as the host:port text of the pair just entered.
          return hostPortPrompt.toString();
        }

        @Override
        public String visitParameter(final String defaultVal, final Profile.NumberParameter<?> parameter)
            throws ClientException
        {
          return promptAndReturn(parameter, defaultVal);
        }

        @Override
        public String visitParameter(final String defaultVal, final Profile.PathParameter parameter)
            throws ClientException
        {
          return promptAndReturn(parameter, defaultVal);
        }

        @Override
        public String visitParameter(final String defaultVal, final Profile.PasswordParameter parameter)
            throws ClientException
        {
          final PasswordPrompt passwordPrompt = new PasswordPrompt(parameter.getPromptForValueMsg())
          {
            @Override
            void validateInput(final String password) throws ArgumentException
            {
              Utils.validatePasswordLength(password);
            }
          };
          promptForNewPassword(passwordPrompt, INFO_SETUP_INTERACTIVE_PROFILE_CONFIRM_THE.get(parameter.getDescriptionMsg()));
          println();
          return passwordPrompt.getSelectedValue();
        }

        @Override
        public String visitParameter(final String defaultVal, final Profile.StringParameter parameter)
            throws ClientException
        {
          return promptAndReturn(parameter, defaultVal);
        }

        private String promptAndReturn(final Profile.Parameter<?, ?> parameter, final String defaultVal)
            throws ClientException
        {
          return promptAndReturn(new StringPrompt(addColonIfNoDefault(defaultVal, parameter.getPromptForValueMsg()), defaultVal)
          {
            @Override
            void validateInput(final String value) throws ArgumentException
            {
              try
              {
                parameter.parseStringValue(value);
              }
              catch (ArgumentException e)
              {
                // The error names the expected syntax rather than echoing the parser's own
                // message, which stays attached as the cause.
                final String type = parameter.getSyntaxWithoutExpression();
                throw new ArgumentException(ERR_SETUP_INTERACTIVE_PROFILE_PARAMETER_INVALID.get(type), e);
              }
            }
          });
        }

        private String promptAndReturn(final SingleValuePrompt<?> prompt) throws ClientException
        {
          prompt.prompt();
          println();
          return prompt.getSelectedValue().toString();
        }
      }

      /** Prompts for the value(s) of one profile parameter. */
      private final class ParameterPrompt implements Prompt
      {
        /** The parameter this prompt asks values for. */
        private final Profile.Parameter<?, ?> parameter;

        /** Prompt used for each individual value of the parameter. */
        private final ValuePrompt individualValuePrompt = new ValuePrompt();

        private final List<String> selectedValues = new ArrayList<>();
        private final BooleanPrompt optionalPrompt;
        /** Remember the previous state and update the default value accordingly. */
        private boolean providedDefaultValue = true;
        private boolean provided;

        private ParameterPrompt(final Profile.Parameter<?, ?> parameter)
        {
          this.parameter = parameter;
          if (parameter.isOptional())
          {
            optionalPrompt = new BooleanPrompt(parameter.getOptionalPromptMsg(), providedDefaultValue);
          }
          else
          {
            optionalPrompt = null;
          }
        }

        private List<String> printableSelectedValues()
        {
          final List<String> printableValues = new ArrayList<>();
          for (String selectedValue : selectedValues)
          {
            // Password parameter values are masked in both the summary and the command line.
            printableValues.add(parameter instanceof Profile.PasswordParameter ? "******" : selectedValue);
          }
          return printableValues;
        }

        @Override
        public void prompt() throws ClientException
        {
          // The previous values are copied before clearing, because they become the defaults for
          // this round.
          final List<String> defaultValues = new ArrayList<>(selectedValues);
          selectedValues.clear();
          if (parameter.isOptional())
          {
            optionalPrompt.prompt();
            // A declined optional parameter keeps no values. Its provided flag stays false, given
            // that resetParameters ran before this round.
            if (!optionalPrompt.getSelectedValue())
            {
              return;
            }
          }

          provided = true;
          if (parameter.isMultivalued())
          {
            selectedValues.addAll(promptForMultipleValues(defaultValues));
          }
          else
          {
            selectedValues.add(promptForSingleValue(defaultValues.stream().findFirst().orElse(null)));
          }
        }

        /** Prompt multiple time with same request until user decides to interrupt. */
        private List<String> promptForMultipleValues(final List<String> defaultValues)
            throws ClientException
        {
          final List<String> values = new ArrayList<>();
          int i = 0;
          BooleanPrompt addValuePrompt;
          // At least one value is always asked for a multivalued parameter.
          do
          {
            values.add(promptForSingleValue(defaultValues.size() > i ? defaultValues.get(i) : null));
            i++;
            // The "add another" default is "yes" while fewer values than last time have been
            // entered, or when there were no earlier values. For example, with three earlier
            // values, the defaults after the first, second and third entries are yes, yes and no.
            addValuePrompt = new BooleanPrompt(parameter.getAddAnotherValueMsg(), defaultValues.isEmpty() || i < defaultValues.size());
            addValuePrompt.prompt();
          }
          // Ask another time unless the user answered no.
          while (addValuePrompt.getSelectedValue());
          return values;
        }

        /**
         * Prompts user to input value for the current parameter.
         *
         * @param latestValueSelected
         *            The latest value provided by the user; <code>null</code> if none was
         *            provided yet.
         * @throws ClientException
         *             if an unrecoverable error occurs.
         */
        private String promptForSingleValue(final String latestValueSelected) throws ClientException
        {
          // A previous answer for this parameter wins. Otherwise the best default across the
          // selected profiles is used.
          final String defaultValue = latestValueSelected != null ? latestValueSelected : UseProfile.this.findBestDefaultValue(parameter);
          return parameter.accept(individualValuePrompt, defaultValue);
        }

        /**
         * Returns the text input last given for a given parameter.
         * The returned value may be of multivalued parameter.
         */
        private List<String> getSelectedValues()
        {
          return selectedValues;
        }

        /**
         * Keeps track of the "provided" status so that we can update the default value
         * for the next call of this prompt.
         */
        private void resetProvidedState()
        {
          // Clearing provided means only the parameters answered in the coming round appear on the
          // command line and in the summary.
          providedDefaultValue = provided;
          provided = false;
        }

        private String getParameterName()
        {
          return parameter.getVariableName();
        }
      }

      /**
       * Prompts per parameter variable name.
       * Uses {@link LinkedHashMap} to preserve iteration order. This simplifies command line arguments construction.
       */
      private final Map<String, ParameterPrompt> parameterPrompts = new LinkedHashMap<>();

      private final Profile profile;

      private InteractiveParameterValueProvider(final Profile profile)
      {
        this.profile = profile;
      }

      @Override
      public List<String> getValues(final Profile.Parameter<?, ?> parameter)
      {
        if (parameter.isAdvanced())
        {
          // Advanced parameters are never asked interactively. They must have a default or a value
          // derivable at setup, or this throws IllegalStateException.
          if (parameter.getDefaultValue() != null || parameter.defaultValueCanBeDerivedAtSetup())
          {
            // Advanced parameters are not prompted for in interactive mode.
            return Collections.emptyList();
          }
          // Programming error in the Profile implementation.
          throw new IllegalStateException("Advanced parameter '" + parameter + "' has no default value!");
        }

        // One prompt per variable name is kept across runs, so earlier answers serve as defaults
        // the next time.
        final ParameterPrompt parameterPrompt = parameterPrompts.computeIfAbsent(parameter.getVariableName(), __ -> new ParameterPrompt(parameter));
        try
        {
          UseProfile.this.displayProfileConfigurationHeaderIfNeeded(profile.getUserFriendlyName());
          parameterPrompt.prompt();
          return parameterPrompt.getSelectedValues();
        }
        catch (ClientException inputTriesLimitReached)
        {
          // Running out of tries surfaces as a RuntimeException here. promptForProfileParameters
          // turns it back into a ClientException.
          throw new RuntimeException(inputTriesLimitReached);
        }
      }

      private void updateEquivalentCommandLine()
      {
        for (ParameterPrompt paramPrompt : parameterPrompts.values())
        {
          if (!paramPrompt.provided)
          {
            continue;
          }
          for (String value : paramPrompt.printableSelectedValues())
          {
            // Each value becomes "profile/variable:value", with passwords already masked. For
            // example, profile "p", variable "port" and value 8080 give "p/port:8080".
            commandBuilder.addArgumentAndValue(profileParameterArgument(), profile.getName() + "/" + paramPrompt.getParameterName() + ":" + value);
          }
        }
      }

      private void appendParametersSummary(final TableBuilder builder)
      {
        for (ParameterPrompt paramPrompt : parameterPrompts.values())
        {
          final Profile.Parameter<?, ?> parameter = paramPrompt.parameter;
          if (!paramPrompt.provided)
          {
            if (parameter.isOptional())
            {
              builder.appendRow(parameter.getDescriptionIfNoValueSetMsg());
            }
            continue;
          }
          for (String value : paramPrompt.printableSelectedValues())
          {
            builder.appendRow(parameter.getDescriptionMsg(), value);
          }
        }
      }

      /** Resets the "provided" status of each parameter prompt. */
      private void resetProvidedParameter()
      {
        for (ParameterPrompt parameterPrompt : parameterPrompts.values())
        {
          parameterPrompt.resetProvidedState();
        }
      }

      /**
       * Returns the latest selected value for the given parameter of the current profile setup,
       * skipping values equal to its default value.
       * Default value should be retrieved elsewhere if no input different from the default was found.
       *
       * @param parameterName
       *            the name defining the argument to get.
       * @return the matching parameter value; <code>null</code> if no
       *         parameter is named after input argument or if no parameter with such name was yet
       *         prompted to the user.
       */
      private String retrieveLatestSelectedValueFor(final String parameterName)
      {
        for (Map.Entry<String, ParameterPrompt> paramToSelectedValues : parameterPrompts.entrySet())
        {
          if (!paramToSelectedValues.getKey().equals(parameterName))
          {
            continue;
          }
          final ParameterPrompt parameterPrompt = paramToSelectedValues.getValue();
          // Values equal to the parameter's default are skipped. Null is returned when every value
          // equals the default, leaving the caller to fall back to the default itself.
          final ValueOrExpression<?> defaultValue = parameterPrompt.parameter.getDefaultValue();
          return parameterPrompt.getSelectedValues().stream()
              .filter(v -> defaultValue == null || !v.equals(defaultValue.getValue()))
              .findFirst()
              .orElse(null);
        }
        return null;
      }
    }

    /** Version prompts per profile friendly name; only profiles with several versions have one. */
    private final Map<String, VersionPrompt> versionPrompts = new LinkedHashMap<>();
    /** Remembers the latest version selected by the user, or this binary version if none was provided yet. */
    private Version latestSelectedVersion = Version.binaryVersion();
    private final Collection<Profile> selectedProfiles = new ArrayList<>();
    /** Whether the configuration header of each profile has already been displayed. */
    private final Map<String, Boolean> configurationHeadersDisplayed = new HashMap<>();
    private final Map<Profile, InteractiveParameterValueProvider> profilesToParameterValues = new LinkedHashMap<>();

    /**
     * Saves the latest profile name given by the user as default value for future prompt.
     * If more than one profile was selected, use the blank string.
     */
    private String profileNameDefaultValue = "";

    /**
     * Prompts for the version and the parameters of each selected profile,
     * then updates the model and the equivalent command line.
     *
     * @param selectedProfileNames
     *            the user given values
     */
    void promptForProfilesParameters(final Collection<String> selectedProfileNames) throws ClientException
    {
      setProfileNameDefaultValue(selectedProfileNames);
      // Profiles are added back one by one as they are processed, which findBestDefaultValue
      // relies on.
      selectedProfiles.clear();

      for (String profileName : selectedProfileNames)
      {
        // Every selected name needs an entry here before displayProfileConfigurationHeaderIfNeeded
        // runs, since that method unboxes the stored flag. Setting it to false also shows the
        // header again once per round.
        configurationHeadersDisplayed.put(profileName, false);
        final Profile profile = promptForVersionIfNeeded(profileName);
        // An existing provider is kept, so answers from earlier rounds remain available as
        // defaults.
        profilesToParameterValues.putIfAbsent(profile, new InteractiveParameterValueProvider(profile));
        promptForProfileParameters(profile);
        selectedProfiles.add(profile);
      }
      updateModelWithSelectedProfiles();
      updateEquivalentCmdLine();
    }

    private Profile promptForVersionIfNeeded(final String profileName) throws ClientException
    {
      // The name comes from the same grouping map, so a set of versions is always found.
      final SortedSet<Profile> profileVersions = Profile.availableProfilesGroupedByFriendlyName().get(profileName);
      if (profileVersions.size() == 1)
      {
        // No need to prompt for an alternate version that does not exist
        return profileVersions.first();
      }

      final Profile olderProfile = profileVersions.last();
      final String userFriendlyName = olderProfile.getUserFriendlyName();
      // A prompt is created only for profiles with several versions. Its default is computed once,
      // and later rounds reuse the previous answer.
      versionPrompts.computeIfAbsent(userFriendlyName, __ -> selectVersionPrompt(olderProfile));

      displayProfileConfigurationHeaderIfNeeded(userFriendlyName);
      final VersionPrompt versionPrompt = versionPrompts.get(userFriendlyName);
      versionPrompt.prompt();
      println(); // increase readability.
      final String chosenVersion = versionPrompt.getSelectedValue();
      latestSelectedVersion = Version.version(chosenVersion);
      // The versions are ordered newest first (last() is the oldest). The first one not newer than
      // the chosen version is the newest usable profile. For example, with versions 8.0, 7.5 and
      // 7.0 and input "7.8.0", the 7.5 profile is picked. The validator guarantees the input is at
      // least the oldest version, so some profile always matches.
      return profileVersions.stream()
                            .filter(p -> p.getVersion().isOlderThanOrEqualTo(Version.version(chosenVersion)))
                            .findFirst()
                            .orElseThrow(IllegalStateException::new);
    }

    private VersionPrompt selectVersionPrompt(final Profile olderProfile)
    {
      final String userFriendlyName = olderProfile.getUserFriendlyName();
      final Version oldestAvailableVersion = olderProfile.getVersion();
      return new VersionPrompt(INFO_SETUP_INTERACTIVE_PROFILE_VERSION_PROMPT.get(
              userFriendlyName, oldestAvailableVersion),
              moreRecentVersionString(latestSelectedVersion, oldestAvailableVersion),
              oldestAvailableVersion);
    }

    private String moreRecentVersionString(final Version version, final Version theOtherVersion)
    {
      // This picks the newer of the two versions despite the variable name. For example, with
      // 7.3.0 and an oldest version of 6.5.0 it returns "7.3.0".
      final Version minVersion = version.isNewerThanOrEqualTo(theOtherVersion) ? version : theOtherVersion;
      return minVersion.toString(Version.VersionFormat.THREE_DIGITS);
    }

    private void promptForProfileParameters(final Profile profile) throws ClientException
    {
      try
      {
        // Any failure while resolving parameters, including running out of tries, becomes a
        // ClientException tool error.
        profile.resolveParameterValues(Profile.ExecutionContext.DURING_SETUP, model, previouslyProvidedValues(profile));
      }
      catch (Exception fatalError)
      {
        throw ClientException.newClientToolException(StaticUtils.getExceptionMessage(fatalError), fatalError);
      }
    }

    /** Returns the provider that serves as prompt for the values of input profile. */
    private Profile.ParameterValuesProvider previouslyProvidedValues(final Profile profile)
    {
      // The provider is always present here, because promptForProfilesParameters adds it before
      // calling.
      return profilesToParameterValues.getOrDefault(profile, new InteractiveParameterValueProvider(profile));
    }

    /** Displays a descriptive header for parameters of a profile if at least one prompt is about to be printed. */
    private void displayProfileConfigurationHeaderIfNeeded(final String profileUserFriendlyName)
    {
      // The header is printed at most once per profile per round, before either the version
      // question or the first parameter.
      if (!configurationHeadersDisplayed.get(profileUserFriendlyName))
      {
        println();
        printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_CONFIGURE_PROFILE.get(profileUserFriendlyName));
        configurationHeadersDisplayed.put(profileUserFriendlyName, true);
      }
    }

    private void updateModelWithSelectedProfiles()
    {
      try
      {
        // Profiles are cleared before being set so this round's selection replaces the earlier one
        // instead of adding to it.
        model.clearProfiles().withProfiles(selectedProfiles);
      }
      catch (ArgumentException e)
      {
        throw new IllegalStateException("'" + StaticUtils.getExceptionMessage(e)
            + "' should not have been thrown by interactive mode", e);
      }
    }

    private void updateEquivalentCmdLine()
    {
      for (Profile selectedProfile : selectedProfiles)
      {
        String argValue = selectedProfile.getName();
        final String userFriendlyName = selectedProfile.getUserFriendlyName();
        if (!onlyOneVersionAvailableForProfile(userFriendlyName))
        {
          // The version suffix is written only for profiles offering a choice of versions, giving
          // "name:version".
          argValue += ":" + versionPrompts.get(userFriendlyName).getSelectedValue();
        }
        commandBuilder.addArgumentAndValue(profileArgument(LocalizableMessage.EMPTY), argValue);
        profilesToParameterValues.get(selectedProfile).updateEquivalentCommandLine();
      }
    }

    private void appendProfilesSetupSummary(final TableBuilder builder)
    {
      for (Profile selectedProfile : selectedProfiles)
      {
        final String userFriendlyName = selectedProfile.getUserFriendlyName();
        if (onlyOneVersionAvailableForProfile(userFriendlyName))
        {
          builder.appendRow(INFO_SETUP_INTERACTIVE_CONFIGURE_PROFILE.get(userFriendlyName));
        }
        else
        {
          builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARIZE_PROFILE_VERSION.get(
              userFriendlyName, versionPrompts.get(userFriendlyName).getSelectedValue()));
        }
        profilesToParameterValues.get(selectedProfile).appendParametersSummary(builder);
        builder.appendRow();
      }
    }

    private boolean onlyOneVersionAvailableForProfile(final String userFriendlyName)
    {
      // Entries exist only for profiles with more than one version, so a missing entry means a
      // single version.
      return versionPrompts.get(userFriendlyName) == null;
    }

    private void resetParameters()
    {
      for (InteractiveParameterValueProvider parameterValues : profilesToParameterValues.values())
      {
        parameterValues.resetProvidedParameter();
      }
      model.clearProfiles();
      // Removal is needed because a refused group is re-prompted with the same builder.
      commandBuilder.removeArguments(profileArgument(LocalizableMessage.EMPTY));
      commandBuilder.removeArguments(profileParameterArgument());
    }

    /**
     * Returns the best default value for the input parameter: the latest non-default value given for a
     * parameter with the same variable name in the selected profiles, otherwise the parameter default value.
     *
     * @return the default value to propose, or {@code null} if there is none.
     */
    private String findBestDefaultValue(final Profile.Parameter<?, ?> parameter)
    {
      // selectedProfiles holds only the profiles already processed in this round. A value given
      // for the same variable name in an earlier profile therefore becomes the default for later
      // profiles.
      for (Profile selectedProfile : selectedProfiles)
      {
        final InteractiveParameterValueProvider provider = profilesToParameterValues.get(selectedProfile);
        final String value = provider.retrieveLatestSelectedValueFor(parameter.getVariableName());
        if (value != null)
        {
          return value;
        }
      }
      final ValueOrExpression<?> defaultValue = parameter.getDefaultValue();
      if (defaultValue == null)
      {
        return null;
      }
      // A domain parameter's default is a DN, so it is shown converted to its domain form.
      return parameter instanceof Profile.DomainParameter
          ? SetupCli.dnToDomainString(defaultValue.getValue())
          : defaultValue.toString();
    }

    private String getPromptDefaultValue()
    {
      return profileNameDefaultValue;
    }

    private void setProfileNameDefaultValue(final Collection<String> selectedProfileNames)
    {
      // Only a single selected profile is remembered as the next default of the profile menu.
      profileNameDefaultValue = selectedProfileNames.size() == 1 ? selectedProfileNames.stream().findFirst().orElse("") : "";
    }
  }

  /** Action controller managed by {@link SetupInteractive#runInteractiveSetup()}. */
  private enum Action
  {
    /** Request to run the setup with all user settings. */
    RUN_SETUP,
    /** Request to prompt for all parameters again. */
    PROMPT_AGAIN,
    /** Request to exit this pseudo-CLI. */
    EXIT
  }

  /** Single choice prompt for setting up the OpenDJ instance base path. */
  private final StringPrompt instancePathPrompt =
      new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_INSTANCE_PATH.get(), Installation.installPath().toString())
  {
    @Override
    void validateInput(final String path) throws ArgumentException
    {
      // A directory that already holds an installed server is refused.
      if (SetupUtils.serverAlreadyInstalled(Paths.get(path)))
      {
        throw new ArgumentException(ERR_SETUP_INSTANCE_ALREADY_CONFIGURED.get(path));
      }
      model.instanceDirectory(path);
      commandBuilder.setArgument(instancePathArgument(Installation.installPath()), path);
    }
  };

  /** Single choice prompt for setting up the OpenDJ instance root user DN. */
  private final StringPrompt rootUserDnPrompt = new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_ROOT_USER_DN.get(),
                                                                 SetupConstants.DEFAULT_ROOT_DN.toString())
  {
    @Override
    void validateInput(final String rootUserDn) throws ArgumentException
    {
      model.rootUserDn(rootUserDn);
      commandBuilder.setArgument(rootUserDnArgument(), rootUserDn);
    }
  };

  /** Single choice prompt for setting up the OpenDJ instance root user password. */
  private final PasswordPrompt rootUserPasswordPrompt =
      new PasswordPrompt(INFO_SETUP_INTERACTIVE_PROMPT_ROOT_USER_PASSWORD.get(),
                         INFO_SETUP_INTERACTIVE_SUMMARIZE_USE_DEPLOYMENT_ID_PASSWORD.get())
  {
    @Override
    void validateInput(final String password) throws ArgumentException
    {
      final boolean passwordProvided = !password.isEmpty();
      // An empty root password means the model receives the deployment ID password instead. The
      // summary then shows the deployment ID password label rather than a mask.
      model.rootUserPassword(passwordProvided ? password : deploymentIdPrompt.getPassword());
      commandBuilder.setArgument(rootUserPasswordArgument(), "******");
    }
  };

  /** Single choice prompt for choosing whether to create a monitor. */
  private final BooleanPrompt monitorUserEnabledPrompt =
      new BooleanPrompt(INFO_ASK_TO_ENABLE_MONITOR_USER.get(), false)
  {
    @Override
    void validateInput(final Boolean monitorUserEnabled)
    {
      // Only the "no" answer touches the model, while enabling relies on the DN and password
      // prompts' validators.
      if (!monitorUserEnabled)
      {
        model.disableMonitorUserCreation();
        // Turning the monitor user off also drops its DN and password from the command line.
        commandBuilder.removeArguments(monitorUserDnArgument(), monitorUserPasswordArgument());
      }
    }
  };

  /** Single choice prompt for setting the server monitor user DN. */
  private final StringPrompt monitorUserDnPrompt =
      new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_MONITOR_USER_DN.get(),
                       "uid=Monitor")
  {
    @Override
    void validateInput(final String monitorUserDn) throws ArgumentException
    {
      model.monitorUserDn(monitorUserDn);
      commandBuilder.setArgument(monitorUserDnArgument(), monitorUserDn);
    }
  };

  /** Single choice prompt for setting the server monitor user password. */
  private final PasswordPrompt monitorUserPasswordPrompt =
      new PasswordPrompt(INFO_SETUP_INTERACTIVE_PROMPT_MONITOR_USER_PASSWORD.get())
  {
    @Override
    void validateInput(final String password) throws ArgumentException
    {
      model.monitorUserPassword(password);
      commandBuilder.setArgument(monitorUserPasswordArgument(), "******");
    }
  };

  /** Single choice prompt for setting up the OpenDJ instance hostname. */
  private final StringPrompt fullyQualifiedHostNamePrompt =
      new StringPrompt(INFO_SETUP_INTERACTIVE_HOST_NAME.get(), Utils.getDefaultHostName())
      {
        @Override
        void validateInput(final String hostName) throws ArgumentException
        {
          model.fullyQualifiedHostName(hostName);
          commandBuilder.setArgument(hostNameArgument(), hostName);
        }
      };

  /** Single choice prompt for setting up the OpenDJ instance deployment ID and password. */
  private final DeploymentIdPrompt deploymentIdPrompt = new DeploymentIdPrompt();

  /** Single choice prompt for setting up the OpenDJ instance administration connector port. */
  private final IntegerPrompt adminPortPrompt =
      new IntegerPrompt(INFO_SETUP_INTERACTIVE_ADMIN_CONNECTOR_PORT.get(), Utils.findFreePort(4444))
      {
        @Override
        void validateInput(final Integer adminPort) throws ArgumentException
        {
          model.adminPort(adminPort);
          commandBuilder.setArgument(adminConnectorPortArgument(), adminPort);
        }
      };

  /** Single choice prompt for enabling/disabling the OpenDJ instance LDAP connection handler. */
  private final ClientConnectionPrompt ldapPortPrompt = new ClientConnectionPrompt(
      new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_LDAP.get(), true)
      {
        @Override
        void validateInput(final Boolean enableLdap)
        {
          if (!enableLdap)
          {
            model.disableLdapConnectionHandler();
            // Disabling LDAP also removes the StartTLS option, which depends on it.
            commandBuilder.removeArguments(ldapPortArgument(), enableStartTlsArgument());
          }
        }
      },
      new IntegerPrompt(INFO_SETUP_INTERACTIVE_LDAP_PORT.get(), Utils.findFreePort(389))
      {
        @Override
        void validateInput(final Integer ldapPort) throws ArgumentException
        {
          model.ldapPort(ldapPort, true);
          commandBuilder.setArgument(ldapPortArgument(), ldapPort);
        }
      });

  /** Single choice prompt for enabling/disabling the OpenDJ instance LDAPS connection handler. */
  private final ClientConnectionPrompt ldapsPortPrompt = new ClientConnectionPrompt(
      new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_LDAPS.get(), true)
      {
        @Override
        void validateInput(final Boolean enableLdaps)
        {
          if (!enableLdaps)
          {
            model.disableLdapSecureConnectionHandler();
            commandBuilder.removeArguments(ldapSecurePortArgument());
          }
        }
      },
      new IntegerPrompt(INFO_SETUP_INTERACTIVE_LDAPS_PORT.get(), Utils.findFreePort(636))
      {
        @Override
        void validateInput(final Integer ldapsPort) throws ArgumentException
        {
          model.ldapSecurePort(ldapsPort);
          commandBuilder.setArgument(ldapSecurePortArgument(), ldapsPort);
        }
      });

  /** Single choice prompt for enabling/disabling the OpenDJ instance HTTP connection handler. */
  private final ClientConnectionPrompt httpPortPrompt = new ClientConnectionPrompt(
      new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_HTTP.get(), false)
      {
        @Override
        void validateInput(final Boolean enableHttp)
        {
          if (!enableHttp)
          {
            model.disableHttpConnectionHandler();
            commandBuilder.removeArguments(httpPortArgument());
          }
        }
      },
      new IntegerPrompt(INFO_SETUP_INTERACTIVE_HTTP_PORT.get(), Utils.findFreePort(8080))
      {
        @Override
        void validateInput(final Integer httpPort) throws ArgumentException
        {
          model.httpPort(httpPort);
          commandBuilder.setArgument(httpPortArgument(), httpPort);
        }
      });

  /** Single choice prompt for enabling/disabling the OpenDJ instance HTTPS connection handler. */
  private final ClientConnectionPrompt httpsPortPrompt = new ClientConnectionPrompt(
      new BooleanPrompt(INFO_SETUP_INTERACTIVE_ENABLE_HTTPS.get(), true)
      {
        @Override
        void validateInput(final Boolean enableHttps)
        {
          if (!enableHttps)
          {
            model.disableHttpSecureConnectionHandler();
            commandBuilder.removeArguments(httpSecurePortArgument());
          }
        }
      },
      new IntegerPrompt(INFO_SETUP_INTERACTIVE_HTTPS_PORT.get(), Utils.findFreePort(8443))
      {
        @Override
        void validateInput(final Integer httpsPort) throws ArgumentException
        {
          model.httpSecurePort(httpsPort);
          commandBuilder.setArgument(httpSecurePortArgument(), httpsPort);
        }
      });

  /** Single choice prompt for provide the OpenDJ instance replication port. */
  private final IntegerPrompt replicationPortPrompt =
      new IntegerPrompt(INFO_SETUP_INTERACTIVE_REPLICATION_PORT.get(), Utils.findFreePort(8989))
      {
        @Override
        void validateInput(final Integer replicationPort) throws ArgumentException
        {
          model.replicationPort(replicationPort);
          commandBuilder.setArgument(replicationPortArg(), replicationPort);
        }
      };

  /** Allows the user to set zero or more bootstrap replication servers. */
  private final BootstrapRsPrompt bootstrapReplicationServersPrompt = new BootstrapRsPrompt();

  /**
   * Allows the user to select its
   * {@link CommunicationSecurityPrompt#CommunicationSecurityPrompt()
   * communication security strategy} and select appropriate certificates.
   */
  private final CommunicationSecurityPrompt communicationSecurityPrompt = new CommunicationSecurityPrompt();

  /** Single choice prompt for having the server start when the setup is over. */
  private final BooleanPrompt startServerPrompt =
      new BooleanPrompt(INFO_SETUP_INTERACTIVE_PROMPT_START_SERVER.get(), false)
      {
        @Override
        void validateInput(final Boolean startServer)
        {
          model.startServer(startServer);
          commandBuilder.setBooleanArgument(startServerArgument(), startServer);
        }
      };

  /** Single choice prompt for having a Windows Service added for the server. */
  private final BooleanPrompt enableWindowsServicePrompt =
      new BooleanPrompt(INFO_SETUP_INTERACTIVE_PROMPT_ENABLE_SERVICE.get(), false)
      {
        @Override
        void validateInput(final Boolean enableWindowsService) throws ArgumentException
        {
          model.enableWindowsService(enableWindowsService);
          commandBuilder.setBooleanArgument(enableWindowsServiceArgument(), enableWindowsService);
        }
      };

  /**
   * Allows the user to set the server ID, used to identify the server in a replication topology.
   */
  private final StringPrompt serverIdPrompt =
      new StringPrompt(INFO_SETUP_INTERACTIVE_PROMPT_SERVER_ID.get(), SetupUtils.getNewServerId())
      {
        @Override
        void validateInput(final String serverId) throws ArgumentException
        {
          model.serverId(serverId);
          commandBuilder.setArgument(serverIdArgument(), serverId);
        }
      };

  /** Allows the user to customize its instance with profile(s). */
  private final ProfilesPrompt profilesPrompt = new ProfilesPrompt();

  /** Builds the equivalent non-interactive command line. */
  private CommandBuilder commandBuilder;

  /**
   * Creates a new client-side installation tool.
   * @param setupApplication this instance will be called once all the parameters were provided by the user.
   */
  SetupInteractive(final SetupCli setupApplication, final OutputStream out)
  {
    super(out, out);
    this.setupApplication = Objects.requireNonNull(setupApplication);
    this.model = Setup.newSetup();
  }

  @Override
  public ReturnCode run(final String... args) throws ClientException
  {
    // This tool accepts no arguments. Passing any is treated as a programming error.
    if (args.length != 0)
    {
      throw new IllegalStateException("Interactive setup tool does not allow command line arguments");
    }
    parseArguments(ArgumentParser.builder(SetupInteractive.class.getName()).build());
    SetupCli.ensureServerNotSetup(Installation.installPath());

    try
    {
      runInteractiveSetup();
      // The model is handed over only after the user has chosen to run setup.
      setupApplication.setModel(model);
      return ReturnCode.SUCCESS;
    }
    catch (final ClientException e)
    {
      // Every ClientException, including a cancellation or an unaccepted licence, leaves with
      // ERROR_USER_DATA.
      throw toClientException(e);
    }
  }

  /**
   * Runs a loop where the user is performing a set of interactive steps one after the other for providing each parameter one after the other.
   * <p>
   * After all prompts are successfully completed, the user has the ability to either run the setup, to exit without running setup, or to restart all his choices.
   *
   * @throws ClientException the user cancelled the wizard.
   */
  private void runInteractiveSetup() throws ClientException
  {
    printAndAcceptLicenseIfNeeded();
    printlnNoWrap(INFO_SETUP_INTERACTIVE_HOME_SCREEN.get(Version.binaryVersion().toString(Version.VersionFormat.THREE_DIGITS)));
    println();

    runInteractiveSetupCore();

    final Option<Action> runSetup =
        Menu.option(INFO_SETUP_INTERACTIVE_RUN_SETUP_OPTION.get(), Action.RUN_SETUP);
    final MultiOptionPrompt<Action> menu =
        new MultiOptionPrompt<>(INFO_SETUP_INTERACTIVE_CONFIRM_INSTALL_PROMPT.get(),
                              Arrays.asList(runSetup,
                                            Menu.option(INFO_SETUP_INTERACTIVE_START_OVER_OPTION.get(), Action.PROMPT_AGAIN),
                                            Menu.option(INFO_SETUP_INTERACTIVE_QUIT_OPTION.get(), Action.EXIT)))
                    .withFixedDefault(runSetup);
    // The menu defaults to running setup. "Start over" re-runs every group with earlier answers as
    // defaults, and "quit" ends with ERROR_USER_CANCELLED.
    while (true)
    {
      menu.prompt();
      switch (menu.getSelectedValue())
      {
      case RUN_SETUP:
        return;
      case PROMPT_AGAIN:
        runInteractiveSetupCore();
        break;
      case EXIT:
        throw new ClientException(ReturnCode.ERROR_USER_CANCELLED);
      }
    }
  }

  private void printAndAcceptLicenseIfNeeded() throws ClientException
  {
    final LicenseFile licenseFile = new LicenseFile();
    if (licenseFile.exists())
    {
      // Print license
      println(LocalizableMessage.raw(licenseFile.getContent()));
      println(INFO_LICENSE_DETAILS_CLI_LABEL.get());

      // The licence must be accepted explicitly, since the default answer is "no". Without a
      // licence file nothing is asked.
      if (!askForConfirmation(INFO_LICENSE_ACCEPT.get(), false))
      {
        throw new ClientException(ReturnCode.ERROR_LICENSE_NOT_ACCEPTED,
                                  ERR_SETUP_INTERACTIVE_LICENSE_NOT_ACCEPTED.get(Installation.getToolName("setup")));
      }
      println();
    }
  }

  private void runInteractiveSetupCore() throws ClientException
  {
    // A fresh builder for each run keeps arguments from an abandoned run out of the equivalent
    // command line.
    this.commandBuilder = new CommandBuilder(Installation.installPath().toAbsolutePath()
                                             .resolve(Installation.getToolName("setup")).toString());

    promptForGlobalParameters();
    promptForNetworkParameters();
    promptForProfilesToSetup();
    println();
    println();
    println();
    summarizeAllParameters();

    println();
    println(INFO_SETUP_INTERACTIVE_EQUIVALENT_COMMAND_LINE.get());
    printlnNoWrap(LocalizableMessage.raw(commandBuilder.toString()));
    println();
  }

  private void promptForGlobalParameters() throws ClientException
  {
    printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_GLOBAL_PARAMETERS_GROUP.get());

    instancePathPrompt.prompt();
    println();

    serverIdPrompt.prompt();
    println();

    // The deployment ID is asked before the root password, since an empty root password relies on
    // it.
    deploymentIdPrompt.prompt();
    println();

    rootUserDnPrompt.prompt();
    println();
    promptForRootUserPassword();
    println();

    promptForAndEnableMonitorUser();
    println();

    fullyQualifiedHostNamePrompt.prompt();
    println();

    adminPortPrompt.prompt();
    println();

    communicationSecurityPrompt.prompt();
    println();

    // The Windows service question and its summary row appear only on Windows.
    if (OperatingSystem.isWindows())
    {
      enableWindowsServicePrompt.prompt();
      println();
    }

    startServerPrompt.prompt();
    println();

    final TableBuilder builder =
        newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_GLOBAL_PARAMETERS_GROUP.get());
    appendGeneralParametersSummary(builder);
    printSummaryTable(builder);
    if (!askForGroupConfirmation())
    {
      // Refusing the summary re-runs the whole group recursively, with each prompt offering the
      // previous answer.
      promptForGlobalParameters();
    }
    println();
  }

  private void printParametersGroupPromptHeader(final LocalizableMessage title)
  {
    println(title);
    // The underline is MAX_LINE_WIDTH dashes long.
    for (int i = 0 ; i < Utils.MAX_LINE_WIDTH ; i++)
    {
      print(LocalizableMessage.raw("-"));
    }
    println();
  }

  /**
   * Used to prompt for a password root user, twice since they must be
   * identical. If the first password is empty, skip the confirmation password.
   */
  private void promptForRootUserPassword() throws ClientException
  {
    final PasswordPrompt confirmPrompt =
        new PasswordPrompt(INFO_SETUP_INTERACTIVE_CONFIRM_PROMPT_ROOT_USER_PASSWORD.get());
    // Each round asks for the password, then its confirmation. Five mismatching rounds end with
    // ERROR_USER_DATA. Each single prompt also has its own five tries.
    for (int nbTries = 0; nbTries < NB_TRIES_LIMIT; nbTries++)
    {
      rootUserPasswordPrompt.prompt();
      final String rootUserPassword = rootUserPasswordPrompt.getSelectedValue();
      // An empty root password skips the confirmation because the deployment ID password is used
      // in its place.
      if (rootUserPassword.isEmpty())
      {
        // The deployment ID password is used, no confirmation needed.
        return;
      }

      if (confirmPrompt(rootUserPasswordPrompt, confirmPrompt))
      {
        return;
      }
    }

    throw new ClientException(ReturnCode.ERROR_USER_DATA, ERR_SETUP_INTERACTIVE_NB_TRIES_LIMIT_REACHED.get(NB_TRIES_LIMIT));
  }

  private boolean confirmPrompt(final PasswordPrompt firstPrompt, final PasswordPrompt confirmPrompt)
      throws ClientException
  {
    confirmPrompt.prompt();
    // The first prompt has already succeeded, so its value is non-null when compared.
    if (confirmPrompt.getSelectedValue().equals(firstPrompt.getSelectedValue()))
    {
      // Passwords match.
      return true;
    }
    printlnSurroundedByBlankLines(ERR_SETUP_INTERACTIVE_PASSWORDS_DONT_MATCH.get());
    return false;
  }

  /**
   * Prompts for enabling the monitor user:
   *
   * <ul>
   * <li>ask whether to set-up the monitor user;</li>
   * <li>if user accepted to configure the monitor user, then ask for the monitor user's DN;</li>
   * <li>if user accepted to configure the monitor user, then ask twice for the monitor user's password.</li>
   * </ul>
   * @throws ClientException if the user fails to provide valid inputs.
   */
  private void promptForAndEnableMonitorUser() throws ClientException
  {
    monitorUserEnabledPrompt.prompt();
    if (monitorUserEnabledPrompt.getSelectedValue())
    {
      monitorUserDnPrompt.prompt();
      println();
      promptForNewPassword(monitorUserPasswordPrompt, INFO_SETUP_INTERACTIVE_CONFIRM_PROMPT_MONITOR_USER_PASSWORD.get());
    }
  }

  /**
   * This method prompts twice on given prompt to ensure the user enters her the same password.
   * @param prompt to prompt the first time
   * @param confirmMessage message displayed to confirm the password is the same.
   * @throws ClientException if user fail to enter the same password after <code>NB_TRIES_LIMIT</code> tries.
   */
  private void promptForNewPassword(final PasswordPrompt prompt, final LocalizableMessage confirmMessage)
      throws ClientException
  {
    // Unlike the root password, an empty value gets no shortcut here and must still be confirmed.
    final PasswordPrompt confirm = new PasswordPrompt(confirmMessage);
    for (int nbTries = 0; nbTries < NB_TRIES_LIMIT; nbTries++)
    {
      prompt.prompt();
      if (confirmPrompt(prompt, confirm))
      {
        // Passwords match.
        return;
      }
    }

    throw new ClientException(ReturnCode.ERROR_USER_DATA, ERR_SETUP_INTERACTIVE_NB_TRIES_LIMIT_REACHED.get(NB_TRIES_LIMIT));
  }

  private void promptForNetworkParameters() throws ClientException
  {
    printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_NETWORK_PARAMETERS_GROUP.get());

    ldapPortPrompt.prompt();
    println();

    ldapsPortPrompt.prompt();
    println();

    httpPortPrompt.prompt();
    println();

    httpsPortPrompt.prompt();
    println();

    replicationPortPrompt.prompt();
    println();

    // No blank line follows because the bootstrap prompt prints its own.
    bootstrapReplicationServersPrompt.prompt();

    final TableBuilder builder =
        newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_NETWORK_PARAMETERS_GROUP.get());
    appendNetworkParametersSummary(builder);
    printSummaryTable(builder);
    if (!askForGroupConfirmation())
    {
      promptForNetworkParameters();
    }
    println();
  }

  private void promptForProfilesToSetup() throws ClientException
  {
    // Profile state must be reset before prompting, so that provided flags, model profiles and
    // profile arguments start empty for this round.
    profilesPrompt.resetParameters();
    printParametersGroupPromptHeader(INFO_SETUP_INTERACTIVE_PROFILES_GROUP.get());
    profilesPrompt.prompt();
    println();
    // The profiles summary and its confirmation are shown only when at least one profile was
    // chosen.
    if (profilesPrompt.atLeastOneProfileSelected())
    {
      final TableBuilder builder =
          newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_PROFILES_GROUP.get());
      profilesPrompt.appendCustomizationStrategySummary(builder);
      printSummaryTable(builder);
      if (!askForGroupConfirmation())
      {
        // Refusal restarts the profile group, with earlier answers kept as defaults.
        promptForProfilesToSetup();
      }
    }
  }

  private void appendGeneralParametersSummary(final TableBuilder builder)
  {
    builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_INSTANCE_PATH.get(), instancePathPrompt)
           .appendRow(INFO_SERVER_ID_LABEL.get(), serverIdPrompt);
    builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_HOSTNAME.get(), fullyQualifiedHostNamePrompt)
           .appendRow(INFO_ADMIN_CONNECTOR_PORT_LABEL.get(), adminPortPrompt);
    communicationSecurityPrompt.summarize(builder);
    builder.appendRow(INFO_SERVER_DIRECTORY_MANAGER_DN_LABEL.get(), rootUserDnPrompt)
           .appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_PWD.get(), rootUserPasswordPrompt);
    // A disabled monitor user shows only a disabled DN row, with no password row.
    if (monitorUserEnabledPrompt.getSelectedValue())
    {
      builder.appendRow(INFO_SERVER_MONITOR_USER_DN_LABEL.get(), monitorUserDnPrompt)
             .appendRow(INFO_SERVER_MONITOR_USER_PASSWORD_LABEL.get(), monitorUserPasswordPrompt);
    }
    else
    {
      builder.appendRow(INFO_SERVER_MONITOR_USER_DN_LABEL.get(), disabledLabel());
    }
    if (OperatingSystem.isWindows())
    {
      builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_WINDOWS_SERVICE.get(), enableWindowsServicePrompt);
    }
    builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_START_SERVER.get(), startServerPrompt);
  }

  private void appendNetworkParametersSummary(final TableBuilder builder)
  {
    builder.appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_LDAP.get(), ldapPortPrompt)
           .appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_LDAPS.get(), ldapsPortPrompt)
           .appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_HTTP.get(), httpPortPrompt)
           .appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_HTTPS.get(), httpsPortPrompt)
           .appendRow(INFO_SETUP_INTERACTIVE_SUMMARY_REPLICATION.get(), replicationPortPrompt);
    bootstrapReplicationServersPrompt.summarize(builder);
  }

  private void summarizeAllParameters()
  {
    final TableBuilder builder = newSummaryTableBuilder(INFO_SETUP_INTERACTIVE_ALL_PARAMETERS.get());
    appendGeneralParametersSummary(builder);
    appendNetworkParametersSummary(builder);
    profilesPrompt.appendCustomizationStrategySummary(builder);
    printSummaryTable(builder);
  }
}
