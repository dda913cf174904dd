/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * pre-read response control of RFC 4527.
 */
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Entry;

/** The entry as it was pre the update. */
public final class PreReadResponseControl extends EntryControl {
    public static final String OID = "1.3.6.1.1.13.1";
    public static final ControlDecoder<PreReadResponseControl> DECODER = new ControlDecoder<>() {
        @Override
        public String getOid() {
            return OID;
        }

        @Override
        public PreReadResponseControl decodeControl(Control control, DecodeOptions options) throws DecodeException {
            return control instanceof PreReadResponseControl ? (PreReadResponseControl) control
                    : newControl(decodeEntry(control));
        }
    };

    private PreReadResponseControl(Entry entry) {
        super(OID, entry);
    }

    public static PreReadResponseControl newControl(Entry entry) {
        return new PreReadResponseControl(entry);
    }
}
