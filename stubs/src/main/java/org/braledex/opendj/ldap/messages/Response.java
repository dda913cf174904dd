/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: an LDAP
 * response: a search result entry or reference, or the result that ends a request.
 */
package org.braledex.opendj.ldap.messages;

import java.util.Collection;

import org.braledex.opendj.ldap.controls.Control;

/** An LDAP response. */
public interface Response extends Message {
    default Response addControl(Control control) {
        getControls().add(control);
        return this;
    }

    default Response addControls(Collection<? extends Control> controls) {
        getControls().addAll(controls);
        return this;
    }

    default Response removeControls(String... oids) {
        removeControlsOf(oids);
        return this;
    }
}
