/*
 * Parses the replication management command line and runs exactly one sub-command. run checks the
 * Java version, initializes the configuration framework, adds the global arguments, then builds
 * one DsReplSubCommandCli per sub-command name; each constructor creates its SubCommand on the
 * shared parser, and each then declares its own arguments. After parsing and the version-mismatch
 * check, the selected sub-command's name is looked up in the operations map. That entry validates
 * its arguments, builds the runnable sub-command from the values validation stored, and runs it.
 * Every exception is turned into a ReturnCode, so run never throws for user or server errors.
 */
package org.braledex.opendj.tools.dsrepl;

import static com.braledex.opendj.cli.ReturnCode.JAVA_VERSION_INCOMPATIBLE;
import static com.braledex.opendj.cli.Utils.displayMessageAndUsageReference;
import static com.braledex.opendj.util.StaticUtils.getExceptionMessage;
import static org.braledex.opendj.tools.dsrepl.StatusSubCommand.DataModelColumn.GROUP;
import static org.braledex.opendj.tools.dsrepl.StatusSubCommand.DataModelColumn.RECEIVE_DELAY;
import static org.braledex.opendj.tools.dsrepl.StatusSubCommand.DataModelColumn.REPLAY_DELAY;
import static org.braledex.opendj.tools.dsrepl.StatusSubCommand.DataModelColumn.STATUS;
import static org.evdevex.messages.AdminToolMessages.*;
import static org.evdevex.messages.ToolMessages.ERR_MISSING_SUBCOMMAND;
import static org.evdevex.messages.ToolMessages.INFO_BASEDN_PLACEHOLDER;
import static org.evdevex.server.util.StaticUtils.checkVersionMismatch;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.CommonArguments;
import com.braledex.opendj.cli.DnArgument;
import com.braledex.opendj.cli.IntegerArgument;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.SubCommandArgumentParser;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.cli.WrongUsageException;
import com.braledex.opendj.util.HostPort;

import java.io.PrintStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor;
import org.braledex.opendj.config.ConfigurationFramework;
import org.braledex.opendj.tools.dsrepl.StatusSubCommand.DataModelColumn;
import org.braledex.util.annotations.VisibleForTesting;
import org.evdevex.server.core.DirectoryServer.DirectoryServerVersionHandler;
import org.evdevex.server.replication.common.ReplicaId;
import org.evdevex.server.tools.tasks.TaskScheduleArgs;
import org.evdevex.server.tools.tasks.TaskScheduleUserData;

/**
 * Command line tool running the replication management sub-commands.
 */
public final class DsReplCli extends Tool
{
  /**
   * Sub-command names: each constant is used both as the SubCommand name given to the parser and
   * as the key in the operations map, so run can find the handler from the parsed name.
   */
  private static final String SUB_COMMAND_INITIALIZE = "initialize";
  private static final String SUB_COMMAND_STATUS = "status";
  private static final String SUB_COMMAND_ADD_LOCAL_SERVER_TO_PRE_70_TOPOLOGY =
      "add-local-server-to-pre-7-0-topology";
  private static final String SUB_COMMAND_CLEANUP_MIGRATED_PRE_70_TOPOLOGY =
      "cleanup-migrated-pre-7-0-topology";
  private static final String SUB_COMMAND_START_DISASTER_RECOVERY = "start-disaster-recovery";
  private static final String SUB_COMMAND_END_DISASTER_RECOVERY = "end-disaster-recovery";
  private static final String SUB_COMMAND_PURGE_METADATA = "purge-meta-data";
  private static final String SUB_COMMAND_RESET_CHANGE_NUMBER = "reset-change-number";
  private static final String SUB_COMMAND_CLEAR_CHANGELOG = "clear-changelog";

  /** Command line part of a sub-command: declares and validates its arguments, then runs it. */
  private abstract static class DsReplSubCommandCli<S extends DsReplSubCommand>
  {
    /**
     * Owned by this handler; every argument the handler declares is added to this sub-command, not
     * to the global parser.
     */
    final SubCommand subCommand;

    /**
     * Called once per handler from initializeSubCommandsOperations, before the command line is
     * parsed, so the parser knows every sub-command's arguments when it reads args.
     */
    abstract void initializeSubCommandArguments();

