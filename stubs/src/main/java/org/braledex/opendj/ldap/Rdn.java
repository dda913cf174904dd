/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a relative
 * distinguished name, handed on to the UnboundID LDAP SDK.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.RDN;

import java.util.Iterator;
import java.util.stream.IntStream;

/** A relative distinguished name: one or more attribute value assertions. */
public final class Rdn implements Iterable<Ava> {
    private final RDN rdn;

    Rdn(RDN rdn) {
        this.rdn = rdn;
    }

    /** Returns an RDN that sorts after every other, to bound the names below an entry. */
    public static Rdn maxValue() {
        return new Rdn(new RDN("\uffff", "\uffff"));
    }

    public Ava getFirstAva() {
        return iterator().next();
    }

    @Override
    public Iterator<Ava> iterator() {
        String[] names = rdn.getAttributeNames();
        String[] values = rdn.getAttributeValues();
        return IntStream.range(0, names.length).mapToObj(i -> new Ava(names[i], values[i])).iterator();
    }

    RDN asUnboundId() {
        return rdn;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Rdn && rdn.equals(((Rdn) o).rdn);
    }

    @Override
    public int hashCode() {
        return rdn.hashCode();
    }


    /** Returns the RDN as LDAP writes it, such as "uid=admin". */
    @Override
    public String toString() {
        return rdn.toString();
    }
}
