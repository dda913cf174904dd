/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: writes entries
 * as LDIF. The writing is handed on to the UnboundID LDAP SDK, which base64-encodes values that are
 * not printable text.
 */
package org.braledex.opendj.ldif;

import com.unboundid.ldif.LDIFWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Entry;

/** Writes entries to an LDIF stream. */
public final class LdifEntryWriter implements Closeable {
    private final LDIFWriter writer;

    public LdifEntryWriter(OutputStream out) {
        this.writer = new LDIFWriter(out);
    }

    /** Writes the entry, followed by an empty line. */
    public LdifEntryWriter writeEntry(Entry entry) throws IOException {
        com.unboundid.ldap.sdk.Entry out = new com.unboundid.ldap.sdk.Entry(entry.getName().toString());
        for (Attribute attribute : entry.getAllAttributes()) {
            out.addAttribute(attribute.getAttributeDescriptionAsString(),
                    attribute.stream().map(ByteString::toByteArray).toArray(byte[][]::new));
        }
        writer.writeEntry(out);
        return this;
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