    DsReplSubCommandCli(final SubCommand subCommand)
    {
      this.subCommand = subCommand;
    }

    /**
     * Validation must come first: several createRunnableSubCommand implementations read fields
     * that only validateArguments sets (for example fromServer and toServer in initialize, or
     * maxDuration in purge-meta-data). Reversing the calls would pass null or zero values to the
     * runnable sub-command.
     */
    final void run() throws ArgumentException, ClientException
    {
      validateArguments();
      createRunnableSubCommand().run();
    }

    abstract void validateArguments() throws ArgumentException, ClientException;

    abstract S createRunnableSubCommand() throws ArgumentException, ClientException;
  }

  /** 'initialize' sub-command CLI. */
  private final class InitializeSubCommandCli extends DsReplSubCommandCli<InitializeSubCommand>
  {
    /**
     * Connection settings for the target server; the builder adds the connection arguments to this
     * sub-command, and initialize is called only after parsing, in validateArguments.
     */
    private LdapClientProvider ldapClientProvider;
    private DnArgument baseDnsArgument;
    private StringArgument fromServerArgument;
    private StringArgument toServerArgument;
    private BooleanArgument toAllServersArgument;
    /**
     * Filled in by validateArguments; after a successful validation exactly one of fromServer and
     * toServer is non-null, and the other stays null when passed to InitializeSubCommand.
     */
    private ReplicaId fromServer;
    private ReplicaId toServer;

    private InitializeSubCommandCli()
    {
      super(new SubCommand(parser, SUB_COMMAND_INITIALIZE,
              INFO_DESCRIPTION_DS_REPL_SUBCMD_INITIALIZE.get()));
    }

    @Override
    void initializeSubCommandArguments()
    {
      ldapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .preAuthenticateIfArgumentsProvided()
          .build(subCommand);
      baseDnsArgument = multiValuedDnArgument(subCommand, INFO_DSREPL_BASE_DN_DESCRIPTION);
      fromServerArgument = StringArgument.builder("fromServer")
              .description(INFO_DSREPL_FROM_SERVER_DESCRIPTION.get())
              .valuePlaceholder(INFO_FROM_SERVER_PLACEHOLDER.get())
              .buildAndAddToSubCommand(subCommand);
      toServerArgument = StringArgument.builder("toServer")
              .description(INFO_DSREPL_TO_SERVER_DESCRIPTION.get())
              .valuePlaceholder(INFO_TO_SERVER_PLACEHOLDER.get())
              .buildAndAddToSubCommand(subCommand);
      toAllServersArgument = BooleanArgument.builder("toAllServers")
              .description(INFO_DSREPL_TO_ALL_SERVERS_DESCRIPTION.get())
              .buildAndAddToSubCommand(subCommand);
    }

    @Override
    void validateArguments() throws ArgumentException
    {
      // The connection provider is initialized before the server-choice checks, so an error in its
      // own arguments is reported before the missing or extra server option is.
      ldapClientProvider.initialize();
      // Counts how many of the three mutually exclusive server choices were given; exactly one is
      // accepted. For example, --fromServer s1 plus --toAllServers gives 1 + 0 + 1 = 2 and fails
      // with the too-many-values error, while giving none gives 0 and fails with the missing-value
      // error.
      final int values = (fromServerArgument.hasValue() ? 1 : 0)
          + (toServerArgument.hasValue() ? 1 : 0)
          + (toAllServersArgument.isPresent() ? 1 : 0);
      if (values == 0)
      {
        throw new ArgumentException(ERROR_DSREPL_MISSING_SERVER_VALUE.get());
      }
      if (values > 1)
      {
        throw new ArgumentException(ERROR_DSREPL_TOO_MANY_SERVER_VALUES.get());
      }
      if (fromServerArgument.hasValue())
      {
        fromServer = ReplicaId.fromReplicaName(fromServerArgument.getValue());
      }
      else if (toServerArgument.hasValue())
      {
        toServer = ReplicaId.fromReplicaName(toServerArgument.getValue());
      }
      else
      {
        // Only --toAllServers is left at this point, so the target becomes every replica and
        // fromServer stays null.
        toServer = ReplicaId.allReplicas();
      }
    }

