package org.evdevex.server.tools.tasks;

import static org.evdevex.messages.ServerMessages.ERR_OFFLINE_TOOL_TARGET_SERVER_MISSING;
import static org.evdevex.messages.ToolMessages.INFO_TASK_TOOL_TASK_SCHEDULED;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.LdapClientProvider;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.cli.WrongUsageException;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.messages.Requests;
import org.evdevex.server.tools.TaskCommand;

/**
 * Runs a {@link TaskCommand} of a subcommand: in the tool with --offline, else as a task of a
 * running server, which the subcommand's connection arguments reach.
 */
public final class TaskToolHelper
{
  private static final DateTimeFormatter TASK_ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

  private final Tool tool;
  private final SubCommand subCommand;
  private final LdapClientProvider ldapClientProvider;
  private BooleanArgument offline;

  /** A helper for the subcommand of the tool; the subcommand gets the arguments of the connection to the server. */
  public TaskToolHelper(Tool tool, ArgumentParser parser, SubCommand subCommand)
  {
    this.tool = tool;
    this.subCommand = subCommand;
    this.ldapClientProvider = LdapClientProvider.adminToolBuilder(tool).preAuthenticateIfArgumentsProvided()
        .build(subCommand);
  }

  /** Adds the arguments that choose where the command runs to the subcommand: here, the offline flag. */
  public TaskToolHelper addTaskRelatedArgumentsToParser(BooleanArgument offlineArgument)
  {
    this.offline = offlineArgument;
    subCommand.addArgument(offlineArgument);
    return this;
  }

  /**
   * Checks that the command line says where the command runs: --offline, or the server, not both.
   *
   * @param onlineOnly unused: every caller lets the command run offline
   * @throws ClientException if neither --offline nor a server is given, or both are
   */
  public void validateTaskRelatedArguments(boolean onlineOnly) throws ClientException
  {
    final List<Argument> connectionArguments = ldapClientProvider.getArguments();
    if (!offline.isPresent() && !Utils.atLeastOneArgPresent(connectionArguments))
    {
      throw new WrongUsageException(ReturnCode.ERROR_USER_DATA,
          ERR_OFFLINE_TOOL_TARGET_SERVER_MISSING.get(offline.getLongIdentifier()));
    }
    try
    {
      Utils.throwIfArgumentsConflict(List.of(offline), connectionArguments);
    }
    catch (ArgumentException e)
    {
      throw new ClientException(ReturnCode.CONFLICTING_ARGS, e.getMessageObject());
    }
  }

  /**
   * Validates the command's arguments, then runs it: in the tool, or by adding its task entry
   * below cn=Scheduled Tasks,cn=tasks of the server, which runs it at once.
   *
   * @return the code the tool ends with
   * @throws ClientException if the command fails, or the server refuses the task
   */
  public ReturnCode process(TaskCommand command) throws ClientException
  {
    command.validateArguments();
    if (offline.isPresent())
    {
      return command.processLocal();
    }
    Utils.parseConnectionArguments(ldapClientProvider);
    final String taskId = ZonedDateTime.now(ZoneOffset.UTC).format(TASK_ID_FORMAT);
    final Entry taskEntry = new LinkedHashMapEntry(
        Dn.valueOf("cn=Scheduled Tasks,cn=tasks").child("ds-task-id", taskId))
        .addAttribute("objectClass", "top", "ds-task", command.getTaskObjectClass())
        .addAttribute("ds-task-id", taskId)
        .addAttribute("ds-task-class-name", command.getTaskClass().getName());
    command.addTaskAttributes(taskEntry);
    try (Connection connection = new LdapConnectionFactory(ldapClientProvider.getLdapClient()).getConnection())
    {
      connection.add(Requests.newAddRequest(taskEntry));
    }
    catch (LdapException e)
    {
      throw ClientException.newClientException(e);
    }
    tool.println(INFO_TASK_TOOL_TASK_SCHEDULED.get(taskId));
    return ReturnCode.SUCCESS;
  }

  /** Adds the argument's values to the entry under the attribute, if the argument was given. */
  public static void addAttributeIfArgumentPresent(Entry entry, String attribute, Argument argument)
  {
    if (argument.isPresent())
    {
      entry.addAttribute(new LinkedAttribute(attribute, argument.getValues()));
    }
  }
}
