/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: writes entries
 * as LDIF. The writing is handed on to the UnboundID LDAP SDK, which base64-encodes values that are
 * not printable text.
 */
package org.braledex.opendj.ldif;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.braledex.opendj.ldap.Entries;
import org.braledex.opendj.ldap.Entry;

/** Writes entries to an LDIF stream. */
public final class LdifEntryWriter implements Closeable {
    private final Writer writer;

    public LdifEntryWriter(OutputStream out) {
        this(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    public LdifEntryWriter(Writer out) {
        this.writer = out;
    }

    /** Writes the entry, followed by an empty line. */
    public LdifEntryWriter writeEntry(Entry entry) throws IOException {
        writer.write(Entries.toUnboundIdEntry(entry).toLDIFString(0));
        writer.write(System.lineSeparator());
        return this;
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
