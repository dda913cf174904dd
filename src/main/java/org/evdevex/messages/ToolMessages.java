/*
 * Declares constant message descriptors for the command-line tools: backend class loading,
 * subcommands, task scheduling and option descriptions. Each one pairs this class and the bundle
 * named by RESOURCE with a key equal to its field name and -1. Its ArgN type sets how many
 * arguments a message takes, from none to three.
 */
package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * Defines the set of message IDs for the tool messages used by the project.
 */
public final class ToolMessages
{
  /** The name of the resource bundle containing the tool messages. */
  private static final String RESOURCE = "org.evdevex.messages.tool";

  /**
   * Private, so the class only holds static descriptors and is never instantiated.
   */
  private ToolMessages()
  {
    // No implementation required.
  }

  /**
   * Arg3 takes three arguments, the most of any descriptor in this file.
   */
  public static final LocalizableMessageDescriptor.Arg3<Object, Object, Object> ERR_CANNOT_INSTANTIATE_BACKEND_CLASS = new LocalizableMessageDescriptor.Arg3(ToolMessages.class, RESOURCE, "ERR_CANNOT_INSTANTIATE_BACKEND_CLASS", -1);
  public static final LocalizableMessageDescriptor.Arg3<Object, Object, Object> ERR_CANNOT_LOAD_BACKEND_CLASS = new LocalizableMessageDescriptor.Arg3(ToolMessages.class, RESOURCE, "ERR_CANNOT_LOAD_BACKEND_CLASS", -1);
  /**
   * Arg0 descriptors, such as this one and the option descriptions below, take no arguments and
   * produce fixed text.
   */
  public static final LocalizableMessageDescriptor.Arg0 ERR_MISSING_SUBCOMMAND = new LocalizableMessageDescriptor.Arg0(ToolMessages.class, RESOURCE, "ERR_MISSING_SUBCOMMAND", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_TASK_TOOL_TASK_SCHEDULED = new LocalizableMessageDescriptor.Arg1(ToolMessages.class, RESOURCE, "INFO_TASK_TOOL_TASK_SCHEDULED", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_BASEDN_PLACEHOLDER = new LocalizableMessageDescriptor.Arg0(ToolMessages.class, RESOURCE, "INFO_BASEDN_PLACEHOLDER", -1);
  /**
   * The fields are not in alphabetical order, so find a key by searching for it rather than by its
   * position.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_START_DATETIME_INVALID = new LocalizableMessageDescriptor.Arg1(ToolMessages.class, RESOURCE, "ERR_START_DATETIME_INVALID", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_START_DATETIME = new LocalizableMessageDescriptor.Arg0(ToolMessages.class, RESOURCE, "INFO_DESCRIPTION_START_DATETIME", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_TASK_DEPENDENCY_IDS = new LocalizableMessageDescriptor.Arg0(ToolMessages.class, RESOURCE, "INFO_DESCRIPTION_TASK_DEPENDENCY_IDS", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_TASK_FAILED_DEPENDENCY_ACTION = new LocalizableMessageDescriptor.Arg0(ToolMessages.class, RESOURCE, "INFO_DESCRIPTION_TASK_FAILED_DEPENDENCY_ACTION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_TASK_COMPLETION_NOTIFICATION = new LocalizableMessageDescriptor.Arg0(ToolMessages.class, RESOURCE, "INFO_DESCRIPTION_TASK_COMPLETION_NOTIFICATION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_TASK_ERROR_NOTIFICATION = new LocalizableMessageDescriptor.Arg0(ToolMessages.class, RESOURCE, "INFO_DESCRIPTION_TASK_ERROR_NOTIFICATION", -1);
  public static final LocalizableMessageDescriptor.Arg0 INFO_DESCRIPTION_RECURRING_TASK = new LocalizableMessageDescriptor.Arg0(ToolMessages.class, RESOURCE, "INFO_DESCRIPTION_RECURRING_TASK", -1);
  /**
   * Arg1 takes one argument; the key string must match the field name and an entry of the tool
   * bundle.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_TASK_FAILED_DEPENDENCY_ACTION_INVALID = new LocalizableMessageDescriptor.Arg1(ToolMessages.class, RESOURCE, "ERR_TASK_FAILED_DEPENDENCY_ACTION_INVALID", -1);
}