    @Override
    InitializeSubCommand createRunnableSubCommand() throws IllegalArgumentException
    {
      // The base DN argument is required and multi-valued, so the set holds at least one DN once
      // parsing has succeeded.
      return new InitializeSubCommand(ldapClientProvider, baseDnsArgument.getValuesAsSetOfDns(),
          fromServer, toServer, DsReplCli.this);
    }
  }

  /** 'start-disaster-recovery' sub-command CLI. */
  private final class StartDisasterRecoverySubCommandCli
      extends DsReplSubCommandCli<StartDisasterRecoverySubCommand>
  {
    private LdapClientProvider ldapClientProvider;
    private DnArgument baseDnsArgument;

    private StartDisasterRecoverySubCommandCli()
    {
      super(new SubCommand(parser, SUB_COMMAND_START_DISASTER_RECOVERY,
              INFO_DESCRIPTION_DSREPL_START_DISASTER_RECOVERY_SUBCMD.get()));
    }

    @Override
    void initializeSubCommandArguments()
    {
      // Same connection setup as the other single-server sub-commands: the provider contributes
      // its own arguments to this sub-command and is initialized during validation.
      ldapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .preAuthenticateIfArgumentsProvided()
          .build(subCommand);
      baseDnsArgument = multiValuedDnArgument(subCommand, INFO_DSREPL_BASE_DN_DESCRIPTION);
    }

    @Override
    void validateArguments() throws ArgumentException
    {
      // The only check this sub-command needs beyond parsing is that the connection arguments can
      // be turned into a usable provider.
      ldapClientProvider.initialize();
    }

    @Override
    StartDisasterRecoverySubCommand createRunnableSubCommand() throws IllegalArgumentException
    {
      return new StartDisasterRecoverySubCommand(ldapClientProvider,
              baseDnsArgument.getValuesAsSetOfDns(), DsReplCli.this);
    }
  }

  /** 'end-disaster-recovery' sub-command CLI. */
  private final class EndDisasterRecoverySubCommandCli
      extends DsReplSubCommandCli<EndDisasterRecoverySubCommand>
  {
    private LdapClientProvider ldapClientProvider;
    private DnArgument baseDnsArgument;

    private EndDisasterRecoverySubCommandCli()
    {
      super(new SubCommand(parser, SUB_COMMAND_END_DISASTER_RECOVERY,
              INFO_DESCRIPTION_DSREPL_END_DISASTER_RECOVERY_SUBCMD.get()));
    }

    @Override
    void initializeSubCommandArguments()
    {
      ldapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .preAuthenticateIfArgumentsProvided()
          .build(subCommand);
      baseDnsArgument = multiValuedDnArgument(subCommand, INFO_DSREPL_BASE_DN_DESCRIPTION);
    }

    @Override
    void validateArguments() throws ArgumentException
    {
      // Mirrors start-disaster-recovery: no extra checks besides initializing the connection
      // provider.
      ldapClientProvider.initialize();
    }

    @Override
    EndDisasterRecoverySubCommand createRunnableSubCommand() throws IllegalArgumentException
    {
      return new EndDisasterRecoverySubCommand(ldapClientProvider,
              baseDnsArgument.getValuesAsSetOfDns(), DsReplCli.this);
    }
  }

  /** 'purge-meta-data' sub-command CLI. */
  private final class PurgeMetaDataSubCommandCli extends DsReplSubCommandCli<PurgeMetaDataSubCommand>
  {
    private LdapClientProvider ldapClientProvider;
    private DnArgument baseDnArgument;
    /**
     * Raw option, defaulting to 3600 when omitted; its integer value is copied into maxDuration
     * during validation.
     */
    private IntegerArgument maximumDuration;
    private long maxDuration;
    /**
     * Scheduling options come from TaskScheduleArgs and are added one by one to this sub-command
     * in initializeSubCommandArguments, so they are parsed like any other argument of
     * purge-meta-data.
     */
    private TaskScheduleArgs taskArgs;

    private PurgeMetaDataSubCommandCli()
    {
      super(new SubCommand(parser, SUB_COMMAND_PURGE_METADATA,
              INFO_DESCRIPTION_DSREPL_PURGE_METADATA_SUBCMD.get()));
    }

