/*
 * Declares constant message descriptors for setup and installation errors and notices, each bound
 * to a key in the bundle named by RESOURCE. Every descriptor is built from this class, that bundle
 * name, a key string identical to its field name, and -1. The ArgN type of a field fixes how many
 * arguments a message takes, from none to four. Callers pass those arguments when they build a
 * message, and the descriptors hold nothing but these fixed values.
 */
package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * Defines the set of message IDs for the setup messages used by the project.
 */
public final class SetupMessages
{
  /** The name of the resource bundle containing the setup messages. */
  private static final String RESOURCE = "org.evdevex.messages.setup";

  /**
   * Private, so the class is never instantiated and serves only as a holder of static descriptors.
   */
  private SetupMessages()
  {
    // No implementation required.
  }

  /**
   * The key string repeats the field name and must also match an entry of the setup bundle, so
   * renaming one without the others leaves them out of step.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_EXTERNAL_PROCESS_INTERRUPTED = new LocalizableMessageDescriptor.Arg1(SetupMessages.class, RESOURCE, "ERR_EXTERNAL_PROCESS_INTERRUPTED", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_EXTERNAL_PROCESS_STDERR = new LocalizableMessageDescriptor.Arg1(SetupMessages.class, RESOURCE, "ERR_EXTERNAL_PROCESS_STDERR", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_REPLICATION_SETUP_BIND_RS = new LocalizableMessageDescriptor.Arg2(SetupMessages.class, RESOURCE, "ERR_REPLICATION_SETUP_BIND_RS", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_REPLICATION_SETUP_CONNECT_TO_RS = new LocalizableMessageDescriptor.Arg2(SetupMessages.class, RESOURCE, "ERR_REPLICATION_SETUP_CONNECT_TO_RS", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_REPLICATION_SETUP_READING_RS_CONF = new LocalizableMessageDescriptor.Arg1(SetupMessages.class, RESOURCE, "ERR_REPLICATION_SETUP_READING_RS_CONF", -1);
  /**
   * Arg0 takes no arguments, so this message's text is fixed; every other descriptor here takes
   * between one and four.
   */
  public static final LocalizableMessageDescriptor.Arg0 ERR_REPLICATION_SETUP_RS_CONFIG_NOT_SET = new LocalizableMessageDescriptor.Arg0(SetupMessages.class, RESOURCE, "ERR_REPLICATION_SETUP_RS_CONFIG_NOT_SET", -1);
  /**
   * Arg3 takes three arguments, in the order the caller passes them; changing the ArgN type
   * changes how many arguments every caller must pass.
   */
  public static final LocalizableMessageDescriptor.Arg3<Object, Object, Object> ERR_SETUP_COPY_FILE = new LocalizableMessageDescriptor.Arg3(SetupMessages.class, RESOURCE, "ERR_SETUP_COPY_FILE", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_SETUP_COPY_FILE_CHANGE_RIGHTS = new LocalizableMessageDescriptor.Arg1(SetupMessages.class, RESOURCE, "ERR_SETUP_COPY_FILE_CHANGE_RIGHTS", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_SETUP_DELETE_DIRECTORY = new LocalizableMessageDescriptor.Arg2(SetupMessages.class, RESOURCE, "ERR_SETUP_DELETE_DIRECTORY", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_SETUP_INSTANCE_INSTALLED_FROM_FILE = new LocalizableMessageDescriptor.Arg2(SetupMessages.class, RESOURCE, "ERR_SETUP_INSTANCE_INSTALLED_FROM_FILE", -1);
  /**
   * This and the next descriptor are the widest in the file, taking four arguments each.
   */
  public static final LocalizableMessageDescriptor.Arg4<Object, Object, Object, Object> ERR_SETUP_INSTANCE_LOC_FILE_FOUND = new LocalizableMessageDescriptor.Arg4(SetupMessages.class, RESOURCE, "ERR_SETUP_INSTANCE_LOC_FILE_FOUND", -1);
  public static final LocalizableMessageDescriptor.Arg4<Object, Object, Object, Object> ERR_SETUP_INVALID_PORT_NUMBER = new LocalizableMessageDescriptor.Arg4(SetupMessages.class, RESOURCE, "ERR_SETUP_INVALID_PORT_NUMBER", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_SETUP_PASSWORD_TOO_SHORT = new LocalizableMessageDescriptor.Arg1(SetupMessages.class, RESOURCE, "ERR_SETUP_PASSWORD_TOO_SHORT", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_SETUP_UNABLE_TO_WRITE_FILE = new LocalizableMessageDescriptor.Arg2(SetupMessages.class, RESOURCE, "ERR_SETUP_UNABLE_TO_WRITE_FILE", -1);
  /**
   * Each constructor call uses the raw type and is assigned to the parameterized field type;
   * callers see only that field type.
   */
  public static final LocalizableMessageDescriptor.Arg0 INFO_ERROR_CREATING_TEMP_FILE = new LocalizableMessageDescriptor.Arg0(SetupMessages.class, RESOURCE, "INFO_ERROR_CREATING_TEMP_FILE", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_EXTERNAL_PROCESS_START = new LocalizableMessageDescriptor.Arg1(SetupMessages.class, RESOURCE, "INFO_EXTERNAL_PROCESS_START", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_EXTERNAL_PROCESS_STDOUT = new LocalizableMessageDescriptor.Arg1(SetupMessages.class, RESOURCE, "INFO_EXTERNAL_PROCESS_STDOUT", -1);
}
