/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldif), which cannot be had: searches over
 * entries held in memory, and changes applied to them by the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldif;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFAddChangeRecord;
import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFDeleteChangeRecord;
import com.unboundid.ldif.LDIFModifyChangeRecord;
import com.unboundid.ldif.LDIFModifyDNChangeRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Entries;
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

    /**
     * Returns the entries of the reader with the changes applied: added, deleted, modified or renamed.
     *
     * @throws DecodeException if a change does not apply to the entries
     */
    public static EntryReader patch(EntryReader input, ChangeRecordReader patch) throws IOException {
        Map<DN, com.unboundid.ldap.sdk.Entry> entries = new LinkedHashMap<>();
        try {
            while (input.hasNext()) {
                com.unboundid.ldap.sdk.Entry entry = Entries.toUnboundIdEntry(input.readEntry());
                entries.put(entry.getParsedDN(), entry);
            }
            for (LDIFChangeRecord change = patch.readChangeRecord(); change != null;
                    change = patch.readChangeRecord()) {
                DN dn = change.getParsedDN();
                com.unboundid.ldap.sdk.Entry target = entries.get(dn);
                if (change instanceof LDIFAddChangeRecord) {
                    entries.put(dn, ((LDIFAddChangeRecord) change).getEntryToAdd());
                } else if (target == null) {
                    throw new DecodeException(LocalizableMessage.raw("No entry %s to change", dn), null);
                } else if (change instanceof LDIFDeleteChangeRecord) {
                    entries.remove(dn);
                } else if (change instanceof LDIFModifyChangeRecord) {
                    entries.put(dn, com.unboundid.ldap.sdk.Entry.applyModifications(target, false,
                            ((LDIFModifyChangeRecord) change).getModifications()));
                } else {
                    LDIFModifyDNChangeRecord rename = (LDIFModifyDNChangeRecord) change;
                    com.unboundid.ldap.sdk.Entry renamed = com.unboundid.ldap.sdk.Entry.applyModifyDN(target,
                            rename.getNewRDN(), rename.deleteOldRDN(), rename.getNewSuperiorDN());
                    entries.remove(dn);
                    entries.put(renamed.getParsedDN(), renamed);
                }
            }
        } catch (LDAPException e) {
            throw new DecodeException(LocalizableMessage.raw("%s", e.getMessage()), e);
        }
        List<Entry> patched = new ArrayList<>();
        entries.values().forEach(entry -> patched.add(Entries.fromUnboundIdEntry(entry)));
        return newEntryReader(patched);
    }

    /** Writes every entry of the reader, and returns the writer. */
    public static LdifEntryWriter copyTo(EntryReader input, LdifEntryWriter output) throws IOException {
        while (input.hasNext()) {
            output.writeEntry(input.readEntry());
        }
        return output;
    }
}
