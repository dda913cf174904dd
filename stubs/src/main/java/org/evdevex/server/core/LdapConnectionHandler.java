/*
 * Stand-in for the directory server's LDAP connection handler (org.evdevex.server.core), a part of
 * the host that is not in this project: it listens on loopback with the UnboundID LDAP SDK's
 * listener, over TLS when it uses SSL (or after StartTLS when it allows that, through the LDAP SDK's
 * StartTLS request handler), turns each request into the LDAP SDK stand-in's request in a
 * RequestContext (whose parent is the connection's ConnectionContext), hands it to the project's
 * Router, and sends the responses back. A request with the proxied authorization control runs as
 * the user the control names when the client holds the proxied-auth privilege, and is refused with
 * authorization denied otherwise. It is also the monitor provider of its entry below
 * cn=monitor, where the requests it received of each type show as a JSON count and rates.
 */
package org.evdevex.server.core;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.LDAPListener;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.LDAPListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerRequestHandler;
import com.unboundid.ldap.listener.StartTLSRequestHandler;
import com.unboundid.ldap.protocol.AddRequestProtocolOp;
import com.unboundid.ldap.protocol.AddResponseProtocolOp;
import com.unboundid.ldap.protocol.BindRequestProtocolOp;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.CompareRequestProtocolOp;
import com.unboundid.ldap.protocol.CompareResponseProtocolOp;
import com.unboundid.ldap.protocol.DeleteRequestProtocolOp;
import com.unboundid.ldap.protocol.DeleteResponseProtocolOp;
import com.unboundid.ldap.protocol.ExtendedRequestProtocolOp;
import com.unboundid.ldap.protocol.ExtendedResponseProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyDNRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyDNResponseProtocolOp;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.protocol.ModifyResponseProtocolOp;
import com.unboundid.ldap.protocol.ProtocolOp;
import com.unboundid.ldap.protocol.SearchRequestProtocolOp;
import com.unboundid.ldap.protocol.SearchResultDoneProtocolOp;
import com.unboundid.ldap.protocol.SearchResultEntryProtocolOp;
import com.unboundid.ldap.protocol.SearchResultReferenceProtocolOp;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.LDAPException;
import com.codahale.metrics.Meter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entries;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.ModificationType;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.ProxiedAuthV2RequestControl;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.SearchResultReference;
import org.braledex.opendj.server.core.AbstractContext;
import org.braledex.opendj.server.core.ConnectionContext;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.opendj.server.core.Router;
import org.evdevex.server.api.Backend;
import org.evdevex.server.api.ClientConnection;
import org.evdevex.server.api.ConnectionHandler;
import org.evdevex.server.api.LocalBackend;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.types.AuthenticationInfo;
import org.evdevex.server.types.Privilege;

/** An LDAP or LDAPS connection handler. */
final class LdapConnectionHandler extends MonitorProvider implements ConnectionHandler {
    private static final AtomicLong OPERATION_IDS = new AtomicLong();
    private static final AtomicLong CONNECTION_IDS = new AtomicLong();
    private final ServerContext serverContext;
    private final Dn configDn;
    private final Dn monitorDn;
    private final boolean administrative;
    private final SSLContext sslContext;
    private final AtomicInteger connections = new AtomicInteger();
    private final Map<String, Meter> requests = new LinkedHashMap<>();
    private final LDAPListener listener;

    /** Makes a handler over TLS when sslContext is given, else answering StartTLS when startTlsContext is. */
    LdapConnectionHandler(ServerContext serverContext, Dn configDn, Dn monitorDn, int port, boolean administrative,
            SSLContext sslContext, SSLContext startTlsContext) {
        this.serverContext = serverContext;
        this.configDn = configDn;
        this.monitorDn = monitorDn;
        this.administrative = administrative;
        this.sslContext = sslContext;
        LDAPListenerConfig config = new LDAPListenerConfig(port, startTlsContext == null ? new Handler(null)
                : new StartTLSRequestHandler(startTlsContext.getSocketFactory(), new Handler(null)));
        config.setListenAddress(InetAddress.getLoopbackAddress());
        if (sslContext != null) {
            config.setServerSocketFactory(sslContext.getServerSocketFactory());
        }
        listener = new LDAPListener(config);
        for (String type : List.of("abandon", "add", "bind", "compare", "delete", "extended", "modify", "modify-dn",
                "search-base", "search-one", "search-sub", "unbind", "uncategorized")) {
            requests.put(type, new Meter());
        }
    }

