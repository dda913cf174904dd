package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * Defines the set of message IDs for the access control messages used by the project.
 */
public final class AccessControlMessages
{
  /** The name of the resource bundle containing the access control messages. */
  private static final String RESOURCE = "org.evdevex.messages.access_control";

  private AccessControlMessages()
  {
    // No implementation required.
  }

  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_GLOBAL_ACCESS_CONTROL_INVALID_TARGET_DN_PATTERN = new LocalizableMessageDescriptor.Arg2(AccessControlMessages.class, RESOURCE, "ERR_GLOBAL_ACCESS_CONTROL_INVALID_TARGET_DN_PATTERN", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_GLOBAL_ACCESS_CONTROL_INVALID_USER_DN_PATTERN = new LocalizableMessageDescriptor.Arg2(AccessControlMessages.class, RESOURCE, "ERR_GLOBAL_ACCESS_CONTROL_INVALID_USER_DN_PATTERN", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_GLOBAL_ACCESS_CONTROL_UNRECOGNIZED_CONTROL_ALIAS = new LocalizableMessageDescriptor.Arg2(AccessControlMessages.class, RESOURCE, "ERR_GLOBAL_ACCESS_CONTROL_UNRECOGNIZED_CONTROL_ALIAS", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_GLOBAL_ACCESS_CONTROL_UNRECOGNIZED_EXTOP_ALIAS = new LocalizableMessageDescriptor.Arg2(AccessControlMessages.class, RESOURCE, "ERR_GLOBAL_ACCESS_CONTROL_UNRECOGNIZED_EXTOP_ALIAS", -1);
}
