/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: connection
 * pools and load balancers. A pool keeps the connections its users close, up to its maximum size and
 * for its idle time. A failover load balancer connects to the first of its clients that it can
 * reach, in their order, and tells its listener when a client goes offline or comes back.
 * A distribution load balancer sends each request to the client that the request's DN hashes to,
 * by the RDN just below the partition base DN it lies under; an affinity load balancer does the
 * same, and fails over to the next client in order when that one cannot be reached.
 */
package org.braledex.opendj.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.util.Options;

/** Pools and load balancers. */
final class LoadBalancers {
    private LoadBalancers() {
    }

    /** A pool of the connections of a client. */
    static ConnectionPool newCachedConnectionPool(LdapClient client, int maxSize, long idleTimeout, TimeUnit unit) {
        Deque<Idle> idle = new LinkedBlockingDeque<>();
        return new ConnectionPool() {
            @Override
            public Single<LdapClientSocket> connect() {
                return Single.defer(() -> {
                    for (Idle connection = idle.pollFirst(); connection != null; connection = idle.pollFirst()) {
                        if (connection.connection.isConnected()
                                && System.nanoTime() - connection.since < unit.toNanos(idleTimeout)) {
                            return Single.just(pooled(connection.connection));
                        }
                        connection.connection.close();
                    }
                    return client.connect().map(socket -> pooled(socket.connection()));
                });
            }

            private LdapClientSocket pooled(LDAPConnection connection) {
                return new LdapClientSocket(connection) {
                    @Override
                    public void close() {
                        if (connection.isConnected() && idle.size() < maxSize) {
                            idle.addFirst(new Idle(connection, System.nanoTime()));
                        } else {
                            connection.close();
                        }
                    }
                };
            }

            @Override
            public void close() {
                for (Idle connection = idle.pollFirst(); connection != null; connection = idle.pollFirst()) {
                    connection.connection.close();
                }
                client.close();
            }

            @Override
            public String toString() {
                return client.toString();
            }
        };
    }

    private record Idle(LDAPConnection connection, long since) {
    }

    /** Returns the client connecting through the first of the clients that can be reached. */
    static LdapClient newFailoverLoadBalancer(Collection<? extends LdapClient> clients, Options options) {
        LoadBalancerEventListener listener = options.get(LdapClients.LOAD_BALANCER_EVENT_LISTENER);
        Set<LdapClient> offline = ConcurrentHashMap.newKeySet();
        List<LdapClient> ordered = new ArrayList<>(clients);
        return balancer(ordered, () -> connectToFirst(ordered, offline, listener));
    }

    /** Returns the client of the load balancer over the clients, which connects as the supplier does. */
    private static LdapClient balancer(List<LdapClient> ordered, Supplier<Single<LdapClientSocket>> connect) {
        return new LdapClient() {
            @Override
            public Single<LdapClientSocket> connect() {
                return connect.get();
            }

            @Override
            public void close() {
                ordered.forEach(LdapClient::close);
            }

            @Override
            public String toString() {
                return ordered.toString();
            }
        };
    }

    /** Connects to the first of the clients that can be reached, telling the listener of those that go offline or come back. */
    private static Single<LdapClientSocket> connectToFirst(List<LdapClient> ordered, Set<LdapClient> offline,
            LoadBalancerEventListener listener) {
        Single<LdapClientSocket> attempt = Single.error(LdapException.newLdapException(ResultCode.UNAVAILABLE,
                "No server is available"));
        for (int i = ordered.size() - 1; i >= 0; i--) {
            LdapClient client = ordered.get(i);
            Single<LdapClientSocket> next = attempt;
            attempt = client.connect().doOnSuccess(socket -> {
                if (offline.remove(client) && listener != null) {
                    listener.handleLdapClientOnline(client);
                }
            }).onErrorResumeNext(error -> {
                if (offline.add(client) && listener != null) {
                    listener.handleLdapClientOffline(client, LdapException.newLdapException(error));
                }
                return next;
            });
        }
        return attempt;
    }

    /**
     * Returns the client sending each request to the client, of those named, that its DN hashes to
     * as in a distribution load balancer, or to the next of them in order that can be reached. A
     * connection comes once one of them can be reached.
     */
    static LdapClient newAffinityLoadBalancer(Map<String, LdapClient> clients, SortedSet<Dn> partitionBaseDns,
            Options options) {
        LoadBalancerEventListener listener = options.get(LdapClients.LOAD_BALANCER_EVENT_LISTENER);
        Set<LdapClient> offline = ConcurrentHashMap.newKeySet();
        List<LdapClient> ordered = new ArrayList<>(clients.values());
        ConsistentHashMap<LdapClient> ring = new ConsistentHashMap<>();
        ring.putAll(clients);
        LdapClientSocket socket = new LdapClientSocket(null) {
            @Override
            public Flowable<Response> send(Request request) {
                List<LdapClient> order = new ArrayList<>(ordered);
                Collections.rotate(order, -order.indexOf(ring.get(key(partitionBaseDns, Requests.dnOfRequest(request)))));
                return Utils.tryWith(connectToFirst(order, offline, listener), server -> server.send(request));
            }

            @Override
            public void close() {
                // Each request's connection is closed once it is answered.
            }
        };
        return balancer(ordered, () -> connectToFirst(ordered, offline, listener).map(server -> {
            server.close();
            return socket;
        }));
    }

    /**
     * Returns the client sending each request to the client that its DN hashes to: the RDN just
     * below the partition base DN it lies under, or the whole DN when it lies under none.
     */
    static LdapClient newDistributionLoadBalancer(SortedSet<Dn> partitionBaseDns, ConsistentHashMap<LdapClient> clients) {
        return new LdapClient() {
            @Override
            public Single<LdapClientSocket> connect() {
                return Single.just(new LdapClientSocket(null) {
                    @Override
                    public Flowable<Response> send(Request request, RequestHandle handle) {
                        return Utils.tryWith(clients.get(key(partitionBaseDns, Requests.dnOfRequest(request))).connect(),
                                socket -> socket.send(request, handle));
                    }

                    @Override
                    public void close() {
                        // Each request's connection is closed once it is answered.
                    }
                });
            }

            @Override
            public void close() {
                // The clients are closed by their owner.
            }
        };
    }

    /** Returns the key of the DN: the RDN just below the partition base DN it lies under, or the whole DN when it lies under none. */
    private static String key(SortedSet<Dn> partitionBaseDns, Dn dn) {
        for (Dn base : partitionBaseDns) {
            if (dn != null && dn.isInScopeOf(base) && !dn.equals(base)) {
                Dn key = dn;
                while (!key.parent().equals(base)) {
                    key = key.parent();
                }
                return key.toString();
            }
        }
        return String.valueOf(dn);
    }

    /** Returns the client of no server: every connection fails. */
    static LdapClient newNullLdapClient() {
        return new LdapClient() {
            @Override
            public Single<LdapClientSocket> connect() {
                return Single.error(LdapException.newLdapException(ResultCode.UNAVAILABLE, "No server is available"));
            }

            @Override
            public void close() {
                // Nothing is held.
            }
        };
    }

    /** Returns the client of the pool, named for its logs. */
    static LdapClient named(ConnectionPool pool, String name) {
        return new LdapClient() {
            @Override
            public Single<LdapClientSocket> connect() {
                return pool.connect();
            }

            @Override
            public void close() {
                pool.close();
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }
}
