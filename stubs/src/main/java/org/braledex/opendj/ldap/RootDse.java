/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: the root DSE
 * of a server, what it says of itself.
 */
package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.opendj.ldap.messages.Requests;

/** The naming contexts, supported controls and supported features of a server. */
public final class RootDse {
    private static final String[] ATTRIBUTES = { "namingContexts", "supportedControl", "supportedFeatures" };
    private final Entry entry;

    private RootDse(Entry entry) {
        this.entry = entry;
    }

    /** Reads the root DSE over the connection. */
    public static Single<RootDse> readRootDse(LdapClientSocket socket) {
        return socket.readEntry(Dn.emptyDn(), ATTRIBUTES).map(RootDse::valueOf);
    }

    /**
     * Reads the root DSE over the connection.
     *
     * @throws LdapException if it cannot be read
     */
    public static RootDse readRootDse(Connection connection) throws LdapException {
        List<Entry> entries = new ArrayList<>();
        connection.search(Requests.newSearchRequest(Dn.emptyDn(), SearchScope.BASE_OBJECT,
                Filter.objectClassPresent(), ATTRIBUTES), entries);
        if (entries.isEmpty()) {
            throw LdapException.newLdapException(ResultCode.NO_SUCH_OBJECT, "The server has no root DSE");
        }
        return valueOf(entries.get(0));
    }

    /** Returns the root DSE that the entry holds. */
    public static RootDse valueOf(Entry entry) {
        return new RootDse(entry);
    }

    public Entry getEntry() {
        return entry;
    }

    public Collection<Dn> getNamingContexts() {
        return values("namingContexts").stream().map(Dn::valueOf).collect(Collectors.toList());
    }

    public Collection<String> getSupportedControls() {
        return values("supportedControl");
    }

    public Collection<String> getSupportedFeatures() {
        return values("supportedFeatures");
    }

    private List<String> values(String attribute) {
        Attribute values = entry.getAttribute(attribute);
        return values == null ? List.of() : values.stream().map(ByteString::toString).collect(Collectors.toList());
    }
}
