/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: creates and copies responses.
 */
package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.ResultCode;

/** Factory of responses. */
public final class Responses {
    private Responses() {
    }

    public static Result newResult(ResultCode resultCode) {
        return new Result(resultCode);
    }

    /** Returns a copy of the result, with its message, cause, referrals and controls. */
    public static Result copyOfResult(Result result) {
        Result copy = new Result(result.getResultCode()).setDiagnosticMessage(result.getDiagnosticMessage())
                .setCause(result.getCause());
        copy.getReferralUris().addAll(result.getReferralUris());
        copy.getControls().addAll(result.getControls());
        return copy;
    }

    public static SearchResultEntry newSearchResultEntry(Entry entry) {
        return new SearchResultEntry(entry);
    }

    public static SearchResultReference newSearchResultReference(List<String> uris) {
        return new SearchResultReference(uris);
    }
}
