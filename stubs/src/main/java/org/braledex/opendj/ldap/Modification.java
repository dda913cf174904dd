/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: one change of a
 * modify request.
 */
package org.braledex.opendj.ldap;

/** A change of one attribute. */
public final class Modification {
    private final ModificationType modificationType;
    private final Attribute attribute;

    public Modification(ModificationType modificationType, Attribute attribute) {
        this.modificationType = modificationType;
        this.attribute = attribute;
    }

    public ModificationType getModificationType() {
        return modificationType;
    }

    public Attribute getAttribute() {
        return attribute;
    }
}
