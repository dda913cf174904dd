/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the modify DN request.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Rdn;

/** Renames an entry, and may move it below a new superior. */
public final class ModifyDnRequest extends AbstractRequest<ModifyDnRequest> {
    private final Rdn newRdn;
    private final Dn newSuperior;
    private final boolean deleteOldRdn;

    ModifyDnRequest(Dn name, Rdn newRdn, Dn newSuperior, boolean deleteOldRdn) {
        super(name);
        this.newRdn = newRdn;
        this.newSuperior = newSuperior;
        this.deleteOldRdn = deleteOldRdn;
    }

    @Override
    public RequestType getType() {
        return RequestType.MODIFYDN;
    }

    public Rdn getNewRdn() {
        return newRdn;
    }

    /** Returns the new superior, or null when the entry stays below its parent. */
    public Dn getNewSuperior() {
        return newSuperior;
    }

    public boolean isDeleteOldRdn() {
        return deleteOldRdn;
    }

    @Override
    ModifyDnRequest copy() {
        ModifyDnRequest copy = new ModifyDnRequest(getName(), newRdn, newSuperior, deleteOldRdn);
        copy.getControls().addAll(getControls());
        return copy;
    }
}
