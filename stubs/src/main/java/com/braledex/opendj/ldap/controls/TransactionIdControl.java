/*
 * Stand-in for the maker's LDAP SDK extensions (com.braledex.opendj.ldap.controls), which cannot be
 * had: the control carrying the id of the transaction a request belongs to.
 */
package com.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.controls.Control;

/** Carries a transaction id; it is not critical, so servers that do not know it ignore it. */
public final class TransactionIdControl {
    /** The OID of the control. */
    public static final String OID = "1.3.6.1.4.1.36733.2.1.5.1";

    private TransactionIdControl() {
    }

    public static Control newControl(String transactionId) {
        return Control.of(OID, false, ByteString.valueOfUtf8(transactionId));
    }
}
