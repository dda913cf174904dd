/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: searches over
 * entries held in memory.
 */
package org.braledex.opendj.ldif;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.messages.SearchRequest;

/** Helpers for reading entries. */
public final class Ldif {
    private Ldif() {
    }

    /** Returns a reader of the entries, in their order. */
    public static EntryReader newEntryReader(Collection<? extends Entry> entries) {
        Iterator<? extends Entry> iterator = entries.iterator();
        return new EntryReader() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Entry readEntry() {
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                return iterator.next();
            }
        };
    }

    /**
     * Returns a reader of the entries which the search would return: those in its scope that match
     * its filter. It reads all the given entries first, so an error surfaces as an unchecked one.
     */
    public static EntryReader search(EntryReader input, SearchRequest request) {
        List<Entry> found = new ArrayList<>();
        try {
            while (input.hasNext()) {
                Entry entry = input.readEntry();
                if (entry.getName().isInScopeOf(request.getName(), request.getScope())
                        && request.getFilter().matches(entry)) {
                    found.add(entry);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return newEntryReader(found);
    }
}
