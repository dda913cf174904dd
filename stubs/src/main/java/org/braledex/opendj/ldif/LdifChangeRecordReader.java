/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: reads LDIF
 * change records from lines of text; a record without a changetype adds its entry. The parsing is
 * handed on to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldif;

import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.DecodeException;

/** Reads the LDIF change records of some lines. */
public final class LdifChangeRecordReader implements ChangeRecordReader {
    private final LDIFReader reader;

    public LdifChangeRecordReader(String... lines) {
        this.reader = new LDIFReader(new BufferedReader(new StringReader(String.join("\n", lines))));
    }

    @Override
    public LDIFChangeRecord readChangeRecord() throws IOException {
        try {
            return reader.readChangeRecord(true);
        } catch (LDIFException e) {
            throw new DecodeException(LocalizableMessage.raw("%s", e.getMessage()), e);
        }
    }
}