    /**
     * Starts listening.
     *
     * @throws IOException if the port cannot be listened on
     */
    void start() throws IOException {
        listener.startListening();
    }

    void stop() {
        listener.shutDown(true);
    }

    int getListenPort() {
        return listener.getListenPort();
    }

    int getConnectionCount() {
        return connections.get();
    }

    private String getProtocol() {
        return sslContext != null ? "LDAPS" : "LDAP";
    }

    @Override
    public boolean isAdministrative() {
        return administrative;
    }

    @Override
    public void bindTo(MeterRegistry parent) {
        registry = new MeterRegistryHolder("connection-handler", parent);
        registry.monitoringGauge("config-dn", () -> configDn);
        registry.monitoringGauge("protocol", this::getProtocol);
        registry.monitoringGauge("listen-address", () -> "127.0.0.1:" + getListenPort());
        registry.monitoringGauge("active-connections", connections::get);
        requests.forEach((type, meter) -> registry.monitoringGauge("requests-" + type, () -> String.format(Locale.ROOT,
                "{\"count\":%d,\"m1_rate\":%f,\"m5_rate\":%f}", meter.getCount(), meter.getOneMinuteRate(),
                meter.getFiveMinuteRate())));
    }

    @Override
    protected Dn computeMonitorInstanceDn() {
        return monitorDn;
    }

    @Override
    protected void addMonitorObjectClassNames(Attribute objectClassAttribute) {
        objectClassAttribute.add("ds-monitor-connection-handler");
    }

    /** The client connection of the server's components. */
    private final class Client extends ClientConnection {
        @Override
        public ConnectionHandler getConnectionHandler() {
            return LdapConnectionHandler.this;
        }
    }

    /** The context of one connection, the parent of its requests' contexts. */
    private static final class Context extends AbstractContext implements ConnectionContext {
        private final ClientConnection client;
        private final LDAPListenerClientConnection connection;
        private final String protocol;

        private Context(ClientConnection client, LDAPListenerClientConnection connection, String protocol) {
            super(null);
            this.client = client;
            this.connection = connection;
            this.protocol = protocol;
        }

        @Override
        public int getSsf() {
            return connection.getSocket() instanceof SSLSocket ? 128 : 0;
        }

        @Override
        public int getServerPort() {
            return connection.getSocket().getLocalPort();
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public InetAddress getRemoteAddress() {
            return connection.getSocket().getInetAddress();
        }

        @Override
        public AuthenticationInfo getAuthenticationInfo() {
            return client.getAuthenticationInfo();
        }
    }

    /** Handles the requests of one connection. */
    private final class Handler extends LDAPListenerRequestHandler {
        private final LDAPListenerClientConnection connection;
        private final Client client = new Client();
        private final Context context;
        private final long connectionId;

        private Handler(LDAPListenerClientConnection connection) {
            this.connection = connection;
            this.connectionId = connection == null ? 0 : CONNECTION_IDS.incrementAndGet();
            this.context = connection == null ? null : new Context(client, connection, getProtocol());
        }

        @Override
        public LDAPListenerRequestHandler newInstance(LDAPListenerClientConnection connection) {
            connections.incrementAndGet();
            return new Handler(connection);
        }

        @Override
        public void closeInstance() {
            connections.decrementAndGet();
        }

        @Override
        public LDAPMessage processAddRequest(int messageID, AddRequestProtocolOp request, List<Control> controls) {
            return handle(messageID, controls, Requests.newAddRequest(Entries.fromUnboundIdEntry(request.toAddRequest().toEntry())),
                    r -> new AddResponseProtocolOp(r.resultCode(), null, r.message(), null));
        }

        @Override
        public LDAPMessage processBindRequest(int messageID, BindRequestProtocolOp request, List<Control> controls) {
            if (request.getCredentialsType() != BindRequestProtocolOp.CRED_TYPE_SIMPLE) {
                return new LDAPMessage(messageID, new BindResponseProtocolOp(
                        com.unboundid.ldap.sdk.ResultCode.AUTH_METHOD_NOT_SUPPORTED_INT_VALUE, null,
                        "Only simple binds are supported", null, null));
            }
            return handle(messageID, controls, Requests.newSimpleBindRequest(Dn.valueOf(request.getBindDN()),
                    request.getSimplePassword().getValue()),
                    r -> new BindResponseProtocolOp(r.resultCode(), null, r.message(), null, null));
        }

