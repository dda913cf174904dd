/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: how a
 * connection is secured.
 */
package org.braledex.opendj.ldap;

/** How an LDAP connection is secured: not at all, by SSL from the start, or by StartTLS. */
public enum ConnectionSecurity {
    NONE, SSL, STARTTLS;

    public boolean isSecure() {
        return this != NONE;
    }
}
