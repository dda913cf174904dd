/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: an LDAP
 * operation failure, which carries the failed result.
 */
package org.braledex.opendj.ldap;

import java.io.IOException;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;

/** An LDAP operation failure: its result, a result code and a message. */
public class LdapException extends IOException implements LocalizableException {
    private static final long serialVersionUID = 1L;
    private final transient Result result;
    private final LocalizableMessage message;

    protected LdapException(Result result) {
        super(result.getDiagnosticMessage(), result.getCause());
        this.result = result;
        this.message = LocalizableMessage.valueOf(result.getDiagnosticMessage());
    }

    protected LdapException(ResultCode resultCode, CharSequence message, Throwable cause) {
        this(Responses.newResult(resultCode).setDiagnosticMessage(message).setCause(cause));
    }

    /** Returns a failure with the given code, and the code's name as message. */
    public static LdapException newLdapException(ResultCode resultCode) {
        return newLdapException(resultCode, null, null);
    }

    /** Returns a failure with the given code and message. */
    public static LdapException newLdapException(ResultCode resultCode, CharSequence message) {
        return newLdapException(resultCode, message, null);
    }

    /** Returns a failure with the given code, the cause's message and the cause. */
    public static LdapException newLdapException(ResultCode resultCode, Throwable cause) {
        return newLdapException(resultCode, cause.getMessage(), cause);
    }

    /** Returns a failure with the given code, message and cause. */
    public static LdapException newLdapException(ResultCode resultCode, CharSequence message, Throwable cause) {
        return newLdapException(Responses.newResult(resultCode).setDiagnosticMessage(message).setCause(cause));
    }

    /** Returns the failure of the result, of the subclass its code calls for. */
    public static LdapException newLdapException(Result result) {
        switch (result.getResultCode()) {
        case CANCELLED:
        case TOO_LATE:
        case CANNOT_CANCEL:
            return new CancelledResultException(result);
        case NO_SUCH_OBJECT:
            return new EntryNotFoundException(result);
        case TIME_LIMIT_EXCEEDED:
        case CLIENT_SIDE_TIMEOUT:
            return new TimeoutResultException(result);
        default:
            return new LdapException(result);
        }
    }

    /** Returns the throwable itself if it is an LdapException, else a failure of code OTHER caused by it. */
    public static LdapException newLdapException(Throwable t) {
        return t instanceof LdapException ? (LdapException) t
                : newLdapException(ResultCode.OTHER, String.valueOf(t.getMessage()), t);
    }

    public Result getResult() {
        return result;
    }

    public ResultCode getResultCode() {
        return result.getResultCode();
    }

    @Override
    public LocalizableMessage getMessageObject() {
        return message;
    }
}
