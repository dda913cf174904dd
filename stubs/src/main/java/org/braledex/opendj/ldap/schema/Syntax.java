/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.schema), which cannot be had: an
 * attribute syntax, its OID and whether its values travel BER encoded.
 */
package org.braledex.opendj.ldap.schema;

/** An attribute syntax. */
public final class Syntax {
    static final Syntax DIRECTORY_STRING = new Syntax("1.3.6.1.4.1.1466.115.121.1.15", false);
    static final Syntax CERTIFICATE = new Syntax("1.3.6.1.4.1.1466.115.121.1.8", true);
    static final Syntax GENERALIZED_TIME = new Syntax("1.3.6.1.4.1.1466.115.121.1.24", false);
    private final String oid;
    private final boolean berEncodingRequired;

    private Syntax(String oid, boolean berEncodingRequired) {
        this.oid = oid;
        this.berEncodingRequired = berEncodingRequired;
    }

    public String getOid() {
        return oid;
    }

    public boolean isBerEncodingRequired() {
        return berEncodingRequired;
    }
}
