/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: a source of
 * entries read one by one.
 */
package org.braledex.opendj.ldif;

import java.io.IOException;

import org.braledex.opendj.ldap.Entry;

/** Entries read one by one. */
public interface EntryReader {
    /**
     * Returns whether another entry follows.
     *
     * @throws IOException if the entries cannot be read
     */
    boolean hasNext() throws IOException;

    /**
     * Returns the next entry.
     *
     * @throws java.util.NoSuchElementException if there is none
     * @throws IOException if the entries cannot be read
     */
    Entry readEntry() throws IOException;
}
