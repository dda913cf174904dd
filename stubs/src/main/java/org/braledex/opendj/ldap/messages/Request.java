/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: an LDAP
 * request.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.controls.Control;

/** An LDAP request. */
public interface Request extends Message {
    /** The kinds of request. */
    enum RequestType {
        ABANDON, ADD, BIND, COMPARE, DELETE, EXTENDED, MODIFY, MODIFYDN, SEARCH, UNBIND, UNKNOWN, INVALID
    }

    RequestType getType();

    default Request addControl(Control control) {
        getControls().add(control);
        return this;
    }

    default Request removeControls(String... oids) {
        removeControlsOf(oids);
        return this;
    }
}
