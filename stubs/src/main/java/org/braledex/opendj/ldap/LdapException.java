/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an LDAP
 * operation failure with its result code.
 */
package org.braledex.opendj.ldap;

import java.io.IOException;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** An LDAP operation failure: a result code and a message. */
public class LdapException extends IOException implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final ResultCode resultCode;
    private final LocalizableMessage message;

    protected LdapException(ResultCode resultCode, CharSequence message, Throwable cause) {
        super(String.valueOf(message), cause);
        this.resultCode = resultCode;
        this.message = LocalizableMessage.valueOf(message);
    }

    /** Returns a failure with the given code and message. */
    public static LdapException newLdapException(ResultCode resultCode, CharSequence message) {
        return new LdapException(resultCode, message, null);
    }

    /** Returns a failure with the given code, message and cause. */
    public static LdapException newLdapException(ResultCode resultCode, CharSequence message, Throwable cause) {
        return new LdapException(resultCode, message, cause);
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
