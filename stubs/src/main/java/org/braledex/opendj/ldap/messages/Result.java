/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the result that ends a request.
 */
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.controls.Control;

/** The result of a request: a code, a diagnostic message and, for a referral, its URIs. */
public class Result implements Response {
    private final List<Control> controls = new ArrayList<>();
    private final List<String> referralUris = new ArrayList<>();
    private final ResultCode resultCode;
    private String diagnosticMessage = "";
    private Throwable cause;

    Result(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public final List<Control> getControls() {
        return controls;
    }

    public final ResultCode getResultCode() {
        return resultCode;
    }

    public final boolean isSuccess() {
        return resultCode == ResultCode.SUCCESS;
    }

    public final boolean isReferral() {
        return resultCode == ResultCode.REFERRAL;
    }

    public final List<String> getReferralUris() {
        return referralUris;
    }

    public final String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    /** Sets the diagnostic message; null leaves it empty. */
    public final Result setDiagnosticMessage(CharSequence message) {
        this.diagnosticMessage = message == null ? "" : message.toString();
        return this;
    }

    public final Throwable getCause() {
        return cause;
    }

    public final Result setCause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    @Override
    public String toString() {
        return resultCode + (diagnosticMessage.isEmpty() ? "" : ": " + diagnosticMessage);
    }
}
