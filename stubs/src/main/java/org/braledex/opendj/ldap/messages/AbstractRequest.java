/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: the
 * parts of a request that targets an entry.
 */
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.controls.Control;

/** A request with controls that targets the entry of a name. */
abstract class AbstractRequest<R extends AbstractRequest<R>> implements Request {
    private final List<Control> controls = new ArrayList<>();
    private Dn name;

    AbstractRequest(Dn name) {
        this.name = name;
    }

    AbstractRequest(AbstractRequest<R> other) {
        this.name = other.name;
        controls.addAll(other.controls);
    }

    @Override
    public final List<Control> getControls() {
        return controls;
    }

    public final Dn getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public final R setName(Dn name) {
        this.name = name;
        return (R) this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final R addControl(Control control) {
        controls.add(control);
        return (R) this;
    }

    /** Returns a copy of this request, whose controls are a list of its own. */
    abstract R copy();

    @Override
    public String toString() {
        return getType() + " " + name;
    }
}
