/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the error of an
 * operation whose target entry does not exist.
 */
package org.braledex.opendj.ldap;

/** The entry an operation names does not exist. */
public final class EntryNotFoundException extends LdapException {
    private static final long serialVersionUID = 1L;

    EntryNotFoundException(CharSequence message, Throwable cause) {
        super(ResultCode.NO_SUCH_OBJECT, message, cause);
    }
}
