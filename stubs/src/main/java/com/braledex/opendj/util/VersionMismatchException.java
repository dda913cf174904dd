/*
 * Stand-in for the maker's utility library (com.braledex.opendj.util), which cannot be had: data
 * written by another version of the product than the one reading it.
 */
package com.braledex.opendj.util;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.AdminException;

/** Data written by another version of the product than the one reading it; a configuration client fails with it too. */
public final class VersionMismatchException extends AdminException {
    private static final long serialVersionUID = 1L;

    public VersionMismatchException(String message) {
        super(LocalizableMessage.raw("%s", message));
    }
}
