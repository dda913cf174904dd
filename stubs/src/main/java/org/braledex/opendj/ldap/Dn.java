/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a
 * distinguished name. Parsing, escaping and comparison are handed on to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.DN;
import java.io.Serializable;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.schema.Schema;

/** A distinguished name; names that differ only in case or spacing are equal. */
public final class Dn implements Comparable<Dn>, Serializable {
    private static final Dn EMPTY = new Dn(DN.NULL_DN);
    private final DN dn;

    private Dn(DN dn) {
        this.dn = dn;
    }

    /**
     * Parses a distinguished name.
     *
     * @throws LocalizedIllegalArgumentException if the text is not a valid name
     */
    public static Dn valueOf(String name) {
        try {
            return new Dn(new DN(name));
        } catch (LDAPException e) {
            throw new LocalizedIllegalArgumentException(LocalizableMessage.raw("%s", e.getMessage()), e);
        }
    }

    /** Returns the name the format gives, each argument escaped as an attribute value. */
    public static Dn format(String format, Object... args) {
        Object[] escaped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            escaped[i] = new RDN("cn", String.valueOf(args[i])).toString().substring("cn=".length());
        }
        return valueOf(String.format(format, escaped));
    }

    /** Returns the parent name: the root name for a name of one RDN, null for the root itself. */
    public Dn parent() {
        DN parent = dn.getParent();
        return parent != null ? new Dn(parent) : dn.isNullDN() ? null : emptyDn();
    }

    /** Returns whether this is the root name. */
    public boolean isEmpty() {
        return dn.isNullDN();
    }

    /** Parses a distinguished name; this stand-in's names need no schema. */
    public static Dn valueOf(String name, Schema schema) {
        return valueOf(name);
    }

    /** Returns the name of the child of this entry with the given RDN. */
    public Dn child(Rdn rdn) {
        return new Dn(new DN(rdn.asUnboundId(), dn));
    }

    /** Returns the name of the child of this entry with the given RDN, for example "cn=name". */
    public Dn child(String rdn) {
        return new Dn(new DN(valueOf(rdn).dn.getRDN(), dn));
    }

    /** Returns the name of the child of this entry whose RDN is the attribute with the value's text. */
    public Dn child(String attribute, Object value) {
        return new Dn(new DN(new RDN(attribute, value.toString()), dn));
    }

    /** Returns the number of RDNs of this name, 0 for the empty name. */
    public int size() {
        return dn.getRDNs().length;
    }

    /** Returns whether this name lies in the scope of the given base: base, one level, subtree or subordinates. */
    public boolean isInScopeOf(Dn base, SearchScope scope) {
        return scope.matches(base, this);
    }

    /** Returns the empty name, that of the root DSE. */
    public static Dn emptyDn() {
        return EMPTY;
    }

    /** Returns the first RDN, or null for the empty name. */
    public Rdn rdn() {
        return isEmpty() ? null : new Rdn(dn.getRDN());
    }

    /** Returns the name with the RDN replaced, below the new superior if one is given. */
    public Dn rename(Rdn newRdn, Dn newSuperior) {
        return new Dn(new DN(newRdn.asUnboundId(), newSuperior != null ? newSuperior.dn : dn.getParent()));
    }

    /** Returns the name in UnboundID's form. */
    public DN asUnboundId() {
        return dn;
    }

    /** Returns whether this name is the given one or lies below it. */
    public boolean isSubordinateOrEqualTo(Dn base) {
        return isInScopeOf(base);
    }

    /** Returns whether this name lies below the given one. */
    public boolean isSubordinateTo(Dn base) {
        return !equals(base) && isInScopeOf(base);
    }

    /** Returns whether this name is that of a child of the given one. */
    public boolean isChildOf(Dn parent) {
        return size() == parent.size() + 1 && isSubordinateTo(parent);
    }

    /** Returns the normalized form of this name, as bytes. */
    public ByteString toNormalizedByteString() {
        return ByteString.valueOfUtf8(dn.toNormalizedString());
    }

    /** Returns whether this name is the given one or lies below it. */
    public boolean isInScopeOf(Dn base) {
        try {
            return dn.isDescendantOf(base.dn, true);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public int compareTo(Dn other) {
        return dn.compareTo(other.dn);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dn && dn.equals(((Dn) o).dn);
    }

    @Override
    public int hashCode() {
        return dn.hashCode();
    }

    @Override
    public String toString() {
        return dn.toString();
    }

    /** Returns the RDN at the index, 0 for the first, or null past the last. */
    public Rdn rdn(int index) {
        return index < dn.getRDNs().length ? new Rdn(dn.getRDNs()[index]) : null;
    }
}
