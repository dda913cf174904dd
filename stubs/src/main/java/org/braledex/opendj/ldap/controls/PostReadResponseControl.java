/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * post-read response control of RFC 4527.
 */
package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Entry;

/** The entry as it was post the update. */
public final class PostReadResponseControl extends EntryControl {
    public static final String OID = "1.3.6.1.1.13.2";
    public static final ControlDecoder<PostReadResponseControl> DECODER = new ControlDecoder<>() {
        @Override
        public String getOid() {
            return OID;
        }

        @Override
        public PostReadResponseControl decodeControl(Control control, DecodeOptions options) throws DecodeException {
            return control instanceof PostReadResponseControl ? (PostReadResponseControl) control
                    : newControl(decodeEntry(control));
        }
    };

    private PostReadResponseControl(Entry entry) {
        super(OID, entry);
    }

    public static PostReadResponseControl newControl(Entry entry) {
        return new PostReadResponseControl(entry);
    }
}