        @Override
        public LDAPMessage processCompareRequest(int messageID, CompareRequestProtocolOp request, List<Control> controls) {
            return handle(messageID, controls, Requests.newCompareRequest(Dn.valueOf(request.getDN()),
                    AttributeDescription.valueOf(request.getAttributeName()),
                    ByteString.wrap(request.getAssertionValue().getValue())),
                    r -> new CompareResponseProtocolOp(r.resultCode(), null, r.message(), null));
        }

        @Override
        public LDAPMessage processDeleteRequest(int messageID, DeleteRequestProtocolOp request, List<Control> controls) {
            return handle(messageID, controls, Requests.newDeleteRequest(Dn.valueOf(request.getDN())),
                    r -> new DeleteResponseProtocolOp(r.resultCode(), null, r.message(), null));
        }

        @Override
        public LDAPMessage processExtendedRequest(int messageID, ExtendedRequestProtocolOp request,
                List<Control> controls) {
            ASN1OctetString value = request.getValue();
            return handle(messageID, controls, Requests.newExtendedRequest(request.getOID(),
                    value == null ? null : ByteString.wrap(value.getValue())),
                    r -> new ExtendedResponseProtocolOp(r.resultCode(), null, r.message(), null, null, null));
        }

        @Override
        public LDAPMessage processModifyRequest(int messageID, ModifyRequestProtocolOp request, List<Control> controls) {
            ModifyRequest modify = Requests.newModifyRequest(Dn.valueOf(request.getDN()));
            for (com.unboundid.ldap.sdk.Modification m : request.getModifications()) {
                modify.addModification(new Modification(ModificationType.values()[m.getModificationType().intValue()],
                        new LinkedAttribute(m.getAttributeName(), List.of((Object[]) m.getValueByteArrays()))));
            }
            return handle(messageID, controls, modify,
                    r -> new ModifyResponseProtocolOp(r.resultCode(), null, r.message(), null));
        }

        @Override
        public LDAPMessage processModifyDNRequest(int messageID, ModifyDNRequestProtocolOp request,
                List<Control> controls) {
            try {
                Dn dn = Dn.valueOf(request.getDN());
                return handle(messageID, controls, Requests.newModifyDnRequest(dn,
                        dn.child(request.getNewRDN()).rdn(), request.getNewSuperiorDN() == null ? null
                                : Dn.valueOf(request.getNewSuperiorDN()), request.deleteOldRDN()),
                        r -> new ModifyDNResponseProtocolOp(r.resultCode(), null, r.message(), null));
            } catch (RuntimeException e) {
                return new LDAPMessage(messageID, new ModifyDNResponseProtocolOp(
                        ResultCode.INVALID_DN_SYNTAX.intValue(), null, e.getMessage(), null));
            }
        }

        @Override
        public LDAPMessage processSearchRequest(int messageID, SearchRequestProtocolOp request, List<Control> controls) {
            SearchRequest search = Requests.newSearchRequest(Dn.valueOf(request.getBaseDN()),
                    SearchScope.fromUnboundIdScope(request.getScope()), Filter.fromUnboundId(request.getFilter()),
                    request.getAttributes().toArray(new String[0])).setSizeLimit(request.getSizeLimit());
            return handle(messageID, controls, search,
                    r -> new SearchResultDoneProtocolOp(r.resultCode(), null, r.message(), null));
        }

