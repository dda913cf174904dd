/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: helpers for
 * entries, among them the conversions to and from the UnboundID LDAP SDK's entries that the other
 * stand-ins hand their work on with.
 */
package org.braledex.opendj.ldap;

/** Helpers for entries. */
public final class Entries {
    private Entries() {
    }

    /** Returns an entry of the given name without any attribute. */
    public static Entry nullEntry(Dn name) {
        return new LinkedHashMapEntry(name);
    }

    /** Returns the UnboundID entry holding the same name and values as the entry. */
    public static com.unboundid.ldap.sdk.Entry toUnboundIdEntry(Entry entry) {
        com.unboundid.ldap.sdk.Entry out = new com.unboundid.ldap.sdk.Entry(entry.getName().toString());
        for (Attribute attribute : entry.getAllAttributes()) {
            out.addAttribute(attribute.getAttributeDescriptionAsString(),
                    attribute.stream().map(ByteString::toByteArray).toArray(byte[][]::new));
        }
        return out;
    }

    /** Returns the entry holding the same name and values as the UnboundID entry. */
    public static Entry fromUnboundIdEntry(com.unboundid.ldap.sdk.Entry entry) {
        Entry out = new LinkedHashMapEntry(entry.getDN());
        for (com.unboundid.ldap.sdk.Attribute a : entry.getAttributes()) {
            LinkedAttribute attribute = new LinkedAttribute(a.getName());
            for (byte[] value : a.getValueByteArrays()) {
                attribute.add(ByteString.wrap(value));
            }
            out.addAttribute(attribute);
        }
        return out;
    }
}
