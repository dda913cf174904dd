/*
 * Stand-in for the directory server's HTTP connection handler (org.evdevex.server.protocols.http),
 * a part of the host that is not in this project. It listens on the port of the enabled HTTP
 * connection handler of the configuration, on loopback, with the JDK's HttpServer. At the base path
 * of each enabled HTTP endpoint, a request goes through the endpoint's enabled authorization
 * mechanisms (made by HttpAuthorizationMechanismFactory, the first whose condition matches applies)
 * to a plain handler that answers {"authzId": "dn:<DN>"}, the identity the request was authorized
 * as, or {"authzId": ""} for an anonymous one. A request "?_action=authenticate" whose body is
 * {"password": "..."} binds as the user that a JSON web token is asked for first. Each request is
 * served over an internal connection of its own, anonymous until a mechanism binds it.
 */
package org.evdevex.server.protocols.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.rest2ldap.LdapClientContext;
import org.braledex.opendj.rest2ldap.authz.Authorization;
import org.braledex.opendj.rest2ldap.authz.ConditionalFilters;
import org.braledex.opendj.rest2ldap.authz.JwtSigningContext;
import org.braledex.opendj.server.config.server.ConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.HttpAuthorizationMechanismCfg;
import org.braledex.opendj.server.config.server.HttpConnectionHandlerCfg;
import org.braledex.opendj.server.config.server.HttpEndpointCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.evdevex.server.core.InternalConnection;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.protocols.http.authz.HttpAuthorizationMechanism;
import org.evdevex.server.protocols.http.authz.HttpAuthorizationMechanismFactory;
import org.evdevex.server.types.AuthenticationInfo;
import org.evdevex.server.types.InitializationException;

/** The HTTP listener of the server. */
public final class HttpConnectionHandler {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;

    private HttpConnectionHandler(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts listening when the configuration holds an enabled HTTP connection handler without
     * SSL, and returns it; returns null otherwise.
     *
     * @throws InitializationException if a mechanism cannot be made or the port cannot be listened on
     */
    public static HttpConnectionHandler start(ServerContext serverContext)
            throws InitializationException, ConfigException {
        RootCfg root = serverContext.getRootConfig();
        for (String name : root.listConnectionHandlers()) {
            ConnectionHandlerCfg cfg = root.getConnectionHandler(name);
            if (cfg instanceof HttpConnectionHandlerCfg && cfg.isEnabled()
                    && !((HttpConnectionHandlerCfg) cfg).isUseSsl()) {
                return start(serverContext, ((HttpConnectionHandlerCfg) cfg).getListenPort());
            }
        }
        return null;
    }

    private static HttpConnectionHandler start(ServerContext serverContext, int port)
            throws InitializationException, ConfigException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new InitializationException(LocalizableMessage.raw(
                    "Cannot listen on the HTTP port %s: %s", port, e.getMessage()), e);
        }
        RootCfg root = serverContext.getRootConfig();
        HttpAuthorizationMechanismFactory factory = new HttpAuthorizationMechanismFactory(serverContext);
        for (String name : root.listHttpEndpoints()) {
            HttpEndpointCfg endpoint = root.getHttpEndpoint(name);
            if (!endpoint.isEnabled()) {
                continue;
            }
            List<HttpAuthorizationMechanism> mechanisms = new ArrayList<>();
            for (Dn dn : endpoint.getAuthorizationMechanismDns()) {
                HttpAuthorizationMechanismCfg mechanism = root.getHttpAuthorizationMechanism(
                        dn.rdn().getFirstAva().getAttributeValue().toString());
                if (mechanism.isEnabled()) {
                    mechanisms.add(factory.newInstance(mechanism));
                }
            }
            Collections.sort(mechanisms);
            Filter authorization = Authorization.newAuthorizationFilter(new ArrayList<ConditionalFilters.ConditionalFilter>(mechanisms));
            server.createContext(endpoint.getBasePath(), exchange -> serve(exchange, authorization, serverContext));
        }
        server.start();
        return new HttpConnectionHandler(server);
    }

    /** Returns the port it listens on. */
    public int getListenPort() {
        return server.getAddress().getPort();
    }

    /** Stops listening. */
    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, Filter authorization, ServerContext serverContext)
            throws IOException {
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(), headers,
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Response response;
        try (LdapClientSocket socket = new InternalConnection(serverContext, AuthenticationInfo.anonymous())
                .asLdapClientSocket()) {
            Context context = new HttpClientConnectionContext(new HttpLogContext(new RootContext()), socket);
            response = authorization.filter(context, request, HttpConnectionHandler::answer).getOrThrow();
        } catch (RuntimeException e) {
            response = new Response(500, Map.of("code", 500, "message", String.valueOf(e.getMessage())));
        }
        byte[] body = JSON.writeValueAsBytes(response.getEntity());
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(response.getStatus(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The plain handler: the identity the request was authorized as. */
    private static Promise<Response, NeverThrowsException> answer(Context context, Request request) {
        String dn = "";
        if (context.containsContext(JwtSigningContext.class)) {
            dn = context.asContext(JwtSigningContext.class).dn();
            try {
                String password = String.valueOf(JSON.readValue(request.getEntity(), Map.class).get("password"));
                context.asContext(LdapClientContext.class).getLdapClientSocket()
                        .bind(Requests.newSimpleBindRequest(Dn.valueOf(dn), password)).blockingGet();
            } catch (IOException | RuntimeException e) {
                return Promises.newResultPromise(new Response(401, Map.of("code", 401, "message",
                        String.valueOf(e.getCause() instanceof LdapException ? e.getCause().getMessage() : e.getMessage()))));
            }
        } else if (context.containsContext(SecurityContext.class)) {
            dn = String.valueOf(context.asContext(SecurityContext.class).getAuthorization().getOrDefault("dn", ""));
        }
        return Promises.newResultPromise(new Response(200, Map.of("authzId", dn.isEmpty() ? "" : "dn:" + dn)));
    }
}
