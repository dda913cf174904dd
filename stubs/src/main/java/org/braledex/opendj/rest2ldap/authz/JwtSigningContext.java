/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap.authz), which cannot
 * be had: the user a token is to be signed for.
 */
package org.braledex.opendj.rest2ldap.authz;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** Marks a request authenticating to get a token: the DN of its user. */
public final class JwtSigningContext extends AbstractContext {
    private final String dn;

    public JwtSigningContext(Context parent, String dn) {
        super(parent);
        this.dn = dn;
    }

    public String dn() {
        return dn;
    }
}
