package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * Defines the set of message IDs for the core server messages used by the project.
 */
public final class CoreMessages
{
  /** The name of the resource bundle containing the core server messages. */
  private static final String RESOURCE = "org.evdevex.messages.core";

  private CoreMessages()
  {
    // No implementation required.
  }

  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_SERVICE_DISCOVERY_MECHANISM_CANNOT_CREATE_SSL_CONTEXT = new LocalizableMessageDescriptor.Arg2(CoreMessages.class, RESOURCE, "ERR_SERVICE_DISCOVERY_MECHANISM_CANNOT_CREATE_SSL_CONTEXT", -1);
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> WARN_SERVICE_DISCOVERY_STATIC_MECHANISM_CANNOT_GATHER_NAMING_CONTEXTS = new LocalizableMessageDescriptor.Arg2(CoreMessages.class, RESOURCE, "WARN_SERVICE_DISCOVERY_STATIC_MECHANISM_CANNOT_GATHER_NAMING_CONTEXTS", -1);
}
