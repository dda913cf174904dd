/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the failure of
 * a request whose entry does not exist.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/** The failure of a request whose entry does not exist. */
public class EntryNotFoundException extends LdapException {
    private static final long serialVersionUID = 1L;

    EntryNotFoundException(Result result) {
        super(result);
    }
}