    @Override
    void initializeSubCommandArguments()
    {
      ldapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .preAuthenticateIfArgumentsProvided()
          .build(subCommand);
      // Unlike the multi-valued sub-commands, purge-meta-data takes exactly one base DN.
      baseDnArgument = singleValuedDnArgument(subCommand, INFO_DSREPL_BASE_DN_DESCRIPTION);
      maximumDuration = IntegerArgument.builder("maximumDuration")
          .description(INFO_DSREPL_PURGE_METADATA_MAX_DURATION_DESCRIPTION.get())
          .defaultValue(3600)
          .valuePlaceholder(INFO_DSREPL_PURGE_METADATA_MAX_DURATION_DESCRIPTION_PLACEHOLDER.get())
          .buildAndAddToSubCommand(subCommand);
      taskArgs = new TaskScheduleArgs();
      for (final Argument arg : taskArgs.getArguments())
      {
        subCommand.addArgument(arg);
      }
    }

    @Override
    void validateArguments() throws ArgumentException, ClientException
    {
      ldapClientProvider.initialize();
      // Widened to long here; with no --maximumDuration the default gives 3600.
      this.maxDuration = maximumDuration.getIntValue();
      // Checks the scheduling arguments after they have been parsed; its failure propagates as an
      // ArgumentException or ClientException.
      taskArgs.validateArgs();
    }

    @Override
    PurgeMetaDataSubCommand createRunnableSubCommand() throws IllegalArgumentException
    {
      // getTaskSchedule is evaluated here, after validateArgs has accepted the schedule options.
      return new PurgeMetaDataSubCommand(ldapClientProvider, baseDnArgument.getValueAsDn(),
              this.maxDuration, getTaskSchedule(), DsReplCli.this);
    }

    /**
     * Copies the parsed scheduling options into a TaskScheduleUserData for the sub-command.
     */
    private TaskScheduleUserData getTaskSchedule()
    {
      final TaskScheduleUserData taskSchedule = new TaskScheduleUserData();
      taskSchedule.setStartNow(taskArgs.isStartNow());
      // When the task starts now, only the start-now flag is set; the start date, dependencies,
      // failure action, notification addresses and recurrence are copied only for a scheduled
      // task.
      if (!taskSchedule.isStartNow())
      {
        taskSchedule.setStartDate(taskArgs.getStartDateTime());
        taskSchedule.setDependencyIds(taskArgs.getDependencyIds());
        taskSchedule.setFailedDependencyAction(taskArgs.getFailedDependencyAction());
        taskSchedule.setNotifyUponErrorEmailAddresses(taskArgs.getNotifyUponErrorEmailAddresses());
        taskSchedule.setNotifyUponCompletionEmailAddresses(
                taskArgs.getNotifyUponCompletionEmailAddresses());
        taskSchedule.setRecurringDateTime(taskArgs.getRecurringDateTime());
      }
      return taskSchedule;
    }
  }

  /** 'reset-change-number' sub-command CLI. */
  private final class ResetChangeNumberSubCommandCli
      extends DsReplSubCommandCli<ResetChangeNumberSubCommand>
  {
    /**
     * Two separate connections share this sub-command; the "source" and "target" prefixes given to
     * the argument factories keep their connection options apart on the command line.
     */
    private LdapClientProvider sourceLdapClientProvider;
    private LdapClientProvider targetLdapClientProvider;
    private StringArgument changeNumberArg;
    /**
     * Stays null when --change-number is absent, and is passed to ResetChangeNumberSubCommand as
     * null in that case.
     */
    private Long changeNumber;

    private ResetChangeNumberSubCommandCli()
    {
      super(new SubCommand(parser, SUB_COMMAND_RESET_CHANGE_NUMBER,
              INFO_DESCRIPTION_DSREPL_RESET_CHANGE_NUMBER_SUBCMD.get()));
    }

    @Override
    void initializeSubCommandArguments()
    {
      sourceLdapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .argumentFactory(new LdapClientProvider.PrefixedArgumentFactory("source", true))
          .preAuthenticateIfArgumentsProvided()
          .build(subCommand);
      // The target provider is built with the source provider passed in as well as the
      // sub-command.
      targetLdapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .argumentFactory(new LdapClientProvider.PrefixedArgumentFactory("target", true))
          .preAuthenticateIfArgumentsProvided()
          .build(subCommand, sourceLdapClientProvider);
      changeNumberArg = StringArgument.builder("change-number")
          .description(INFO_DSREPL_RESET_CHANGE_NUMBER_CN_DESCRIPTION.get())
          .valuePlaceholder(INFO_DSREPL_RESET_CHANGE_NUMBER_CN_DESCRIPTION_PLACEHOLDER.get())
          .buildAndAddToSubCommand(subCommand);
    }

    @Override
    void validateArguments() throws ArgumentException
    {
      sourceLdapClientProvider.initialize();
      targetLdapClientProvider.initialize();
      // The change number is optional; only a given value is parsed.
      if (changeNumberArg.hasValue())
      {
        try
        {
          // A value such as "12x" makes Long.valueOf throw NumberFormatException, which is
          // rethrown as an ArgumentException and ends in ERROR_USER_DATA in run.
          changeNumber = Long.valueOf(changeNumberArg.getValue());
        }
        catch (final NumberFormatException e)
        {
          throw new ArgumentException(getExceptionMessage(e), e);
        }
      }
    }

    @Override
    ResetChangeNumberSubCommand createRunnableSubCommand() throws IllegalArgumentException
    {
      return new ResetChangeNumberSubCommand(sourceLdapClientProvider,
          targetLdapClientProvider, changeNumber, DsReplCli.this);
    }
  }

