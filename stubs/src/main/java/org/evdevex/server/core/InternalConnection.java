/*
 * Stand-in for the directory server's internal connections (org.evdevex.server.core), a part of the
 * host that is not in this project: requests of the server's own components (as the root user, who
 * bypasses access control) or of its HTTP clients (anonymous until they bind), handed to the Router. The Router's responses are streamed back as the
 * protocol handlers stream them: results through ReactiveHandlersUtils, the producer held back by
 * BlockingBackpressureOperator until they are asked for.
 */
package org.evdevex.server.core;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.server.core.AbstractContext;
import org.braledex.opendj.server.core.ConnectionContext;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.opendj.server.core.Router;
import org.braledex.util.time.Duration;
import org.evdevex.server.api.ClientConnection;
import org.evdevex.server.api.ConnectionHandler;
import org.evdevex.server.protocols.BlockingBackpressureOperator;
import org.evdevex.server.protocols.ReactiveHandlersUtils;
import org.evdevex.server.types.AuthenticationInfo;
import org.evdevex.server.types.Privilege;

/** A connection of the server to itself. */
public final class InternalConnection {
    private static final AtomicInteger MESSAGE_IDS = new AtomicInteger();
    private static final AtomicLong OPERATION_IDS = new AtomicLong();
    private final ServerContext serverContext;
    private final ClientConnection client = new ClientConnection() {
        @Override
        public ConnectionHandler getConnectionHandler() {
            return () -> true;
        }
    };
    private final ConnectionContext context = new Context();

    /** Returns a connection authenticated as the internal root user. */
    static InternalConnection newRootConnection(ServerContext serverContext) {
        return new InternalConnection(serverContext, AuthenticationInfo.internal(new LinkedHashMapEntry(
                "cn=Internal Client,cn=Root DNs,cn=config").addAttribute("ds-privilege-name", Privilege.BYPASS_ACL.getName())));
    }

    /** Returns a connection with the identity, such as AuthenticationInfo.anonymous(), which a bind changes. */
    public InternalConnection(ServerContext serverContext, AuthenticationInfo authenticationInfo) {
        this.serverContext = serverContext;
        client.setAuthenticationInfo(authenticationInfo);
    }

    /** Returns the client whose connections are this one. */
    public LdapClient asLdapClient() {
        return new LdapClient() {
            @Override
            public Single<LdapClientSocket> connect() {
                return Single.just(asLdapClientSocket());
            }

            @Override
            public void close() {
                // The root connection stays open.
            }
        };
    }

    /** Returns the context of a new request of this connection. */
    public RequestContext newRequestContext() {
        return new RequestContext(context, client, MESSAGE_IDS.incrementAndGet(), OPERATION_IDS.incrementAndGet());
    }

    /** Returns this connection as a socket. */
    public LdapClientSocket asLdapClientSocket() {
        return new LdapClientSocket(null) {
            @Override
            public Flowable<Response> send(Request request) {
                return Flowable.<Response>create(emitter -> {
                    RequestContext requestContext = newRequestContext();
                    Result[] result = { Responses.newResult(ResultCode.SUCCESS) };
                    try {
                        new Router(serverContext, requestContext, request, stream -> stream.forEach(response -> {
                            if (response instanceof Result) {
                                result[0] = (Result) response;
                            } else {
                                emitter.onNext(response);
                            }
                        })).handleRequest();
                    } catch (LdapException e) {
                        result[0] = e.getResult();
                    }
                    ReactiveHandlersUtils.emitResult(result[0], emitter);
                }, BackpressureStrategy.MISSING).subscribeOn(Schedulers.io())
                        .lift(new BlockingBackpressureOperator<>(
                                Duration.duration(30, TimeUnit.SECONDS), TimeoutException::new));
            }

            @Override
            public void close() {
                // The root connection stays open.
            }
        };
    }

    /** The context of the internal connection. */
    private final class Context extends AbstractContext implements ConnectionContext {
        private Context() {
            super(null);
        }

        @Override
        public int getSsf() {
            return 0;
        }

        @Override
        public int getServerPort() {
            return 0;
        }

        @Override
        public String getProtocol() {
            return "internal";
        }

        @Override
        public InetAddress getRemoteAddress() {
            return InetAddress.getLoopbackAddress();
        }

        @Override
        public AuthenticationInfo getAuthenticationInfo() {
            return client.getAuthenticationInfo();
        }
    }
}
