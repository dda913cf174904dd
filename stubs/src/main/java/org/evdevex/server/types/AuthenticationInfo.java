/*
 * Stand-in for the directory server's types (org.evdevex.server.types), a part of the host that is
 * not in this project: who a client connection is authenticated as.
 */
package org.evdevex.server.types;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;

/** The identity of a client connection: anonymous, or the entry it bound as. */
public final class AuthenticationInfo {
    private static final AuthenticationInfo ANONYMOUS = new AuthenticationInfo(null);
    private final Entry entry;

    private AuthenticationInfo(Entry entry) {
        this.entry = entry;
    }

    public static AuthenticationInfo anonymous() {
        return ANONYMOUS;
    }

    /** Returns the identity of a client authenticated as the entry, with the entry's privileges. */
    public static AuthenticationInfo internal(Entry entry) {
        return new AuthenticationInfo(entry);
    }

    public boolean isAuthenticated() {
        return entry != null;
    }

    /** Returns the name the client authenticated as, the empty name when anonymous. */
    public Dn getAuthenticationDN() {
        return entry == null ? Dn.emptyDn() : entry.getName();
    }

    /** Returns the name the client acts as, the empty name when anonymous. */
    public Dn getAuthorizationDN() {
        return getAuthenticationDN();
    }

    /** Returns whether the entry the client authenticated as holds the privilege (ds-privilege-name). */
    public boolean hasPrivilege(Privilege privilege) {
        return entry != null && entry.containsAttribute("ds-privilege-name", privilege.getName());
    }
}
