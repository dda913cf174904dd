/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: what
 * requests and responses share, their controls.
 */
package org.braledex.opendj.ldap.messages;

import java.util.Arrays;
import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/** A protocol message with controls. */
interface Message {
    /** Returns the controls, a list this message owns. */
    List<Control> getControls();

    default boolean containsControl(String oid) {
        return getControls().stream().anyMatch(c -> c.getOid().equals(oid));
    }

    /**
     * Returns the first control of the decoder's OID, decoded, or null when there is none.
     *
     * @throws DecodeException if the control cannot be decoded
     */
    default <C extends Control> C getControl(ControlDecoder<C> decoder, DecodeOptions options)
            throws DecodeException {
        for (Control control : getControls()) {
            if (control.getOid().equals(decoder.getOid())) {
                return decoder.decodeControl(control, options);
            }
        }
        return null;
    }

    /** Removes the controls of the OIDs. */
    default void removeControlsOf(String... oids) {
        getControls().removeIf(c -> Arrays.asList(oids).contains(c.getOid()));
    }
}
