/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * subtree delete request control, which asks that a delete remove the entry and all below it.
 */
package org.braledex.opendj.ldap.controls;

/** The subtree delete request control. */
public final class SubtreeDeleteRequestControl {
    /** The OID of the control. */
    public static final String OID = "1.2.840.113556.1.4.805";

    private SubtreeDeleteRequestControl() {
    }

    /** Returns the control, which has no value. */
    public static Control newControl(boolean isCritical) {
        return Control.of(OID, isCritical, null);
    }
}
