/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: how a
 * connection is secured.
 */
package org.braledex.opendj.ldap;

/** How a connection is secured. */
public enum ConnectionSecurity {
    /** In clear text. */
    NONE,
    /** With TLS from the start. */
    SSL,
    /** In clear text until StartTLS. */
    STARTTLS
}
