package org.evdevex.server.tools;

import com.braledex.opendj.cli.ClientException;
import com.braledex.opendj.cli.ReturnCode;

import org.braledex.opendj.ldap.Entry;
import org.evdevex.server.backends.task.Task;

/**
 * A command that runs either in the tool itself (offline) or as a task of the server, through
 * {@link org.evdevex.server.tools.tasks.TaskToolHelper}.
 */
public interface TaskCommand
{
  /**
   * Checks the command's arguments; called before the command runs either way.
   *
   * @throws ClientException if they are not valid
   */
  void validateArguments() throws ClientException;

  /**
   * Runs the command in the tool.
   *
   * @return the code the tool ends with
   * @throws ClientException if the command fails
   */
  ReturnCode processLocal() throws ClientException;

  /** Returns the class that runs the command as a task of the server. */
  Class<? extends Task> getTaskClass();

  /** Returns the object class of the task entry. */
  String getTaskObjectClass();

  /** Adds the command's arguments to the task entry. */
  void addTaskAttributes(Entry taskEntry);
}
