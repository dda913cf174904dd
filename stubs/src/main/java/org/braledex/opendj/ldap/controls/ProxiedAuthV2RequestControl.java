/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * proxied authorization v2 request control of RFC 4370.
 */
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;

/** Asks the server to process a request as another user; the value is the authorization id. */
public final class ProxiedAuthV2RequestControl {
    /** The OID of the control. */
    public static final String OID = "2.16.840.1.113730.3.4.18";

    private ProxiedAuthV2RequestControl() {
    }

    /** Returns the critical control for the authorization id, "dn:<DN>" or "" for anonymous. */
    public static Control newControl(String authorizationId) {
        return Control.of(OID, true, ByteString.valueOfUtf8(authorizationId));
    }
}
