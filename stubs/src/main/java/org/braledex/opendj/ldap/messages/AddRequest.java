/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the add request, an entry to add.
 */
package org.braledex.opendj.ldap.messages;

import java.util.Collection;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;

/** Adds an entry; the request is the entry. */
public final class AddRequest extends AbstractRequest<AddRequest> implements Entry {
    private final LinkedHashMapEntry entry;

    AddRequest(Entry entry) {
        super(entry.getName());
        this.entry = LinkedHashMapEntry.deepCopyOfEntry(entry);
    }

    private AddRequest(AddRequest other) {
        super(other);
        this.entry = LinkedHashMapEntry.deepCopyOfEntry(other.entry);
    }

    @Override
    public RequestType getType() {
        return RequestType.ADD;
    }

    @Override
    AddRequest copy() {
        return new AddRequest(this);
    }

    @Override
    public boolean addAttribute(Attribute attribute) {
        return entry.addAttribute(attribute);
    }

    @Override
    public AddRequest addAttribute(String attributeDescription, Object... values) {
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

    /** Returns the entry to add, under the request's name. */
    public Entry toEntry() {
        LinkedHashMapEntry result = new LinkedHashMapEntry(getName());
        entry.getAllAttributes().forEach(result::addAttribute);
        return result;
    }
}