  /** 'status' sub-command CLI. */
  private final class StatusSubCommandCli extends DsReplSubCommandCli<StatusSubCommand>
  {
    private LdapClientProvider ldapClientProvider;
    private BooleanArgument showReplicasArgument;
    private BooleanArgument showChangelogsArgument;
    private BooleanArgument showGroupsArgument;
    private DnArgument baseDnsArgument;

    private StatusSubCommandCli()
    {
      super(new SubCommand(parser, SUB_COMMAND_STATUS,
            INFO_DESCRIPTION_DSREPL_STATUS_SUBCMD.get()));
    }

    @Override
    void initializeSubCommandArguments()
    {
      // Status uses "uid=monitor" as its default bind name, where the pre-7.0 sub-commands use
      // other defaults.
      ldapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .preAuthenticateIfArgumentsProvided()
          .defaultBindName("uid=monitor")
          .build(subCommand);
      showReplicasArgument = BooleanArgument.builder("showReplicas")
              .description(INFO_DSREPL_STATUS_SHOW_REPLICAS_DESCRIPTION.get())
              .buildAndAddToSubCommand(subCommand);
      showChangelogsArgument = BooleanArgument.builder("showChangelogs")
              .description(INFO_DSREPL_STATUS_SHOW_CHANGELOGS_DESCRIPTION.get())
              .buildAndAddToSubCommand(subCommand);
      showGroupsArgument = BooleanArgument.builder("showGroups")
              .description(INFO_DSREPL_STATUS_SHOW_GROUPS_DESCRIPTION.get())
              .buildAndAddToSubCommand(subCommand);
      // Built directly from dnArgumentBuilder instead of multiValuedDnArgument so that the base DN
      // is multi-valued but not required for status.
      baseDnsArgument = dnArgumentBuilder(INFO_DSREPL_STATUS_BASE_DN_DESCRIPTION)
              .multiValued()
              .buildAndAddToSubCommand(subCommand);
    }

    @Override
    void validateArguments() throws ArgumentException, ClientException
    {
      ldapClientProvider.initialize();
    }

    @Override
    StatusSubCommand createRunnableSubCommand()
    {
      // Status, receive delay and replay delay columns are always shown; the group column is added
      // only with --showGroups. EnumSet keeps the columns in the enum's declaration order whatever
      // order they are added in.
      final EnumSet<DataModelColumn> columns = EnumSet.of(STATUS, RECEIVE_DELAY, REPLAY_DELAY);
      if (showGroupsArgument.isPresent())
      {
        columns.add(GROUP);
      }
      return new StatusSubCommand(ldapClientProvider, showReplicasArgument.isPresent(),
              showChangelogsArgument.isPresent(), columns, baseDnsArgument.getValuesAsSetOfDns(),
              DsReplCli.this);
    }
  }

