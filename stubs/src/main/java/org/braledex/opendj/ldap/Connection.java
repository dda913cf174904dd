/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a connection to
 * a server, over the UnboundID LDAP SDK's.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldif.ConnectionEntryReader;

/** A connection to a server. */
public final class Connection implements Closeable {
    private final LDAPConnection connection;

    Connection(LDAPConnection connection) {
        this.connection = connection;
    }

    /**
     * Searches and returns a reader of the entries found.
     *
     * @throws EntryNotFoundException if the base entry does not exist
     * @throws LdapException if the search fails
     */
    public ConnectionEntryReader search(SearchRequest request) throws LdapException {
        List<Entry> entries = new ArrayList<>();
        search(request, entries);
        return new ConnectionEntryReader(entries);
    }

    /**
     * Searches and adds the entries found to the collection.
     *
     * @throws EntryNotFoundException if the base entry does not exist
     * @throws LdapException if the search fails
     */
    public void search(SearchRequest request, Collection<? super Entry> entries) throws LdapException {
        try {
            SearchResult result = connection.search(request.getName().toString(),
                    request.getScope().asUnboundIdScope(), request.getFilter().toString());
            for (SearchResultEntry entry : result.getSearchEntries()) {
                entries.add(Entries.fromUnboundIdEntry(entry));
            }
        } catch (LDAPException e) {
            throw LdapClient.newLdapException(e);
        }
    }

    /**
     * Binds with the DN and password of the request.
     *
     * @throws LdapException if the server refuses them
     */
    public void bind(BindRequest request) throws LdapException {
        try {
            connection.bind(request.getName(), request.getPassword());
        } catch (LDAPException e) {
            throw LdapClient.newLdapException(e);
        }
    }

    @Override
    public void close() {
        connection.close();
    }
}
