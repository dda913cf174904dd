/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap), which cannot be
 * had: the LDAP connection a request is served over.
 */
package org.braledex.opendj.rest2ldap;

import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** The LDAP client (for the schema) and the connection, with its identity, that serve a request. */
public final class LdapClientContext extends AbstractContext {
    private final LdapClient ldapClient;
    private final LdapClientSocket ldapClientSocket;

    public LdapClientContext(Context parent, LdapClient ldapClient, LdapClientSocket ldapClientSocket) {
        super(parent);
        this.ldapClient = ldapClient;
        this.ldapClientSocket = ldapClientSocket;
    }

    public LdapClient getLdapClient() {
        return ldapClient;
    }

    public LdapClientSocket getLdapClientSocket() {
        return ldapClientSocket;
    }
}
