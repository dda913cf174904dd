/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: a
 * control known only by its parts.
 */
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;

/** A control of any OID, with its raw value. */
public record GenericControl(String getOid, boolean isCritical, ByteString getValue) implements Control {
}
