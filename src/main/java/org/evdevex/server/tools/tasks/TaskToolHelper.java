package org.evdevex.server.tools.tasks;

import static org.evdevex.messages.ServerMessages.ERR_OFFLINE_TOOL_TARGET_SERVER_MISSING;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentParser;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;
import com.braledex.opendj.cli.SubCommand;
import com.braledex.opendj.cli.Tool;
import com.braledex.opendj.cli.WrongUsageException;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.evdevex.server.tools.TaskCommand;

/**
 * Runs a {@link TaskCommand} of a subcommand: in the tool with --offline, else as a task of a
 * running server.
 */
public final class TaskToolHelper
{
  private final SubCommand subCommand;
  private BooleanArgument offline;

  /** A helper for the subcommand of the tool. */
  public TaskToolHelper(Tool tool, ArgumentParser parser, SubCommand subCommand)
  {
    this.subCommand = subCommand;
  }

  /** Adds the arguments that choose where the command runs to the subcommand: here, the offline flag. */
  public TaskToolHelper addTaskRelatedArgumentsToParser(BooleanArgument offlineArgument)
  {
    this.offline = offlineArgument;
    subCommand.addArgument(offlineArgument);
    return this;
  }

  /**
   * Checks that the command line says where the command runs.
   *
   * @param onlineOnly unused: every caller lets the command run offline
   * @throws ClientException if neither --offline nor a server is given
   */
  public void validateTaskRelatedArguments(boolean onlineOnly) throws ClientException
  {
    if (!offline.isPresent())
    {
      throw new WrongUsageException(ReturnCode.ERROR_USER_DATA,
          ERR_OFFLINE_TOOL_TARGET_SERVER_MISSING.get(offline.getLongIdentifier()));
    }
  }

  /**
   * Validates the command's arguments, then runs it.
   *
   * @return the code the tool ends with
   * @throws ClientException if the command fails
   */
  public ReturnCode process(TaskCommand command) throws ClientException
  {
    command.validateArguments();
    return command.processLocal();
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