  /** 'add-local-server-to-pre-7-0-topology' sub-command CLI. */
  private final class AddLocalServerToPre70Topology
      extends DsReplSubCommandCli<AddLocalServerToPre70TopologySubCommand>
  {
    private LdapClientProvider oldServerLdapClientProvider;
    private DnArgument baseDnsArgument;

    private AddLocalServerToPre70Topology()
    {
      super(new SubCommand(parser, SUB_COMMAND_ADD_LOCAL_SERVER_TO_PRE_70_TOPOLOGY,
              INFO_DESCRIPTION_SUBCMD_ADD_SERVER_TO_PRE_7_0_TOPOLOGY.get()));
    }

    @Override
    void initializeSubCommandArguments()
    {
      // Connects to the older server, with "cn=admin,cn=Administrators,cn=admin data" as the
      // default bind name.
      oldServerLdapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .defaultBindName("cn=admin,cn=Administrators,cn=admin data")
          .preAuthenticateIfArgumentsProvided()
          .build(subCommand);
      baseDnsArgument = multiValuedDnArgument(subCommand,
              INFO_DSREPL_MIGRATION_BASE_DN_DESCRIPTION);
      // These two hidden arguments are added to the sub-command but not kept in fields, so this
      // class never reads their values.
      StringArgument.builder("rootCaCertAlias")
          .description(INFO_DSREPL_MIGRATION_ROOT_CA_CERT_ALIAS_DESCRIPTION.get())
          .valuePlaceholder(INFO_DSREPL_MIGRATION_ROOT_CA_CERT_ALIAS_PLACEHOLDER.get())
          .hidden()
          .buildAndAddToSubCommand(subCommand);
      StringArgument.builder("masterKeyPairCertAlias")
          .description(INFO_DSREPL_MIGRATION_MASTER_KEY_PAIR_CERT_ALIAS_DESCRIPTION.get())
          .valuePlaceholder(INFO_DSREPL_MIGRATION_MASTER_KEY_PAIR_CERT_ALIAS_PLACEHOLDER.get())
          .hidden()
          .buildAndAddToSubCommand(subCommand);
    }

    @Override
    void validateArguments() throws ArgumentException
    {
      // Only the connection to the older server is checked here.
      oldServerLdapClientProvider.initialize();
    }

    @Override
    AddLocalServerToPre70TopologySubCommand createRunnableSubCommand()
    {
      return new AddLocalServerToPre70TopologySubCommand(oldServerLdapClientProvider,
          baseDnsArgument.getValuesAsSetOfDns(), DsReplCli.this);
    }
  }

  /** 'clear-changelog' sub-command CLI. */
  private final class ClearChangelogDomainSubCommandCli
      extends DsReplSubCommandCli<ClearChangelogSubCommand>
  {
    ClearChangelogDomainSubCommandCli()
    {
      super(new SubCommand(parser, SUB_COMMAND_CLEAR_CHANGELOG,
              INFO_DESCRIPTION_SUBCMD_CLEAR_CHANGELOG.get()));
    }

    /**
     * clear-changelog declares no arguments of its own, not even connection options.
     */
    @Override
    void initializeSubCommandArguments()
    {
      // No arguments
    }

    @Override
    void validateArguments() throws ArgumentException, ClientException
    {
      // No arguments
    }

    @Override
    ClearChangelogSubCommand createRunnableSubCommand() throws ArgumentException, ClientException
    {
      // Built only with the tool itself, since this sub-command takes no connection or base DN.
      return new ClearChangelogSubCommand(DsReplCli.this);
    }
  }

  /** 'cleanup-migrated-pre-7-0-topology' sub-command CLI. */
  private final class CleanupMigratedPre70Topology
      extends DsReplSubCommandCli<CleanupMigratedPre70TopologySubCommand>
  {
    private LdapClientProvider ldapClientProvider;
    private StringArgument bootstrapServersArgument;

    private CleanupMigratedPre70Topology()
    {
      super(new SubCommand(parser, SUB_COMMAND_CLEANUP_MIGRATED_PRE_70_TOPOLOGY,
          INFO_DESCRIPTION_SUBCMD_CLEANUP_MIGRATED_PRE_70_TOPOLOGY.get()));
    }

    @Override
    void initializeSubCommandArguments()
    {
      // Uses "uid=admin" as the default bind name for the connection.
      ldapClientProvider = LdapClientProvider.adminToolBuilder(DsReplCli.this)
          .defaultBindName("uid=admin")
          .preAuthenticateIfArgumentsProvided()
          .build(subCommand);
      // Repeatable; each value is later parsed as a host and port.
      bootstrapServersArgument = StringArgument.builder("bootstrapServer")
          .multiValued()
          .description(INFO_DSREPL_FROM_SERVER_DESCRIPTION.get())
          .valuePlaceholder(INFO_FROM_SERVER_PLACEHOLDER.get())
          .buildAndAddToSubCommand(subCommand);
    }

    @Override
    void validateArguments() throws ArgumentException
    {
      ldapClientProvider.initialize();
    }

    @Override
    CleanupMigratedPre70TopologySubCommand createRunnableSubCommand()
    {
      // Each --bootstrapServer string is converted with HostPort.valueOf and collected into a set,
      // so duplicate host and port values collapse into one entry.
      return new CleanupMigratedPre70TopologySubCommand(ldapClientProvider,
          bootstrapServersArgument.getValues().stream()
              .map(HostPort::valueOf)
              .collect(Collectors.toSet()),
          DsReplCli.this);
    }
  }

