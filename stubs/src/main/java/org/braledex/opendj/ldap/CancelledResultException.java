/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the failure of
 * a request cancelled, too late to cancel or that cannot be cancelled.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/** The failure of a request cancelled, too late to cancel or that cannot be cancelled. */
public class CancelledResultException extends LdapException {
    private static final long serialVersionUID = 1L;

    CancelledResultException(Result result) {
        super(result);
    }
}
