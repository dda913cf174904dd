/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the failure of an operation on configuration objects.
 */
package org.braledex.opendj.config;

import org.braledex.i18n.LocalizableMessage;

/** An operation on configuration objects failed. */
public class OperationsException extends Exception {
    private static final long serialVersionUID = 1L;

    public OperationsException(final LocalizableMessage message) {
        super(String.valueOf(message));
    }
}
