/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap), which cannot be
 * had: the LDAP connection a request is served over.
 */
package org.braledex.opendj.rest2ldap;

import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * The connection, with its identity, that serves a request; the LDAP client that reads the schema is
 * not kept.
 */
public final class LdapClientContext extends AbstractContext {
    private final LdapClientSocket ldapClientSocket;

    public LdapClientContext(Context parent, LdapClient ldapClient, LdapClientSocket ldapClientSocket) {
        super(parent);
        this.ldapClientSocket = ldapClientSocket;
    }

    public LdapClientSocket getLdapClientSocket() {
        return ldapClientSocket;
    }
}
