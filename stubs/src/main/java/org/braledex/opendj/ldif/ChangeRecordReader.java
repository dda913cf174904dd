/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: a source of
 * LDIF change records, which the UnboundID LDAP SDK represents.
 */
package org.braledex.opendj.ldif;

import com.unboundid.ldif.LDIFChangeRecord;

import java.io.IOException;

/** Gives LDIF change records one by one. */
public interface ChangeRecordReader {
    /**
     * Returns the next change record, or null when there is none.
     *
     * @throws IOException if the record is not valid LDIF
     */
    LDIFChangeRecord readChangeRecord() throws IOException;
}
