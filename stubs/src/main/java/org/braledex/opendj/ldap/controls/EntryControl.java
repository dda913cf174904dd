/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.controls), which cannot be had: the
 * pre-read and post-read response controls of RFC 4527, whose value is an entry (kept as an LDAP
 * search result entry in the BER form the UnboundID LDAP SDK writes and reads).
 */
package org.braledex.opendj.ldap.controls;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.ldap.sdk.controls.PostReadResponseControl;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Entries;

/** A response control that carries an entry. */
abstract class EntryControl implements Control {
    private final String oid;
    private final Entry entry;

    EntryControl(String oid, Entry entry) {
        this.oid = oid;
        this.entry = entry;
    }

    public Entry getEntry() {
        return entry;
    }

    @Override
    public String getOid() {
        return oid;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public ByteString getValue() {
        return ByteString.wrap(new PostReadResponseControl(new ReadOnlyEntry(Entries.toUnboundIdEntry(entry)))
                .getValue().getValue());
    }

    static Entry decodeEntry(Control control) throws DecodeException {
        try {
            ASN1OctetString value = new ASN1OctetString(control.getValue().toByteArray());
            return Entries.fromUnboundIdEntry(new PostReadResponseControl(control.getOid(), false, value).getEntry());
        } catch (LDAPException | RuntimeException e) {
            throw new DecodeException(LocalizableMessage.raw("Cannot decode the entry of control %s: %s",
                    control.getOid(), e.getMessage()), e);
        }
    }
}
