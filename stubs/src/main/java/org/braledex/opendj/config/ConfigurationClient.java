/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the client view of a configuration object.
 */
package org.braledex.opendj.config;

import org.braledex.opendj.ldap.LdapException;

/** The client view of a configuration object, whose changes are kept when committed. */
public interface ConfigurationClient {
    /**
     * Writes the object, with its changes, into the configuration.
     *
     * @throws LdapException if the configuration cannot be written
     * @throws AdminException if a new object's name is taken already
     */
    void commit() throws LdapException, AdminException;
}
