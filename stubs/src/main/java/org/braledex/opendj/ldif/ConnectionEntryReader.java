/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: the entries a
 * search over a connection returned.
 */
package org.braledex.opendj.ldif;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.braledex.opendj.ldap.Entry;

/** Reads the entries a search returned. */
public final class ConnectionEntryReader implements EntryReader, Closeable {
    private final Iterator<Entry> entries;

    public ConnectionEntryReader(List<Entry> entries) {
        this.entries = entries.iterator();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public Entry readEntry() {
        if (!entries.hasNext()) {
            throw new NoSuchElementException();
        }
        return entries.next();
    }

    @Override
    public void close() {
        // The entries were all received with the search's result.
    }
}
