/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: an entry that a search returns.
 */
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.controls.Control;

/** An entry that a search returns; the response is the entry. */
public final class SearchResultEntry implements Response, Entry {
    private final List<Control> controls = new ArrayList<>();
    private final Entry entry;

    SearchResultEntry(Entry entry) {
        // The given entry is deep-copied here, so later changes to it do not show in the response,
        // while the library's factory keeps the given entry as the backing entry, so changes to it
        // do show.
        this.entry = LinkedHashMapEntry.deepCopyOfEntry(entry);
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    @Override
    public Dn getName() {
        return entry.getName();
    }

    @Override
    public boolean addAttribute(Attribute attribute) {
        return entry.addAttribute(attribute);
    }

    @Override
    public Entry addAttribute(String attributeDescription, Object... values) {
        entry.addAttribute(attributeDescription, values);
        return this;
    }

    @Override
    public Attribute getAttribute(String attributeDescription) {
        return entry.getAttribute(attributeDescription);
    }

    @Override
    public Collection<Attribute> getAllAttributes() {
        return entry.getAllAttributes();
    }

    @Override
    public boolean removeAttribute(AttributeDescription attributeDescription) {
        return entry.removeAttribute(attributeDescription);
    }

    @Override
    public String toString() {
        return entry.toString();
    }
}
