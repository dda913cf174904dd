/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: a
 * control attached to a request or a response.
 */
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;

/** A control: its OID, whether it is critical, and its value, if any. */
public interface Control {
    String getOid();

    boolean isCritical();

    /** Returns the encoded value, or null when the control has none. */
    ByteString getValue();

    /** Returns a control of the given parts. */
    static Control of(String oid, boolean critical, ByteString value) {
        return new GenericControl(oid, critical, value);
    }
}
