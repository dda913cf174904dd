/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the delete request.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;

/** Deletes an entry. */
public final class DeleteRequest extends AbstractRequest<DeleteRequest> {
    DeleteRequest(Dn name) {
        super(name);
    }

    @Override
    public RequestType getType() {
        return RequestType.DELETE;
    }

    @Override
    DeleteRequest copy() {
        DeleteRequest copy = new DeleteRequest(getName());
        copy.getControls().addAll(getControls());
        return copy;
    }
}
