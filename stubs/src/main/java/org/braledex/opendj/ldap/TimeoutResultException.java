/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the failure of
 * a request that ran out of time.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/** The failure of a request that ran out of time. */
public class TimeoutResultException extends LdapException {
    private static final long serialVersionUID = 1L;

    TimeoutResultException(Result result) {
        super(result);
    }
}
