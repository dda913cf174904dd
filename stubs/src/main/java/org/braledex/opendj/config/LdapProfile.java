/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: the mapping of configuration objects to LDAP entries. This stand-in knows one mapping, the
 * one LdapManagementContext applies (cn=config and the relations below it).
 */
package org.braledex.opendj.config;

/** How configuration objects map to the entries below cn=config. */
public final class LdapProfile {
    private static final LdapProfile INSTANCE = new LdapProfile();

    private LdapProfile() {
    }

    /** Returns the mapping of the server's configuration. */
    public static LdapProfile getInstance() {
        return INSTANCE;
    }
}
