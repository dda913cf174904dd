/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a synchronous
 * connection to a server, over a socket of the LDAP client.
 */
package org.braledex.opendj.ldap;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.DeleteRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldif.ConnectionEntryReader;

/** A connection to a server; each method waits for the result, and a failed result is thrown. */
public final class Connection implements Closeable {
    private final LdapClientSocket socket;

    Connection(LdapClientSocket socket) {
        this.socket = socket;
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
    public Result search(SearchRequest request, Collection<? super SearchResultEntry> entries) throws LdapException {
        Result result = null;
        for (Object response : send(request)) {
            if (response instanceof SearchResultEntry) {
                entries.add((SearchResultEntry) response);
            } else {
                result = (Result) response;
            }
        }
        return result;
    }

    /**
     * Returns the entry of the name, with the attributes asked for (all user attributes if none).
     *
     * @throws EntryNotFoundException if the entry does not exist
     * @throws LdapException if the search fails
     */
    public SearchResultEntry readEntry(Dn name, String... attributes) throws LdapException {
        List<Entry> entries = new ArrayList<>();
        search(Requests.newSearchRequest(name, SearchScope.BASE_OBJECT, Filter.objectClassPresent(), attributes),
                entries);
        if (entries.isEmpty()) {
            throw new NoSuchElementException(name.toString());
        }
        return (SearchResultEntry) entries.get(0);
    }

    public SearchResultEntry readEntry(String name, String... attributes) throws LdapException {
        return readEntry(Dn.valueOf(name), attributes);
    }

    /**
     * Returns the one entry that the search finds, with the attributes asked for.
     *
     * @throws LdapException if the search fails or finds no entry or several
     */
    public SearchResultEntry searchSingleEntry(String baseObject, SearchScope scope, String filter,
            String... attributes) throws LdapException {
        List<Entry> entries = new ArrayList<>();
        search(Requests.newSearchRequest(baseObject, scope, filter, attributes), entries);
        if (entries.size() != 1) {
            throw LdapException.newLdapException(entries.isEmpty() ? ResultCode.NO_SUCH_OBJECT
                    : ResultCode.OTHER, "Expected one entry, found " + entries.size());
        }
        return (SearchResultEntry) entries.get(0);
    }

    /**
     * Binds with the DN and password of the request.
     *
     * @throws LdapException if the server refuses them
     */
    public Result bind(BindRequest request) throws LdapException {
        return last(request);
    }

    /**
     * Adds the entry.
     *
     * @throws LdapException if the server refuses it
     */
    public Result add(AddRequest request) throws LdapException {
        return last(request);
    }

    /**
     * Deletes the entry.
     *
     * @throws LdapException if the server refuses it
     */
    public Result delete(DeleteRequest request) throws LdapException {
        return last(request);
    }

    /**
     * Modifies the entry.
     *
     * @throws LdapException if the server refuses it
     */
    public Result modify(ModifyRequest request) throws LdapException {
        return last(request);
    }

    private Result last(Request request) throws LdapException {
        List<Object> responses = send(request);
        return (Result) responses.get(responses.size() - 1);
    }

    private List<Object> send(Request request) throws LdapException {
        try {
            return new ArrayList<>(socket.send(request).toList().blockingGet());
        } catch (RuntimeException e) {
            throw LdapException.newLdapException(e.getCause() instanceof LdapException ? e.getCause() : e);
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
