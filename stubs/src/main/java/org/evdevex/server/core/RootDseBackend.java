/*
 * Stand-in for the directory server (org.evdevex.server.core), the host program that is not in this
 * project: the root DSE, the entry of the empty name that tells what the server holds and offers;
 * only a base search returns it.
 * The router also hands it binds to names no backend holds: only an anonymous bind succeeds.
 */
package org.evdevex.server.core;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.opendj.server.core.ResponseStream;
import org.evdevex.server.types.AuthenticationInfo;

/** The backend of the root DSE. */
final class RootDseBackend extends ServerBackend {
    private final BackendConfigManager backends;
    private final String vendorVersion;

    RootDseBackend(BackendConfigManager backends, String vendorVersion) {
        super("rootDSE", Dn.emptyDn());
        this.backends = backends;
        this.vendorVersion = vendorVersion;
    }

    @Override
    Collection<Entry> getEntries() {
        Entry rootDse = new LinkedHashMapEntry(Dn.emptyDn()).addAttribute("objectClass", "top", "ds-root-dse")
                .addAttribute("supportedLDAPVersion", "3").addAttribute("vendorVersion", vendorVersion)
                .addAttribute("fullVendorVersion", vendorVersion);
        backends.findNamingContextChildren(Dn.emptyDn()).forEachRemaining(dn -> rootDse.addAttribute("namingContexts", dn));
        if (backends.getBackendWithBaseDn(Dn.valueOf("cn=changelog")) instanceof ReplicationService.ChangelogBackend) {
            ((ReplicationService.ChangelogBackend) backends.getBackendWithBaseDn(Dn.valueOf("cn=changelog")))
                    .addChangeNumbers(rootDse);
        }
        return List.of(rootDse);
    }

    @Override
    public void handleRequest(RequestContext requestContext, Request request, Consumer<ResponseStream> out)
            throws LdapException {
        if (request instanceof BindRequest) {
            BindRequest bind = (BindRequest) request;
            if (!bind.getName().isEmpty() || bind.getPassword().length > 0) {
                throw LdapException.newLdapException(ResultCode.INVALID_CREDENTIALS,
                        LocalizableMessage.raw("Invalid credentials"));
            }
            requestContext.getClientConnection().setAuthenticationInfo(AuthenticationInfo.anonymous());
            out.accept(ResponseStream.of(Responses.newResult(ResultCode.SUCCESS)));
        } else if (request instanceof SearchRequest && ((SearchRequest) request).getScope() != SearchScope.BASE_OBJECT) {
            // The root DSE is found by base searches only; the router searches the naming contexts below it.
            out.accept(ResponseStream.of(Responses.newResult(ResultCode.SUCCESS)));
        } else {
            super.handleRequest(requestContext, request, out);
        }
    }
}
