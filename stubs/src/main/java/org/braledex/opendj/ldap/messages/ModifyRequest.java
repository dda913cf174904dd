/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the modify request, a list of modifications.
 */
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.ModificationType;

/** Changes attributes of an entry. */
public final class ModifyRequest extends AbstractRequest<ModifyRequest> {
    private final List<Modification> modifications = new ArrayList<>();

    ModifyRequest(Dn name) {
        super(name);
    }

    @Override
    public RequestType getType() {
        return RequestType.MODIFY;
    }

    /** Returns the modifications, a list this request owns. */
    public List<Modification> getModifications() {
        return modifications;
    }

    public ModifyRequest addModification(Modification modification) {
        modifications.add(modification);
        return this;
    }

    public ModifyRequest addModification(ModificationType type, String attributeDescription, Object... values) {
        return addModification(new Modification(type, new LinkedAttribute(attributeDescription, values)));
    }

    @Override
    ModifyRequest copy() {
        ModifyRequest copy = new ModifyRequest(getName());
        copy.getControls().addAll(getControls());
        copy.modifications.addAll(modifications);
        return copy;
    }
}
