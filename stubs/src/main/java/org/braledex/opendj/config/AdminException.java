/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: a failure to read or change a configuration object.
 */
package org.braledex.opendj.config;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** A configuration object could not be read or changed. */
public class AdminException extends OperationsException implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final LocalizableMessage message;

    public AdminException(final LocalizableMessage message) {
        super(message);
        this.message = message;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
