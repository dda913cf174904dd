/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: a search result reference, URIs where the search goes on.
 */
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.controls.Control;

/** A reference to other servers that hold more of the searched entries. */
public final class SearchResultReference implements Response {
    private final List<Control> controls = new ArrayList<>();
    private final List<String> uris;

    SearchResultReference(List<String> uris) {
        this.uris = new ArrayList<>(uris);
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    public List<String> getUris() {
        return uris;
    }
}
