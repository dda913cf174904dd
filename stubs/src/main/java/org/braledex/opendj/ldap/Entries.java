/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: helpers on
 * entries, and their conversion to and from the UnboundID LDAP SDK's entries.
 */
package org.braledex.opendj.ldap;

import java.util.ArrayList;
import java.util.List;

/** Helpers on entries. */
public final class Entries {
    private Entries() {
    }

    /** Returns an entry without name or attribute. */
    public static Entry nullEntry() {
        return nullEntry(Dn.emptyDn());
    }

    /** Returns an entry of the name that holds no attribute. */
    public static Entry nullEntry(Dn name) {
        return new LinkedHashMapEntry(name);
    }

    /** Returns the entry as an UnboundID entry. */
    public static com.unboundid.ldap.sdk.Entry toUnboundIdEntry(Entry entry) {
        List<com.unboundid.ldap.sdk.Attribute> attributes = new ArrayList<>();
        for (Attribute attribute : entry.getAllAttributes()) {
            attributes.add(new com.unboundid.ldap.sdk.Attribute(attribute.getAttributeDescriptionAsString(),
                    attribute.stream().map(ByteString::toByteArray).toArray(byte[][]::new)));
        }
        return new com.unboundid.ldap.sdk.Entry(entry.getName().toString(), attributes);
    }

    /** Returns the UnboundID entry as an entry. */
    public static Entry fromUnboundIdEntry(com.unboundid.ldap.sdk.Entry read) {
        Entry entry = new LinkedHashMapEntry(read.getDN());
        for (com.unboundid.ldap.sdk.Attribute a : read.getAttributes()) {
            LinkedAttribute attribute = new LinkedAttribute(a.getName());
            for (byte[] value : a.getValueByteArrays()) {
                attribute.add(ByteString.wrap(value));
            }
            entry.addAttribute(attribute);
        }
        return entry;
    }
}
