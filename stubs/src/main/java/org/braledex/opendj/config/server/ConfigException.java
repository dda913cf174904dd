/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config.server), which cannot
 * be had: a configuration that cannot be read or is not acceptable.
 */
package org.braledex.opendj.config.server;

import com.braledex.opendj.util.StaticUtils;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A configuration error. */
public class ConfigException extends Exception implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public ConfigException(LocalizableMessage message) {
        this(message, null);
    }

    /** Returns the error of the cause, with its message. */
    public ConfigException(Throwable cause) {
        this(StaticUtils.getExceptionMessage(cause), cause);
    }

    public ConfigException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
