/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: reads entries
 * from LDIF. The parsing is handed on to the UnboundID LDAP SDK; values are kept as bytes, so binary
 * values written in base64 come back unchanged.
 */
package org.braledex.opendj.ldif;

import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Entries;
import org.braledex.opendj.ldap.Entry;

/** Reads the entries of an LDIF stream one by one. */
public final class LdifEntryReader implements EntryReader, Closeable {
    private final LDIFReader reader;
    private Entry next;

    public LdifEntryReader(InputStream in) {
        this.reader = new LDIFReader(in);
    }

    /**
     * Returns whether another entry follows.
     *
     * @throws DecodeException if the next entry is not valid LDIF
     */
    public boolean hasNext() throws IOException {
        if (next == null) {
            next = read();
        }
        return next != null;
    }

    /**
     * Returns the next entry.
     *
     * @throws NoSuchElementException if there is none
     */
    public Entry readEntry() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Entry entry = next;
        next = null;
        return entry;
    }

    private Entry read() throws IOException {
        try {
            com.unboundid.ldap.sdk.Entry read = reader.readEntry();
            if (read == null) {
                return null;
            }
            return Entries.fromUnboundIdEntry(read);
        } catch (LDIFException | RuntimeException e) {
            throw new DecodeException(LocalizableMessage.raw("%s", e.getMessage()), e);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
