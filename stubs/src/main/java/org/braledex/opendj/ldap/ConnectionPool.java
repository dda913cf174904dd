/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a pool of
 * connections to a server.
 */
package org.braledex.opendj.ldap;

/** A client whose connections, once closed, are kept to be handed out again. */
public interface ConnectionPool extends LdapClient {
}
