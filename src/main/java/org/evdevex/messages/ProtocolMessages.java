package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * Defines the set of message IDs for the protocol messages used by the project.
 */
public final class ProtocolMessages
{
  /** The name of the resource bundle containing the protocol messages. */
  private static final String RESOURCE = "org.evdevex.messages.protocol";

  private ProtocolMessages()
  {
    // No implementation required.
  }

  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_INVALID_KEYSTORE = new LocalizableMessageDescriptor.Arg1(ProtocolMessages.class, RESOURCE, "ERR_INVALID_KEYSTORE", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_KEYSTORE_DOES_NOT_CONTAIN_ALIAS = new LocalizableMessageDescriptor.Arg2(ProtocolMessages.class, RESOURCE, "ERR_KEYSTORE_DOES_NOT_CONTAIN_ALIAS", -1);
  public static final LocalizableMessageDescriptor.Arg1<Object> INFO_DISABLE_CONNECTION = new LocalizableMessageDescriptor.Arg1(ProtocolMessages.class, RESOURCE, "INFO_DISABLE_CONNECTION", -1);
}
