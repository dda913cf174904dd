/*
 * Stand-in for the maker's i18n library (org.braledex.i18n), which cannot be had: an exception that
 * carries a message object.
 */
package org.braledex.i18n;

/** An exception whose message is a LocalizableMessage. */
public interface LocalizableException {
    /** Returns the message of this exception. */
    LocalizableMessage getMessageObject();
}