  /**
   * The full tool description is built with the initialize sub-command name as its argument.
   */
  @VisibleForTesting
  static final LocalizableMessage DSREPL_TOOL_DESCRIPTION =
      INFO_DESCRIPTION_DS_REPL_TOOL.get(SUB_COMMAND_INITIALIZE);

  /**
   * Shared by the tool and every sub-command handler. The field initializer runs after the Tool
   * constructor has stored the streams, so getOutputStream already returns the stream passed to
   * the constructor.
   */
  private final SubCommandArgumentParser parser =
      SubCommandArgumentParser.builder(DsReplCli.class.getName())
                              .toolDescription(DSREPL_TOOL_DESCRIPTION)
                              .shortToolDescription(REF_SHORT_DESC_DS_REPL_TOOL.get())
                              .versionHandler(new DirectoryServerVersionHandler())
                              .usageOutputStream(getOutputStream())
                              .build();
  /**
   * Maps each sub-command name to its handler; filled by initializeSubCommandsOperations and read
   * once in run to dispatch the parsed sub-command.
   */
  private final Map<String, DsReplSubCommandCli<?>> operations = new HashMap<>();

  /**
   * Main entry point for the dsrepl tool.
   *
   * @param args
   *          the command-line arguments
   */
  public static void main(final String[] args)
  {
    // Runs the tool on the process's standard streams and exits with the ReturnCode from run.
    Utils.runToolAndExit(new DsReplCli(System.out, System.err), args);
  }

  /**
   * Do not use this method for running the tool in your code.
   *
   * @param out
   *          The stream to write standard output from the command-line application, or
   *          {@code null} if standard output is not needed.
   * @param err
   *          The stream to write standard error from the command-line application, or
   *          {@code null} if standard error is not needed.
   */
  @VisibleForTesting
  DsReplCli(final PrintStream out, final PrintStream err)
  {
    super(out, err);
  }

  @Override
  public ReturnCode run(final String... args)
  {
    // The Java version is checked before any configuration or argument work, and a failure returns
    // JAVA_VERSION_INCOMPATIBLE at once.
    try
    {
      Utils.checkJavaVersion();
    }
    catch (ClientException e)
    {
      errPrintln(getExceptionMessage(e));
      return JAVA_VERSION_INCOMPATIBLE;
    }

    // Done before arguments are parsed and before any sub-command object is built.
    ConfigurationFramework.getInstance().initializeSilently();

    try
    {
      // Arguments must be declared before parsing: global ones first, then every sub-command with
      // its own arguments.
      initializeGlobalArguments();
      initializeSubCommandsOperations();
      parseArguments(parser, args);
      checkVersionMismatch();

      final SubCommand selectedSubCommand = parser.getSelectedSubCommand();
      // No sub-command on the command line gives a WrongUsageException; the handler below turns it
      // into a usage hint and returns ERROR_USER_DATA, not the ERROR_UNEXPECTED code passed here.
      if (selectedSubCommand == null)
      {
        throw new WrongUsageException(ReturnCode.ERROR_UNEXPECTED, ERR_MISSING_SUBCOMMAND.get());
      }

      // The parsed name always matches a key, because each handler's SubCommand is created with
      // the same constant used as its map key.
      operations.get(selectedSubCommand.getName()).run();
      return ReturnCode.SUCCESS;
    }
    catch (final WrongUsageException e)
    {
      // Wrong usage prints the message followed by a pointer to the usage text.
      displayMessageAndUsageReference(getErrorStream(), getExceptionMessage(e));
      return ReturnCode.ERROR_USER_DATA;
    }
    catch (final ArgumentException e)
    {
      errPrintln(getExceptionMessage(e));
      return ReturnCode.ERROR_USER_DATA;
    }
    catch (final ClientException e)
    {
      // A message is printed only when the exception has one; the hint to check the server logs is
      // added unless the error is a client-side parameter error. The exception's own return code
      // is returned in either case.
      final LocalizableMessage errorMsg = getExceptionMessage(e);
      if (errorMsg != null)
      {
        errPrintln(errorMsg);
        if (!e.getReturnCode().equals(ReturnCode.CLIENT_SIDE_PARAM_ERROR))
        {
          errPrintln(INFO_DSREPL_CHECK_SERVER_LOGS.get());
        }
      }
      return e.getReturnCode();
    }
    catch (final Exception e)
    {
      // Any other exception is reported as an unknown failure and mapped to ERROR_UNEXPECTED.
      errPrintln(ERR_UNKNOWN_EXCEPTION_DURING_TOOL_EXECUTION.get(getExceptionMessage(e)));
      return ReturnCode.ERROR_UNEXPECTED;
    }
  }

