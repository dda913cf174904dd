/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the error of reading a configuration object that does not exist.
 */
package org.braledex.opendj.config;

import org.braledex.i18n.LocalizableMessage;

/** The configuration object asked for does not exist. */
public final class ManagedObjectNotFoundException extends AdminException {
    private static final long serialVersionUID = 1L;

    public ManagedObjectNotFoundException(final LocalizableMessage message) {
        super(message);
    }
}
