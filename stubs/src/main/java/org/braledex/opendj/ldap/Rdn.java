/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a relative
 * distinguished name, over the UnboundID LDAP SDK's.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.RDN;

/** A relative distinguished name: one or more attribute value assertions. */
public final class Rdn {
    private final RDN rdn;

    Rdn(RDN rdn) {
        this.rdn = rdn;
    }

    /** Returns the first attribute value assertion. */
    public Ava getFirstAva() {
        return new Ava(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0]);
    }

    /** Returns the RDN as LDAP writes it, such as "uid=admin". */
    @Override
    public String toString() {
        return rdn.toString();
    }
}
