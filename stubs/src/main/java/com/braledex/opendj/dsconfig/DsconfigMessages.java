/*
 * Stand-in for the message catalog of the maker's configuration tool (com.braledex.opendj.dsconfig),
 * which cannot be had: the messages the project's tools borrow from it.
 */
package com.braledex.opendj.dsconfig;

import org.braledex.i18n.LocalizableMessageDescriptor;

/** Messages of the configuration tool. */
public final class DsconfigMessages {
    private static final String RESOURCE = "com.braledex.opendj.dsconfig.dsconfig";

    private DsconfigMessages() {
    }

    public static final LocalizableMessageDescriptor.Arg1<Object> ERR_ERROR_PARSING_ARGS =
            new LocalizableMessageDescriptor.Arg1<>(DsconfigMessages.class, RESOURCE, "ERR_ERROR_PARSING_ARGS", -1);
}
