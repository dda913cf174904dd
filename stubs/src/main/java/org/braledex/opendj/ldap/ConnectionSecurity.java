/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: how a
 * connection is secured.
 */
package org.braledex.opendj.ldap;

/** The security of a connection. */
public enum ConnectionSecurity {
    /** In clear text. */
    NONE,
    /** With TLS from the start. */
    SSL,
    /** In clear text until StartTLS. */
    STARTTLS;

    /** Returns SSL when useSsl is set, else STARTTLS when useStartTls is set, else NONE. */
    public static ConnectionSecurity connectionSecurity(boolean useSsl, boolean useStartTls) {
        return useSsl ? SSL : useStartTls ? STARTTLS : NONE;
    }

    /** Returns whether the connection is secured, from the start or by StartTLS. */
    public boolean isSecure() {
        return this != NONE;
    }
}