  /**
   * These arguments go on the parser itself, so they are accepted whatever sub-command is chosen.
   */
  private void initializeGlobalArguments()
  {
    parser.addArgument(CommonArguments.propertiesFileArgument());
    parser.addArgument(CommonArguments.noPropertiesFileArgument());
    parser.addArgument(CommonArguments.scriptFriendlyArgument());
  }

  private void initializeSubCommandsOperations()
  {
    operations.put(SUB_COMMAND_INITIALIZE, new InitializeSubCommandCli());
    operations.put(SUB_COMMAND_STATUS, new StatusSubCommandCli());
    operations.put(SUB_COMMAND_ADD_LOCAL_SERVER_TO_PRE_70_TOPOLOGY,
                   new AddLocalServerToPre70Topology());
    operations.put(SUB_COMMAND_CLEANUP_MIGRATED_PRE_70_TOPOLOGY,
        new CleanupMigratedPre70Topology());
    operations.put(SUB_COMMAND_START_DISASTER_RECOVERY, new StartDisasterRecoverySubCommandCli());
    operations.put(SUB_COMMAND_END_DISASTER_RECOVERY, new EndDisasterRecoverySubCommandCli());
    operations.put(SUB_COMMAND_PURGE_METADATA, new PurgeMetaDataSubCommandCli());
    operations.put(SUB_COMMAND_RESET_CHANGE_NUMBER, new ResetChangeNumberSubCommandCli());
    operations.put(SUB_COMMAND_CLEAR_CHANGELOG, new ClearChangelogDomainSubCommandCli());

    // Arguments are declared only after every handler has been put in the map; HashMap iteration
    // order is unspecified, but each handler touches only its own SubCommand.
    for (final DsReplSubCommandCli<?> operationCli : operations.values())
    {
      operationCli.initializeSubCommandArguments();
    }
  }

  /**
   * Base DN that can be repeated and must be given at least once.
   */
  private static DnArgument multiValuedDnArgument(
      final SubCommand subCommand, LocalizableMessageDescriptor.Arg0 description)
  {
    return dnArgumentBuilder(description)
            .multiValued()
            .required()
            .buildAndAddToSubCommand(subCommand);
  }

  /**
   * Base DN that must be given, without multiValued.
   */
  private static DnArgument singleValuedDnArgument(
          final SubCommand subCommand, LocalizableMessageDescriptor.Arg0 description)
  {
    return dnArgumentBuilder(description)
            .required()
            .buildAndAddToSubCommand(subCommand);
  }

  /**
   * Common base for all base DN options: long name baseDn, short option -b and the base DN
   * placeholder; callers add multiplicity and the required flag.
   */
  private static DnArgument.Builder dnArgumentBuilder(LocalizableMessageDescriptor.Arg0 description)
  {
    return DnArgument.builder("baseDn")
            .shortIdentifier('b')
            .description(description.get())
            .valuePlaceholder(INFO_BASEDN_PLACEHOLDER.get());
  }
}
