/*
 * Stand-in for the directory server's exact match identity mapper (org.evdevex.server.extensions), a
 * part of the host that is not in this project: the entry whose match attribute (uid by default)
 * equals the id, searched below the match base DNs (the public naming contexts by default) over the
 * root connection.
 */
package org.evdevex.server.extensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.server.config.server.ExactMatchIdentityMapperCfg;
import org.evdevex.server.api.IdentityMapper;

/** Maps an id to the entry whose match attribute equals it. */
public final class ExactMatchIdentityMapper extends IdentityMapper<ExactMatchIdentityMapperCfg> {
    private final LdapClientSocket rootConnection;
    private final Collection<String> matchAttributes;
    private final Collection<Dn> baseDns;

    public ExactMatchIdentityMapper(ExactMatchIdentityMapperCfg cfg, LdapClientSocket rootConnection,
            Collection<Dn> publicNamingContexts) {
        this.rootConnection = rootConnection;
        this.matchAttributes = cfg.getMatchAttribute().isEmpty() ? List.of("uid") : cfg.getMatchAttribute();
        this.baseDns = cfg.getMatchBaseDn().isEmpty() ? publicNamingContexts : cfg.getMatchBaseDn();
    }

    @Override
    public Entry getEntryForID(String id) throws LdapException {
        List<Filter> filters = new ArrayList<>();
        matchAttributes.forEach(attribute -> filters.add(Filter.equality(attribute, id)));
        Filter filter = filters.size() == 1 ? filters.get(0) : Filter.valueOf("(|" + filters.stream()
                .map(Filter::toString).reduce("", String::concat) + ")");
        List<SearchResultEntry> entries = new ArrayList<>();
        try {
            for (Dn baseDn : baseDns) {
                entries.addAll(rootConnection.send(Requests.newSearchRequest(baseDn, SearchScope.WHOLE_SUBTREE, filter))
                        .ofType(SearchResultEntry.class).toList().blockingGet());
            }
        } catch (RuntimeException e) {
            throw LdapException.newLdapException(e.getCause() != null ? e.getCause() : e);
        }
        if (entries.size() > 1) {
            throw LdapException.newLdapException(ResultCode.CONSTRAINT_VIOLATION,
                    "The id " + id + " maps to " + entries.size() + " entries");
        }
        return entries.isEmpty() ? null : entries.get(0);
    }
}
