/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the compare request.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;

/** Compares a value with those of an attribute of an entry. */
public final class CompareRequest extends AbstractRequest<CompareRequest> {
    private final AttributeDescription attributeDescription;
    private final ByteString assertionValue;

    CompareRequest(Dn name, AttributeDescription attributeDescription, ByteString assertionValue) {
        super(name);
        this.attributeDescription = attributeDescription;
        this.assertionValue = assertionValue;
    }

    @Override
    public RequestType getType() {
        return RequestType.COMPARE;
    }

    public AttributeDescription getAttributeDescription() {
        return attributeDescription;
    }

    public ByteString getAssertionValue() {
        return assertionValue;
    }

    @Override
    CompareRequest copy() {
        CompareRequest copy = new CompareRequest(getName(), attributeDescription, assertionValue);
        copy.getControls().addAll(getControls());
        return copy;
    }
}