        /** Routes the request; sends its entries and references, and returns its result. */
        private LDAPMessage handle(int messageId, List<Control> controls, Request request,
                Function<ResultParts, ProtocolOp> resultOp) {
            for (Control control : controls) {
                request.addControl(org.braledex.opendj.ldap.controls.Control.of(control.getOID(), control.isCritical(),
                        control.getValue() == null ? null : ByteString.wrap(control.getValue().getValue())));
            }
            requests.get(requestType(request)).mark();
            RequestContext requestContext =
                    new RequestContext(context, client, messageId, OPERATION_IDS.incrementAndGet());
            List<Response> responses = new ArrayList<>();
            Result result = Responses.newResult(ResultCode.SUCCESS);
            try {
                requestContext = proxiedAuthorization(request, requestContext);
                new Router(serverContext, requestContext, request, stream -> stream.forEach(responses::add))
                        .handleRequest();
                if (serverContext.replicationService != null) {
                    serverContext.replicationService.changeApplied(request);
                }
            } catch (LdapException e) {
                result = e.getResult();
            } catch (RuntimeException e) {
                result = Responses.newResult(ResultCode.OTHER).setDiagnosticMessage(String.valueOf(e));
            }
            try {
                for (Response response : responses) {
                    if (response instanceof SearchResultEntry) {
                        connection.sendSearchResultEntry(messageId, new SearchResultEntryProtocolOp(
                                Entries.toUnboundIdEntry((SearchResultEntry) response)), controls(response));
                    } else if (response instanceof SearchResultReference) {
                        connection.sendSearchResultReference(messageId, new SearchResultReferenceProtocolOp(
                                ((SearchResultReference) response).getUris()), controls(response));
                    } else if (response instanceof Result) {
                        result = (Result) response;
                    }
                }
            } catch (LDAPException e) {
                result = Responses.newResult(ResultCode.OTHER).setDiagnosticMessage(e.getMessage());
            }
            serverContext.logPublishers.logRequest(connectionId, requestContext.getOperationId(), request,
                    result.getResultCode());
            return new LDAPMessage(messageId, resultOp.apply(new ResultParts(result.getResultCode().intValue(),
                    result.getDiagnosticMessage().isEmpty() ? null : result.getDiagnosticMessage())), controls(result));
        }

        /**
         * Returns the context of a request that holds the proxied authorization control, whose user
         * the request runs as, and takes the control off; other requests keep their context.
         *
         * @throws LdapException with AUTHORIZATION_DENIED if the client lacks the proxied-auth
         *             privilege or the control names no user of the server
         */
        private RequestContext proxiedAuthorization(Request request, RequestContext requestContext)
                throws LdapException {
            org.braledex.opendj.ldap.controls.Control control = request.getControls().stream()
                    .filter(c -> c.getOid().equals(ProxiedAuthV2RequestControl.OID)).findFirst().orElse(null);
            if (control == null || request.getType() == Request.RequestType.BIND) {
                return requestContext;
            }
            String id = control.getValue() == null ? "" : control.getValue().toString();
            Dn dn = id.isEmpty() ? Dn.emptyDn() : id.startsWith("dn:") ? Dn.valueOf(id.substring(3)) : null;
            Backend<?> backend = dn == null ? null : serverContext.getBackendConfigManager().findBackendForEntry(dn);
            Entry entry = backend instanceof LocalBackend && !dn.isEmpty()
                    ? ((LocalBackend<?>) backend).getEntry(dn) : null;
            if (!client.hasPrivilege(Privilege.PROXIED_AUTH, null) || dn == null || !dn.isEmpty() && entry == null) {
                throw LdapException.newLdapException(ResultCode.AUTHORIZATION_DENIED, LocalizableMessage.raw(
                        "%s may not make requests as %s", client.getAuthenticationInfo().getAuthenticationDN(), id));
            }
            request.removeControls(ProxiedAuthV2RequestControl.OID);
            Client proxied = new Client();
            proxied.setAuthenticationInfo(
                    entry == null ? AuthenticationInfo.anonymous() : AuthenticationInfo.internal(entry));
            RequestContext proxiedContext = new RequestContext(new Context(proxied, connection, getProtocol()), proxied,
                    requestContext.getMessageId(), requestContext.getOperationId());
            proxiedContext.setProxiedAuthorizationDn(dn);
            return proxiedContext;
        }

        private Control[] controls(Response response) {
            return response.getControls().stream().map(c -> new Control(c.getOid(), c.isCritical(),
                    c.getValue() == null ? null : new ASN1OctetString(c.getValue().toByteArray()))).toArray(Control[]::new);
        }
    }

    /** Returns the type of the request as its monitor attribute names it, such as "search-sub". */
    private static String requestType(Request request) {
        switch (request.getType()) {
        case SEARCH:
            SearchScope scope = ((SearchRequest) request).getScope();
            return scope == SearchScope.BASE_OBJECT ? "search-base" : scope == SearchScope.SINGLE_LEVEL ? "search-one"
                    : "search-sub";
        case MODIFYDN:
            return "modify-dn";
        default:
            return request.getType().name().toLowerCase(Locale.ROOT);
        }
    }

    /** The code and the message of a result. */
    private record ResultParts(int resultCode, String message) {
    }
}
