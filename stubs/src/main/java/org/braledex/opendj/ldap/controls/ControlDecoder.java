/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: reads
 * a control of one kind from its raw form.
 */
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;

/** Decodes controls of one OID. */
public interface ControlDecoder<C extends Control> {
    String getOid();

    /**
     * Decodes the control.
     *
     * @throws DecodeException if its value cannot be read
     */
    C decodeControl(Control control, DecodeOptions options) throws DecodeException;
}
