/*
 * Stand-in for the directory server (org.evdevex.server.core), the host program that is not in this
 * project: the base of the backends of the server's own entries, the root DSE and cn=monitor, which
 * compute their entries when searched and take no change.
 */
package org.evdevex.server.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.AttributeFilter;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.opendj.server.core.ResponseStream;
import org.evdevex.server.api.Backend;

/** A read-only backend of computed entries. */
abstract class ServerBackend extends Backend<BackendCfg> {
    private final Dn baseDn;

    ServerBackend(String backendId, Dn baseDn) {
        setBackendID(backendId);
        this.baseDn = baseDn;
    }

    @Override
    public final void configureBackend(BackendCfg cfg, ServerContext serverContext) {
    }

    @Override
    public final void openBackend() {
    }

    @Override
    public final Set<Dn> getBaseDNs() {
        return Set.of(baseDn);
    }

    @Override
    public final boolean isPublicBackend() {
        return false;
    }

    /** Returns the entries of this backend, as they are now. */
    abstract Collection<Entry> getEntries();

    @Override
    public void handleRequest(RequestContext requestContext, Request request, Consumer<ResponseStream> out)
            throws LdapException {
        if (!(request instanceof SearchRequest)) {
            throw LdapException.newLdapException(ResultCode.UNWILLING_TO_PERFORM,
                    LocalizableMessage.raw("The entries of %s cannot be changed", baseDn));
        }
        SearchRequest search = (SearchRequest) request;
        Collection<Entry> entries = getEntries();
        if (entries.stream().noneMatch(e -> e.getName().equals(search.getName()))) {
            throw LdapException.newLdapException(ResultCode.NO_SUCH_OBJECT,
                    LocalizableMessage.raw("The entry %s does not exist", search.getName()));
        }
        AttributeFilter attributes = new AttributeFilter().includeAllUserAttributes(search.getAttributes().isEmpty());
        search.getAttributes().forEach(a -> attributes.includeAttribute(a, Schema.getDefaultSchema()));
        List<Response> responses = new ArrayList<>();
        for (Entry entry : entries) {
            if (search.getScope().matches(search.getName(), entry.getName()) && search.getFilter().matches(entry)) {
                responses.add(Responses.newSearchResultEntry(attributes.filteredViewOf(entry)));
            }
        }
        responses.add(Responses.newResult(ResultCode.SUCCESS));
        out.accept(ResponseStream.ofList(responses));
    }
}
