/*
 * Forwards LDAP operations that reach this backend to remote directory servers, which it learns
 * about from a configured service discovery mechanism. handle() takes the current ProxyState under
 * the read lock and passes each request to a ProxyRequestVisitor, which sends it through one of
 * two load balancers. The state sits in an immutable DiscoveredState that is swapped under the
 * write lock by configuration changes, by discovery listener callbacks and by a periodic task that
 * reads the remote root DSE. Connection pools are cached per host and port with reference counts,
 * so they are shared across load-balancer rebuilds. configureBackend must run before openBackend
 * and handle, and finalizeBackend closes every pool and load balancer.
 */
package org.evdevex.server.backends;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.braledex.opendj.ldap.controls.TransactionIdControl;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.LocalizedLogger;
import org.braledex.json.JsonValue;
import org.braledex.opendj.config.server.ConfigChangeResult;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.config.server.ConfigurationChangeListener;
import org.braledex.opendj.ldap.ConnectionPool;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapConnectionFactory;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.LoadBalancerEventListener;
import org.braledex.opendj.ldap.RequestHandle;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.RootDse;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.ProxiedAuthV2RequestControl;
import org.braledex.opendj.ldap.messages.AbstractRequestVisitor;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.CompareRequest;
import org.braledex.opendj.ldap.messages.DeleteRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ModifyDnRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.schema.ObjectClass;
import org.braledex.opendj.server.config.meta.ProxyBackendCfgDefn;
import org.braledex.opendj.server.config.server.MonitorProviderCfg;
import org.braledex.opendj.server.config.server.ProxyBackendCfg;
import org.braledex.opendj.server.core.ConnectionContext;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.time.Duration;
import org.evdevex.messages.BackendMessages;
import org.evdevex.server.api.Backend;
import org.evdevex.server.api.MonitorData;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.discovery.Partition;
import org.evdevex.server.discovery.ServiceDiscoveryChangeListener;
import org.evdevex.server.discovery.ServiceDiscoveryMechanism;
import org.evdevex.server.types.AuthenticationInfo;
import org.evdevex.server.types.DirectoryException;
import org.evdevex.server.types.Entry;
import org.evdevex.server.types.HostPort;
import org.evdevex.server.types.InitializationException;
import org.evdevex.server.types.WritabilityMode;
import org.evdevex.server.util.CollectionUtils;
import org.evdevex.server.util.StaticUtils;

/**
 * A Proxy backend which routes all operations to remote servers. Each instance
 * is able to handle the set of base DNs specified in the configuration, or all
 * base DNs discovered on the remote servers when route-all is enabled.
 */
public final class ProxyBackend extends Backend<ProxyBackendCfg> implements
    ConfigurationChangeListener<ProxyBackendCfg>
{
  /**
   * Wraps an LdapClient so several holders can share it: the wrapped client is closed only when
   * the last acquired reference is released. It also carries the online flag that the monitor
   * reports.
   */
  private static final class ReferenceCountedLdapClient implements LdapClient
  {
    private final LdapClient ldapClient;
    /**
     * Starts at 0 and each acquire() adds one. Example: a pool created in newRefCountedLdapClient
     * reaches 2, one for the cache map and one for the caller; releaseReferences brings it to 1,
     * and the wrapped pool closes when the other holder closes it.
     */
    private final AtomicInteger referenceCount = new AtomicInteger(0);
    /**
     * Set by the per-server load balancer event logger and read by the monitor; it stays true
     * until an offline event arrives.
     */
    private final AtomicBoolean isOnline = new AtomicBoolean(true);

    private ReferenceCountedLdapClient(LdapClient ldapClient)
    {
      this.ldapClient = ldapClient;
    }

    /**
     * Returns this, so a new holder can take its reference and store the instance in one
     * expression.
     */
    ReferenceCountedLdapClient acquire() {
      referenceCount.incrementAndGet();
      return this;
    }

    @Override
    public void close()
    {
      // Closes the wrapped client only on the transition to zero. Further calls push the count
      // negative and do not close it again.
      if (referenceCount.decrementAndGet() == 0) {
        ldapClient.close();
      }
    }

    /**
     * Ignores the reference count; finalizeBackend uses it to shut down everything whatever
     * holders remain.
     */
    private void closeForcefully() {
      ldapClient.close();
    }

    @Override
    public Single<LdapClientSocket> connect()
    {
      return ldapClient.connect();
    }

    @Override
    public String toString()
    {
      return ldapClient.toString();
    }
  }

  private static ReferenceCountedLdapClient referenceCounted(LdapClient connectionFactory)
  {
    return new ReferenceCountedLdapClient(connectionFactory);
  }

  /**
   * Immutable snapshot of the configuration, the discovered partition and the two load balancers
   * built from them. The bind balancer carries client bind requests, and the other balancer serves
   * every other operation with proxy-user credentials.
   */
  private static final class ProxyState
  {
    private final ProxyBackendCfg config;
    private final Partition partition;
    /**
     * Holds one acquired reference to each balancer, which closeLoadBalancers releases.
     */
    private final ReferenceCountedLdapClient bindLoadBalancer;
    private final ReferenceCountedLdapClient loadBalancer;

    private ProxyState(ProxyBackendCfg cfg,
        Partition partition,
        ReferenceCountedLdapClient bindLoadBalancer,
        ReferenceCountedLdapClient loadBalancer)
    {
      this.config = cfg;
      this.partition = partition;
      this.bindLoadBalancer = bindLoadBalancer;
      this.loadBalancer = loadBalancer;
    }

    /**
     * Releases this state's references rather than forcing a close, so a balancer still held by a
     * newer state stays open.
     */
    private void closeLoadBalancers()
    {
      loadBalancer.close();
      bindLoadBalancer.close();
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "(partition=" + partition + ")";
    }
  }

  /**
   * Pairs a ProxyState with the scheduled discovery task and the last root DSE read from the
   * remote servers. Instances are replaced as a whole, never changed in place.
   */
  private static final class DiscoveredState
  {
    private final ProxyState proxyState;
    private final ScheduledFuture<?> scheduledCapabilitiesDiscoveryTask;
    private final RootDse rootDse;

    private DiscoveredState(ProxyState proxyState)
    {
      this(proxyState, null, null);
    }

    private DiscoveredState(ProxyState proxyState, ScheduledFuture<?> future)
    {
      this(proxyState, future, null);
    }

    private DiscoveredState(ProxyState proxyState, ScheduledFuture<?> scheduledCapabilitiesDiscovery,
        RootDse rootDse)
    {
      this.proxyState = proxyState;
      this.scheduledCapabilitiesDiscoveryTask = scheduledCapabilitiesDiscovery;
      // A missing root DSE is replaced by one built from an empty entry, so getBaseDNs and the
      // supported controls and features getters need no null check before the first discovery
      // succeeds.
      this.rootDse = rootDse != null ? rootDse : RootDse.valueOf(new LinkedHashMapEntry());
    }

    /**
     * Keeps the proxy state and task and swaps only the root DSE; the discovery task uses it to
     * publish a new result.
     */
    private DiscoveredState setRootDse(RootDse rootDse)
    {
      return new DiscoveredState(
          proxyState,
          scheduledCapabilitiesDiscoveryTask,
          rootDse);
    }

    /**
     * cancel(false) stops later runs but lets a run already in progress finish. A null task means
     * no discovery was scheduled yet.
     */
    private void cancelDiscoveryProcess()
    {
      if (scheduledCapabilitiesDiscoveryTask != null)
      {
        scheduledCapabilitiesDiscoveryTask.cancel(false);
      }
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName()
          + "(namingContexts=" + rootDse.getNamingContexts()
          + ", partition=" + proxyState.partition
          + ")";
    }
  }

  /**
   * Kinds of work that updateDiscoveredState does after a change. Connection factory and pool
   * rebuilds also imply a load-balancer rebuild, and a restart cancels the current discovery task
   * and schedules a new one.
   */
  private enum UpdateType
  {
    RESTART_DISCOVERY_PROCESS,
    REBUILD_LOAD_BALANCERS,
    REBUILD_CONNECTION_POOLS,
    REBUILD_CONNECTION_FACTORIES
  }

  private static final LocalizedLogger logger = LocalizedLogger.getLoggerForThisClass();

  /**
   * Initial delay of the discovery task, so the root DSE is read as soon as the task is scheduled.
   */
  private static final long SCHEDULE_IMMEDIATELY = 0;
  /**
   * Replaced under the write lock; handle and the discovery task read it under the read lock.
   */
  @GuardedBy("rwLock")
  private DiscoveredState discoveredState;
  /**
   * Cache of pools used by the bind load balancers, keyed by host and port, so an unchanged server
   * keeps its pool when only the load balancers are rebuilt.
   */
  @GuardedBy("rwLock")
  private final Map<HostPort, ReferenceCountedLdapClient> bindHostPortsToConnectionPoolsRefs = new HashMap<>();
  /**
   * Same cache for the non-bind load balancers; the monitor also reads it to report whether each
   * server is online.
   */
  @GuardedBy("rwLock")
  private final Map<HostPort, ReferenceCountedLdapClient> hostPortsToConnectionPoolsRefs = new HashMap<>();
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
  private final Lock exclusiveLock = rwLock.writeLock();
  private final Lock sharedLock = rwLock.readLock();
  /**
   * Set by configureBackend and applyConfigurationChange, and cleared by the next discovery run.
   * While set, a failed discovery is logged at info level and the no-servers error is not logged.
   */
  private final AtomicBoolean reconfigurationInProgress = new AtomicBoolean();
  private ServerContext serverContext;
  /**
   * Resolved from configuration and used to build the proxy-user bind request of each non-bind
   * connection factory; it may be null after a failed resolve in applyConfigurationChange.
   */
  private char[] proxyPassword;

  /**
   * A single instance, so the same object can be registered and later deregistered with a
   * discovery mechanism.
   */
  private final ServiceDiscoveryListener serviceDiscoverListener = new ServiceDiscoveryListener();

  /**
   * Turns one incoming request into a Flowable of responses from a remote server. Bind requests go
   * to the bind load balancer, and the other supported operations go to the main balancer with
   * extra controls added. Each call opens a socket and closes it when the stream ends.
   */
  @VisibleForTesting
  static class ProxyRequestVisitor extends AbstractRequestVisitor<Flowable<Response>, RequestHandle, NeverThrowsException>
  {
    private final ConnectionContext connectionContext;
    private final TransactionIdContext transactionIdContext;
    private final LdapClient bindLoadBalancer;
    private final LdapClient loadBalancer;
    private final ServerContext serverContext;

    ProxyRequestVisitor(
        LdapClient bindLoadBalancer,
        LdapClient loadBalancer,
        Context context,
        ServerContext serverContext)
    {
      this.connectionContext = context.asContext(ConnectionContext.class);
      this.transactionIdContext = context.asContext(TransactionIdContext.class);
      this.bindLoadBalancer = bindLoadBalancer;
      this.loadBalancer = loadBalancer;
      this.serverContext = serverContext;
    }

    @Override
    public Flowable<Response> visitRequest(RequestHandle requestHandle, AddRequest request)
    {
      return visitRequest0(requestHandle, request);
    }

    @Override
    public Flowable<Response> visitRequest(RequestHandle requestHandle, BindRequest request)
    {
      // Only simple binds are forwarded; other authentication types fail at once with a protocol
      // error and nothing is sent.
      if (request.getAuthenticationType() != BindRequest.AUTHENTICATION_TYPE_SIMPLE)
      {
        return Flowable.error(LdapException.newLdapException(ResultCode.PROTOCOL_ERROR,
            "non-SIMPLE authentication not supported: " + request.getAuthenticationType()));
      }
      // Clears the connection's identity before the remote bind, so a failed bind leaves the
      // connection unauthenticated instead of keeping an earlier identity.
      connectionContext.setAuthenticationInfo(null);
      return bindLoadBalancer.connect()
          .flatMapPublisher(
              socket -> socket.send(addTransactionIdControl(request), requestHandle)
                  .doOnNext(response -> setAuthenticationInfoOnSuccess(request, response))
                  .doFinally(socket::close));
    }

    /**
     * Only a successful Result sets the identity. Other responses, and failures, leave it cleared
     * as done before the send.
     */
    private void setAuthenticationInfoOnSuccess(BindRequest request, Response response)
    {
      if (response instanceof Result && ((Result) response).isSuccess())
      {
        Dn userDn = Dn.valueOf(request.getName());
        connectionContext.setAuthenticationInfo(new AuthenticationInfo(fakeAuthCEntry(userDn), isRootDN(userDn)));
      }
    }

    /**
     * The entry holds only the DN because that is all the remote bind result gives this code.
     */
    private static Entry fakeAuthCEntry(Dn userDn)
    {
      // entry carrying only the DN
      return new Entry(userDn, null, null, null);
    }

    /**
     * Instance method so tests can override the root DN check.
     */
    @VisibleForTesting
    boolean isRootDN(Dn userDN)
    {
      return DirectoryServer.isRootDN(userDN);
    }

    @Override
    public Flowable<Response> visitRequest(RequestHandle requestHandle, CompareRequest request)
    {
      return visitRequest0(requestHandle, request);
    }

    @Override
    public Flowable<Response> visitRequest(RequestHandle requestHandle, DeleteRequest request)
    {
      return visitRequest0(requestHandle, request);
    }

    @Override
    public Flowable<Response> visitRequest(RequestHandle requestHandle, ExtendedRequest<?> request)
    {
      // Cancel and StartTLS extended requests are rejected here with a protocol error; every other
      // extended operation is forwarded like the other operations.
      switch (request.getOid())
      {
      case "1.3.6.1.1.8":
        return Flowable.error(LdapException.newLdapException(ResultCode.PROTOCOL_ERROR,
            "Cancel extended request operation not supported"));
      case "1.3.6.1.4.1.1466.20037":
        return Flowable.error(LdapException.newLdapException(ResultCode.PROTOCOL_ERROR,
            "StartTLS extended request operation not supported"));
      default:
        return visitRequest0(requestHandle, request);
      }
    }

    @Override
    public Flowable<Response> visitRequest(RequestHandle requestHandle, ModifyRequest request)
    {
      return visitRequest0(requestHandle, request);
    }

    @Override
    public Flowable<Response> visitRequest(RequestHandle requestHandle, ModifyDnRequest request)
    {
      return visitRequest0(requestHandle, request);
    }

    @Override
    public Flowable<Response> visitRequest(RequestHandle requestHandle, SearchRequest request)
    {
      return visitRequest0(requestHandle, request);
    }

    /**
     * Shared path for add, compare, delete, extended, modify, modify DN and search. Unlike binds,
     * these requests get the proxied authorization control as well as the transaction id.
     */
    private Flowable<Response> visitRequest0(RequestHandle requestHandle, Request request)
    {
      return loadBalancer.connect()
          .flatMapPublisher(
              socket -> socket.send(addControls(request), requestHandle)
                  .doFinally(socket::close));
    }

    /**
     * Reached for any request type not overridden above, and returns an error stream instead of
     * throwing.
     */
    @Override
    protected Flowable<Response> visitAnyRequest(RequestHandle requestHandle, Request request)
    {
      return Flowable.error(new IllegalStateException(
          "Proxy backend should not receive " + request.getType() + " requests."
          + "It is not responsible for handling them."));
    }

    /**
     * The transaction id step runs first because it may return a copy of the request; the proxied
     * authorization control is then added to that copy.
     */
    private <R extends Request> R addControls(R request)
    {
      return addProxiedAuthV2Control(addTransactionIdControl(request));
    }

    private <R extends Request> R addProxiedAuthV2Control(R request)
    {
      // The authorization DN comes from the identity set by an earlier forwarded bind, so the
      // remote server evaluates the operation as that user rather than as the proxy user.
      Dn authZDn = connectionContext.getAuthenticationInfo().getAuthorizationDN();
      if (authZDn != null)
      {
        request.addControl(ProxiedAuthV2RequestControl.newControl("dn:" + authZDn));
      }
      else
      {
        request.addControl(ProxiedAuthV2RequestControl.newControl("dn:"));
      }
      return request;
    }

    /**
     * Each forwarded request gets a new sub-transaction id derived from the incoming request's
     * transaction context.
     */
    private <R extends Request> R addTransactionIdControl(R request)
    {
      R requestToUse = removeTransactionIdControl(request);
      requestToUse.addControl(TransactionIdControl.newControl(
          transactionIdContext.getTransactionId().createSubTransactionId().getValue()));
      return requestToUse;
    }

    /**
     * A request that already carries a transaction id control is shallow-copied without that
     * control, so only the new sub-transaction id is sent.
     */
    private <R extends Request> R removeTransactionIdControl(R request)
    {
      return request.containsControl(TransactionIdControl.OID)
          ? Requests.shallowCopyOfRequest(request, TransactionIdControl.OID)
              : request;
    }
  }

  /**
   * Reads the state once under the read lock and uses that snapshot for the whole request. A
   * configuration change made later does not affect requests already dispatched.
   */
  @Override
  public Flowable<Response> handle(Context context, Request request)
  {
    final ProxyState proxyState;
    sharedLock.lock();
    try
    {
      proxyState = discoveredState.proxyState;
    }
    finally
    {
      sharedLock.unlock();
    }
    final RequestHandle requestHandle = RequestHandle.newRequestHandle();
    // A client cancel cancels the remote request through the shared handle; errors from the cancel
    // are dropped so the listener never fails.
    context.asContext(RequestContext.class)
        .addCancelRequestListener(ignored -> requestHandle.cancel().toCompletable().onErrorComplete().subscribe());
    return request.accept(
        new ProxyRequestVisitor(proxyState.bindLoadBalancer, proxyState.loadBalancer, context, serverContext),
        requestHandle);
  }

  /**
   * Publishes a state with no servers and null load balancers, then cancels the old discovery task
   * and releases the old balancers. Requests arriving after the swap get the null clients instead
   * of the torn-down ones.
   */
  private void clearDiscoveredStateRef(ProxyBackendCfg cfg) {
    final DiscoveredState newState = noDiscoveredState(cfg);
    exclusiveLock.lock();
    try
    {
      DiscoveredState oldState = discoveredState;
      discoveredState = newState;
      if (oldState != null) {
        oldState.cancelDiscoveryProcess();
        oldState.proxyState.closeLoadBalancers();
      }
    }
    finally
    {
      exclusiveLock.unlock();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void configureBackend(ProxyBackendCfg cfg, ServerContext serverContext)
      throws ConfigException
  {
    // Marks a reconfiguration so a discovery failure that follows soon after is logged as info,
    // not as a warning.
    reconfigurationInProgress.set(true);
    clearDiscoveredStateRef(cfg);
    this.serverContext = serverContext;
    proxyPassword = resolveProxyPassword(cfg);
    // Called only to fail early with a ConfigException when the named discovery mechanism does not
    // exist; the result is not kept.
    getServiceDiscoveryMechanism(cfg);
    if (!cfg.isRouteAll())
    {
      try
      {
        updateBaseDnRegistrations(cfg.getBaseDn());
      }
      catch (DirectoryException e)
      {
        throw new ConfigException(e.getMessageObject(), e);
      }
    }
    // With route-all, base DNs are not registered here; the discovery task registers them once the
    // remote naming contexts are known.
    cfg.addProxyChangeListener(this);
  }

  @Override
  public void openBackend() throws ConfigException
  {
    // Uses the configuration stored by configureBackend. After registration, discovery callbacks
    // can rebuild the load balancers.
    ProxyBackendCfg proxyCfg = discoveredState.proxyState.config;
    getServiceDiscoveryMechanism(proxyCfg).registerChangeListener(serviceDiscoverListener);
  }

  /**
   * Turns an unknown mechanism name into a ConfigException naming the backend and the mechanism.
   */
  private ServiceDiscoveryMechanism<?> getServiceDiscoveryMechanism(ProxyBackendCfg cfg) throws ConfigException
  {
    ServiceDiscoveryMechanism<?> serviceDiscoveryMechanism = getServiceDiscoveryMechanismOrNull(cfg);
    if (serviceDiscoveryMechanism == null)
    {
      throw new ConfigException(BackendMessages.ERR_PROXY_UNKNOWN_SERVICE_DISCOVERY.get(
          cfg.name(), cfg.getServiceDiscoveryMechanism()));
    }
    return serviceDiscoveryMechanism;
  }

  /**
   * Needs serverContext, which is why isConfigurationAcceptable sets it before validating.
   */
  private ServiceDiscoveryMechanism<?> getServiceDiscoveryMechanismOrNull(ProxyBackendCfg cfg)
  {
    return serverContext.getServiceDiscoveryMechanismConfigManager().getMechanism(
        cfg.getServiceDiscoveryMechanism());
  }

  /**
   * With route-all, returns the naming contexts from the last root DSE, an empty set until
   * discovery succeeds; otherwise it returns the configured base DNs.
   */
  @Override
  public Set<Dn> getBaseDNs()
  {
    DiscoveredState state = discoveredState;
    ProxyBackendCfg cfg = state.proxyState.config;
    return cfg.isRouteAll() ? new HashSet<>(state.rootDse.getNamingContexts()) : cfg.getBaseDn();
  }

  /**
   * Copied from the last discovered root DSE, so it is empty until discovery succeeds.
   */
  @Override
  public Set<String> getSupportedControls()
  {
    return new HashSet<>(discoveredState.rootDse.getSupportedControls());
  }

  @Override
  public Set<String> getSupportedFeatures()
  {
    return new HashSet<>(discoveredState.rootDse.getSupportedFeatures());
  }

  /** {@inheritDoc} */
  @Override
  public void finalizeBackend()
  {
    // Done under the write lock so no discovery callback or reconfiguration can publish a new
    // state during teardown.
    exclusiveLock.lock();
    try
    {
      final DiscoveredState oldState = discoveredState;
      final ProxyBackendCfg config = oldState.proxyState.config;
      this.discoveredState = noDiscoveredState(config);
      ServiceDiscoveryMechanism<?> service = getServiceDiscoveryMechanismOrNull(config);
      if (service != null)
      {
        service.deregisterChangeListener(serviceDiscoverListener);
      }
      oldState.cancelDiscoveryProcess();
      // Closed forcefully, not released, because the cached pools are closed next whatever their
      // counts.
      closeForcefully(CollectionUtils.newArrayList(oldState.proxyState.bindLoadBalancer,
          oldState.proxyState.loadBalancer));
      config.removeProxyChangeListener(this);
      // closeForcefully also empties the maps, so nothing stale remains if the backend is
      // configured again.
      closeForcefully(bindHostPortsToConnectionPoolsRefs.values());
      closeForcefully(hostPortsToConnectionPoolsRefs.values());
    }
    finally
    {
      exclusiveLock.unlock();
    }
  }

  /**
   * Closes every client regardless of its count, then clears the given collection. Callers pass
   * live map views, so this also empties the cache maps.
   */
  private void closeForcefully(Collection<ReferenceCountedLdapClient> factories)
  {
    for (ReferenceCountedLdapClient factory : factories)
    {
      factory.closeForcefully();
    }
    factories.clear();
  }

  /**
   * Drops only the cache's own reference to each pool and empties the map. A pool still used by a
   * current load balancer stays open until that balancer is released.
   */
  private void releaseReferences(Map<HostPort, ReferenceCountedLdapClient> refs)
  {
    for (ReferenceCountedLdapClient ref : refs.values())
    {
      ref.close();
    }
    refs.clear();
  }

  /** {@inheritDoc} */
  @Override
  public boolean isPublicBackend()
  {
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isConfigurationAcceptable(ProxyBackendCfg config, List<LocalizableMessage> unacceptableReasons,
      ServerContext serverContext)
  {
    // Stored here because validation looks up the discovery mechanism through the server context
    // before configureBackend has run.
    this.serverContext = serverContext;
    return isConfigurationChangeAcceptable(config, unacceptableReasons);
  }

  /**
   * Checks in order that the discovery mechanism exists, that the proxy password resolves and, for
   * affinity balancing, that partition base DNs fit the base DNs. The first failure adds its
   * message and returns false.
   */
  @Override
  public boolean isConfigurationChangeAcceptable(ProxyBackendCfg config, List<LocalizableMessage> unacceptableReasons)
  {
    try
    {
      getServiceDiscoveryMechanism(config);
      resolveProxyPassword(config);
      if (ProxyBackendCfgDefn.LoadBalancingAlgorithm.AFFINITY.equals(config.getLoadBalancingAlgorithm()))
      {
        checkPartitionBaseDnsAreSubordinates(config);
      }
      return true;
    }
    catch (ConfigException e)
    {
      unacceptableReasons.add(e.getMessageObject());
      return false;
    }
  }

  /**
   * Skipped with route-all, because there are no configured base DNs to compare with. Example:
   * base DN dc=example passes partition ou=people,dc=example and rejects dc=other.
   */
  private static void checkPartitionBaseDnsAreSubordinates(ProxyBackendCfg config) throws ConfigException
  {
    if (!config.isRouteAll())
    {
      final SortedSet<Dn> baseDns = config.getBaseDn();
      final SortedSet<Dn> partitionBaseDns = config.getPartitionBaseDn();
      for (Dn partitionBaseDn : partitionBaseDns)
      {
        if (!isSubordinateOfAny(partitionBaseDn, baseDns))
        {
          throw new ConfigException(BackendMessages.ERR_PROXY_PARTITION_BASE_DN_MUST_BE_SUBORDINATES.get(
              partitionBaseDn, baseDns, config.name()));
        }
      }
    }
  }

  /**
   * Equality counts as subordinate, so a partition base DN equal to a base DN is accepted.
   */
  private static boolean isSubordinateOfAny(Dn dn, Collection<Dn> baseDns)
  {
    for (Dn baseDn : baseDns)
    {
      if (dn.isSubordinateOrEqualTo(baseDn))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the periodic discovery job: read the remote root DSE through the current main load
   * balancer, publish it if it changed, and with route-all register the naming contexts as base
   * DNs.
   */
  private final Runnable discoverRemoteCapabilitiesRunnable()
  {
    return () -> {
      DiscoveredState newState = null;
      // The flag is cleared on the first run after a reconfiguration, so only that run's failure
      // is logged at info level.
      boolean wasReconfigurationInProgress = reconfigurationInProgress.getAndSet(false);
      ProxyState proxyState;
      sharedLock.lock();
      try
      {
        proxyState = discoveredState.proxyState;
      }
      finally
      {
        sharedLock.unlock();
      }
      // Blocks the scheduler thread until a connection is obtained; a null load balancer or
      // unreachable servers end up in the catch below.
      try (LdapClientSocket socket = proxyState.loadBalancer.connect().blockingGet())
      {
        final RootDse rootDse = RootDse.readRootDse(socket);
        exclusiveLock.lock();
        try
        {
          DiscoveredState state = discoveredState;
          // The identity check drops a result read through a load balancer that a reconfiguration
          // replaced during the read; an equal root DSE leaves the state as it is.
          if (proxyState.loadBalancer == state.proxyState.loadBalancer // no change in load balancer
              && !rootDse.getEntry().equals(state.rootDse.getEntry())) // different root DSE
          {
            newState = state.setRootDse(rootDse);
            this.discoveredState = newState;
          }
        }
        finally
        {
          exclusiveLock.unlock();
        }
      }
      catch (Exception e)
      {
        // Failures are not rethrown, so the periodic schedule keeps running.
        if (wasReconfigurationInProgress)
        {
          logger.info(BackendMessages.INFO_PROXY_DISCOVERY_RECONFIGURATION_IN_PROGRESS,
              proxyState.config.name(), proxyState.config.getServiceDiscoveryMechanism());
        }
        else
        {
          logger.warn(BackendMessages.ERR_PROXY_CANNOT_DISCOVER_REMOTE_CAPABILITIES,
              proxyState.config.name(), e.getLocalizedMessage());
        }
      }
      // Base DN registration runs after the write lock is released and only when a new root DSE
      // was published.
      if (newState != null && newState.proxyState.config.isRouteAll())
      {
        try
        {
          Set<Dn> newBaseDns = new HashSet<Dn>(newState.rootDse.getNamingContexts());
          Set<Dn> oldBaseDns = updateBaseDnRegistrations(newBaseDns);
          if (!oldBaseDns.equals(newBaseDns))
          {
            logger.info(BackendMessages.INFO_PROXY_BASE_DNS_REGISTRATION_CHANGE, //
                getBackendID(), newBaseDns, oldBaseDns);
          }
        }
        catch (DirectoryException e)
        {
          logger.error(e.getMessageObject());
        }
      }
    };
  }

  @Override
  public ConfigChangeResult applyConfigurationChange(ProxyBackendCfg newConfig)
  {
    // Set before the lock is taken so discovery runs during the change treat their failures as
    // expected.
    reconfigurationInProgress.set(true);
    exclusiveLock.lock();
    try
    {
      DiscoveredState oldState = this.discoveredState;
      ProxyState oldProxyState = oldState.proxyState;
      ProxyBackendCfg oldConfig = oldProxyState.config;
      Partition partition = oldProxyState.partition;
      // Collects the required work from the differences between the old and new configuration, and
      // updateDiscoveredState applies it once at the end.
      EnumSet<UpdateType> updates = EnumSet.noneOf(UpdateType.class);

      // Example: moving the interval from 60 to 30 seconds only restarts discovery; the load
      // balancers and pools are kept.
      if (!Objects.equals(oldConfig.getDiscoveryInterval(), newConfig.getDiscoveryInterval()))
      {
        updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
      }

      boolean serviceDiscoveryChanged = !Objects.equals(
          oldConfig.getServiceDiscoveryMechanismDn(), newConfig.getServiceDiscoveryMechanismDn());
      if (serviceDiscoveryChanged)
      {
        logger.info(BackendMessages.NOTE_PROXY_SERVICE_DISCOVERY_CHANGED,
            oldConfig.getServiceDiscoveryMechanism(), newConfig.getServiceDiscoveryMechanism(),
            newConfig.name());
        // A new mechanism means a new server list, so the state is first reset to the null state
        // and the listener moves from the old mechanism to the new one.
        clearDiscoveredStateRef(newConfig);
        ServiceDiscoveryMechanism<?> oldMechanism = getServiceDiscoveryMechanismOrNull(oldConfig);
        if (oldMechanism != null)
        {
          oldMechanism.deregisterChangeListener(serviceDiscoverListener);
        }
        ServiceDiscoveryMechanism<?> newMechanism = getServiceDiscoveryMechanismOrNull(newConfig);
        if (newMechanism != null)
        {
          newMechanism.registerChangeListener(serviceDiscoverListener);
          partition = getPartition(newMechanism, newConfig);
        }
        else
        {
          partition = Partition.NULL_PARTITION;
        }
        // Re-read because clearDiscoveredStateRef replaced the state. The later steps then build
        // on the null state, whose task is null, so discovery is restarted below.
        oldState = this.discoveredState;
        updates.add(UpdateType.REBUILD_LOAD_BALANCERS);
        updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
      }

      ConfigChangeResult ccr = new ConfigChangeResult();
      // Base DNs are registered again whenever route-all is turned on or off, or when the
      // discovered naming contexts may change because the mechanism changed. Without route-all, an
      // edit of the base DN list is registered directly.
      if (oldConfig.isRouteAll())
      {
        if (!newConfig.isRouteAll())
        {
          allRoutedBaseDnsPotentiallyChanged(updates, newConfig, ccr);
        }
        else if (serviceDiscoveryChanged)
        {
          allRoutedBaseDnsPotentiallyChanged(updates, newConfig, ccr);
        }
      }
      else
      {
        if (newConfig.isRouteAll())
        {
          allRoutedBaseDnsPotentiallyChanged(updates, newConfig, ccr);
        }
        else if (!Objects.equals(oldConfig.getBaseDn(), newConfig.getBaseDn()))
        {
          updateBaseDnRegistrations(newConfig.getBaseDn(), ccr);
        }
      }

      // Route-all changes which base DNs are requested from the mechanism, so the partition is
      // looked up again and the load balancers rebuilt.
      if (!Objects.equals(oldConfig.isRouteAll(), newConfig.isRouteAll()))
      {
        ServiceDiscoveryMechanism<?> mechanism = getServiceDiscoveryMechanismOrNull(newConfig);
        if (mechanism == null)
        {
          logger.error(BackendMessages.ERR_PROXY_UNKNOWN_SERVICE_DISCOVERY,
              newConfig.name(), newConfig.getServiceDiscoveryMechanism());
        }
        partition = getPartition(mechanism, newConfig);
        updates.add(UpdateType.REBUILD_LOAD_BALANCERS);
      }

      // With affinity, the partition base DNs feed the load balancer options, so a change to them
      // also rebuilds the balancers.
      if (!Objects.equals(oldConfig.getLoadBalancingAlgorithm(), newConfig.getLoadBalancingAlgorithm()))
      {
        updates.add(UpdateType.REBUILD_LOAD_BALANCERS);
      }
      else if (ProxyBackendCfgDefn.LoadBalancingAlgorithm.AFFINITY.equals(newConfig.getLoadBalancingAlgorithm())
          && !Objects.equals(oldConfig.getPartitionBaseDn(), newConfig.getPartitionBaseDn()))
      {
        updates.add(UpdateType.REBUILD_LOAD_BALANCERS);
      }

      // Pool size and idle timeout are fixed when a pool is created, so a change needs new pools.
      if (!connectionPoolConfigEquals(oldConfig, newConfig))
      {
        logger.info(BackendMessages.NOTE_PROXY_CONNECTION_POOL_OPTIONS_CHANGED, newConfig.name());
        updates.add(UpdateType.REBUILD_CONNECTION_POOLS);
      }

      // A resolution failure records an error in the result and yields null, which differs from a
      // resolved password and forces new factories.
      char[] newProxyPassword = resolveProxyPassword(newConfig, ccr);
      if (!Objects.equals(oldConfig.getProxyUserDn(), newConfig.getProxyUserDn())
          || !Arrays.equals(this.proxyPassword, newProxyPassword)
          || oldConfig.getConnectionTimeout() != newConfig.getConnectionTimeout()
          || oldConfig.getHeartbeatInterval() != newConfig.getHeartbeatInterval()
          || !Objects.equals(oldConfig.getHeartbeatSearchRequestBaseDn(), newConfig.getHeartbeatSearchRequestBaseDn()))
      {
        logger.info(BackendMessages.NOTE_PROXY_CONNECTION_OPTIONS_CHANGED, newConfig.name());
        updates.add(UpdateType.REBUILD_CONNECTION_FACTORIES);
      }
      this.proxyPassword = newProxyPassword;

      // Covers the case where discovery never started or was cleared above, so a task is always
      // running after a change.
      if (oldState.scheduledCapabilitiesDiscoveryTask == null)
      {
        updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
      }

      // Nothing is rebuilt when the set is empty, and the base DN registrations already made stay
      // in effect.
      updateDiscoveredState(newConfig, partition, oldState, updates);
      return ccr;
    }
    finally
    {
      exclusiveLock.unlock();
    }
  }

  /**
   * Registers the configured base DNs for now; with route-all the discovery restart then registers
   * the naming contexts that are read.
   */
  private void allRoutedBaseDnsPotentiallyChanged(Set<UpdateType> updates,
      ProxyBackendCfg cfg, ConfigChangeResult ccr)
  {
    updateBaseDnRegistrations(cfg.getBaseDn(), ccr);
    updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
  }

  private void updateBaseDnRegistrations(Set<Dn> newBaseDns, ConfigChangeResult ccr)
  {
    try
    {
      updateBaseDnRegistrations(newBaseDns);
    }
    catch (DirectoryException e)
    {
      ccr.setResultCode(e.getResultCode());
      ccr.addMessage(e.getMessageObject());
    }
  }

  /**
   * Returns the base DNs that were registered before, which the discovery task compares with the
   * new set to decide whether to log the change.
   */
  private Set<Dn> updateBaseDnRegistrations(Set<Dn> newBaseDns) throws DirectoryException
  {
    return serverContext.getBackendConfigManager().registerBaseDNs(this, newBaseDns);
  }

  /**
   * Schedule the discovery process by the {@link #discoverRemoteCapabilitiesRunnable()}.
   *
   * @param proxyCfg configuration to get the discovery interval from.
   * @return the discovery process.
   */
  private ScheduledFuture<?> scheduleDiscoveryProcess(ProxyBackendCfg proxyCfg)
  {
    // Runs at a fixed rate in seconds from the configuration, starting at once.
    return serverContext.getCronExecutorService().scheduleAtFixedRate(
        discoverRemoteCapabilitiesRunnable(),
        SCHEDULE_IMMEDIATELY, proxyCfg.getDiscoveryInterval(), TimeUnit.SECONDS);
  }

  /**
   * Both roles share one null client acquired twice, to count 2; closing this state's balancers
   * brings it to 0 and closes it.
   */
  private DiscoveredState noDiscoveredState(ProxyBackendCfg cfg)
  {
    ReferenceCountedLdapClient nullFactory = referenceCounted(LdapClients.newNullLdapClient());
    return new DiscoveredState(new ProxyState(
        cfg, Partition.NULL_PARTITION, nullFactory.acquire(), nullFactory.acquire()));
  }

  @GuardedBy("rwLock")
  private void updateDiscoveredState(ProxyBackendCfg cfg, Partition newPartition,
      DiscoveredState oldDiscoveryState, Set<UpdateType> updateTypes)
  {
    // With no updates the old state stays published, including its task and root DSE.
    if (updateTypes.isEmpty())
    {
      return;
    }
    ProxyState oldProxyState = oldDiscoveryState.proxyState;
    ReferenceCountedLdapClient bindLoadBalancer = oldProxyState.bindLoadBalancer;
    ReferenceCountedLdapClient loadBalancer = oldProxyState.loadBalancer;
    // Clearing the caches first makes newRefCountedLdapClient create new pools with the new
    // options; without a clear, unchanged host ports would reuse the old pools.
    if (updateTypes.contains(UpdateType.REBUILD_CONNECTION_FACTORIES)
        || updateTypes.contains(UpdateType.REBUILD_CONNECTION_POOLS))
    {
      releaseReferences(bindHostPortsToConnectionPoolsRefs);
      releaseReferences(hostPortsToConnectionPoolsRefs);
    }

    // Any factory or pool rebuild also needs new load balancers, because the old ones wrap the
    // released pools.
    boolean loadBalancersRebuilt = updateTypes.contains(UpdateType.REBUILD_CONNECTION_FACTORIES)
                                || updateTypes.contains(UpdateType.REBUILD_CONNECTION_POOLS)
                                || updateTypes.contains(UpdateType.REBUILD_LOAD_BALANCERS);
    if (loadBalancersRebuilt)
    {
      bindLoadBalancer = referenceCounted(getFailoverLoadBalancer(cfg, newPartition, true));
      loadBalancer = referenceCounted(getFailoverLoadBalancer(cfg, newPartition, false));
    }

    // Cancelled before the new state is published; the old task's identity check already ignores
    // results from a replaced load balancer.
    if (updateTypes.contains(UpdateType.RESTART_DISCOVERY_PROCESS))
    {
      oldDiscoveryState.cancelDiscoveryProcess();
    }

    // Example with a rebuild: each new balancer goes from 0 to 1 here and the old one from 1 to 0
    // below. Without a rebuild the shared balancer goes from 1 to 2 and then back to 1.
    ProxyState newProxyState = new ProxyState(
        cfg, newPartition, bindLoadBalancer.acquire(), loadBalancer.acquire());
    this.discoveredState = new DiscoveredState(newProxyState, oldDiscoveryState.scheduledCapabilitiesDiscoveryTask);

    // Old load balancers are released only after the new state is published. Without a rebuild,
    // the new state holds its own reference on the shared instances, so they stay open.
    oldDiscoveryState.proxyState.closeLoadBalancers();

    // The state is published a second time with the new task, so the cancel in
    // applyConfigurationChange and partitionsChanged can find it later.
    if (updateTypes.contains(UpdateType.RESTART_DISCOVERY_PROCESS))
    {
      ScheduledFuture<?> newDiscoveryFuture = scheduleDiscoveryProcess(cfg);
      this.discoveredState = new DiscoveredState(newProxyState, newDiscoveryFuture);
    }
  }

  /**
   * Builds one balancer per server group and chooses among them: with both groups a failover
   * balancer that tries primaries first, with one group that balancer alone, and with neither a
   * null client.
   */
  private LdapClient getFailoverLoadBalancer(ProxyBackendCfg cfg, Partition partition,
      boolean bindFactories)
  {
    // Called twice per rebuild, once for bind and once for the main balancer; logging only on the
    // bind call reports each outcome once.
    final boolean canLog = bindFactories;
    LdapClient primaryLB = getLoadBalancerOrNull(cfg, partition.getPrimaryServers(), bindFactories);
    LdapClient secondaryLB = getLoadBalancerOrNull(cfg, partition.getSecondaryServers(), bindFactories);
    if (primaryLB != null)
    {
      if (secondaryLB != null)
      {
        if (canLog)
        {
          logger.info(BackendMessages.INFO_PROXY_FAILOVER_EFFECTIVE,
              cfg.name(), cfg.getServiceDiscoveryMechanism(),
              getPrimaryServers(partition), getSecondaryServers(partition));
        }
        // The failover listener compares the client with primaryLB by identity to tell primary
        // from secondary events in the logs.
        Options options = getOptions(cfg)
            .set(LdapClients.LOAD_BALANCER_EVENT_LISTENER, newFailoverEventLogger(primaryLB));
        return LdapClients.newFailoverLoadBalancer(Arrays.asList(primaryLB, secondaryLB), options);
      }

      if (canLog)
      {
        logger.warn(BackendMessages.WARN_PROXY_NO_FAILOVER_ONLY_PRIMARY_SERVERS_DISCOVERED,
            cfg.name(), cfg.getServiceDiscoveryMechanism(), getPrimaryServers(partition));
      }
      return primaryLB;
    }

    if (secondaryLB != null)
    {
      if (canLog)
      {
        logger.warn(BackendMessages.WARN_PROXY_NO_FAILOVER_ONLY_SECONDARY_SERVERS_DISCOVERED,
            cfg.name(), cfg.getServiceDiscoveryMechanism(), getHostPorts(partition.getSecondaryServers()));
      }
      return secondaryLB;
    }

    // An empty partition right after a reconfiguration is expected, so the error is not logged
    // then.
    if (canLog && !reconfigurationInProgress.get())
    {
      logger.error(BackendMessages.ERR_PROXY_NO_PRIMARY_NOR_SECONDARY_SERVERS_DISCOVERED,
          cfg.name(), cfg.getServiceDiscoveryMechanism());
    }
    return LdapClients.newNullLdapClient();
  }

  private Set<HostPort> getPrimaryServers(Partition partition)
  {
    return getHostPorts(partition.getPrimaryServers());
  }

  private Set<HostPort> getSecondaryServers(Partition partition)
  {
    return getHostPorts(partition.getSecondaryServers());
  }

  /**
   * Logs group-level availability for the failover balancer; any client other than primaryLB is
   * reported as the secondary group.
   */
  private LoadBalancerEventListener newFailoverEventLogger(LdapClient primaryLB)
  {
    return new LoadBalancerEventListener()
    {
      @Override
      public void handleLdapClientOnline(LdapClient client)
      {
        if (client == primaryLB)
        {
          logger.info(BackendMessages.INFO_PROXY_PRIMARY_SERVERS_AVAILABLE.get(getBackendID()));
        }
        else // secondary servers
        {
          logger.info(BackendMessages.INFO_PROXY_SECONDARY_SERVERS_AVAILABLE.get(getBackendID()));
        }
      }

      @Override
      public void handleLdapClientOffline(LdapClient client, LdapException error)
      {
        if (client == primaryLB)
        {
          logger.warn(BackendMessages.WARN_PROXY_PRIMARY_SERVERS_UNAVAILABLE.get(//
              getBackendID(), error.getMessage()));
        }
        else // secondary servers
        {
          logger.warn(BackendMessages.WARN_PROXY_SECONDARY_SERVERS_UNAVAILABLE.get(//
              getBackendID(), error.getMessage()));
        }
      }
    };
  }

  /**
   * Sorted set, so log messages list servers in a stable order and partitions can be compared by
   * host and port only.
   */
  private SortedSet<HostPort> getHostPorts(Set<Partition.Server> servers)
  {
    SortedSet<HostPort> results = new TreeSet<>();
    for (Partition.Server server : servers)
    {
      results.add(server.getHostPort());
    }
    return results;
  }

  /**
   * Returns null for an empty group so getFailoverLoadBalancer can tell a missing group from an
   * available one.
   */
  private LdapClient getLoadBalancerOrNull(ProxyBackendCfg cfg, Set<Partition.Server> servers, boolean bindFactories)
  {
    if (servers.isEmpty())
    {
      return null; // need to handle empty servers set as not available
    }
    Collection<LdapClient> factories = toLdapClients(cfg, servers, bindFactories);
    Options options = getOptions(cfg)
            .set(LdapClients.LOAD_BALANCER_EVENT_LISTENER, newLoadBalancerEventLogger())
            .set(LdapClients.LOAD_BALANCER_PARTITION_BASE_DNS, cfg.getPartitionBaseDn());
    switch (cfg.getLoadBalancingAlgorithm())
    {
    case AFFINITY:
      // Affinity balancing uses the partition base DNs that are set in the options above.
      return LdapClients.newAffinityRequestLoadBalancer(factories, options);
    case LEAST_REQUESTS:
      return LdapClients.newLeastRequestsLoadBalancer(factories, options);
    default:
      throw new IllegalArgumentException("Unhandled load balancing algorithm: "
          + cfg.getLoadBalancingAlgorithm());
    }
  }

  /**
   * Per-server events; the casts hold because every client passed to these balancers comes from
   * newRefCountedLdapClient.
   */
  private LoadBalancerEventListener newLoadBalancerEventLogger()
  {
    return new LoadBalancerEventListener() {
      @Override
      public void handleLdapClientOnline(LdapClient client)
      {
        logger.info(BackendMessages.INFO_PROXY_SERVER_AVAILABLE.get(client, getBackendID()));
        ((ReferenceCountedLdapClient) client).isOnline.set(true);
      }

      @Override
      public void handleLdapClientOffline(LdapClient client, LdapException error)
      {
        logger.warn(BackendMessages.WARN_PROXY_SERVER_UNAVAILABLE.get(client, getBackendID(), error.getMessage()));
        ((ReferenceCountedLdapClient) client).isOnline.set(false);
      }
    };
  }

  /**
   * Each server's own options are copied and extended with heartbeat and connect timeout settings
   * in milliseconds. Example: a heartbeat interval of 10000 gives a 10 second heartbeat.
   */
  private Collection<LdapClient> toLdapClients(ProxyBackendCfg cfg, Set<Partition.Server> servers, boolean bindFactories)
  {
    final Dn baseDn = cfg.getHeartbeatSearchRequestBaseDn();
    Collection<LdapClient> results = new ArrayList<>();
    for (Partition.Server server : servers)
    {
      Options options = Options.copyOf(server.getOptions())
                  .set(LdapConnectionFactory.HEARTBEAT_ENABLED, true)
                  .set(LdapConnectionFactory.HEARTBEAT_INTERVAL,
                      Duration.duration(cfg.getHeartbeatInterval(), TimeUnit.MILLISECONDS))
                  .set(LdapConnectionFactory.HEARTBEAT_SEARCH_REQUEST,
                      Requests.newSearchRequest(baseDn, SearchScope.BASE_OBJECT).addAttribute("1.1"))
                  .set(LdapConnectionFactory.CONNECT_TIMEOUT,
                      Duration.duration(cfg.getConnectionTimeout(), TimeUnit.MILLISECONDS));
      // Only main-balancer connections authenticate as the proxy user. Bind connections stay
      // unauthenticated because they carry the client's own bind.
      if (!bindFactories)
      {
        String bindDn = cfg.getProxyUserDn().toString();
        options.set(LdapConnectionFactory.AUTHN_BIND_REQUEST, Requests.newSimpleBindRequest(bindDn, proxyPassword));
      }

      // The cache lookup happens after the options are built, so options passed for a host port
      // that is already cached are unused.
      results.add(newRefCountedLdapClient(server.getHostPort(), options, bindFactories, cfg));
    }
    return results;
  }

  /**
   * Returns a cached pool for the host port with one more reference when present. Otherwise it
   * creates the pool, stores one reference in the cache and returns a second.
   */
  private LdapClient newRefCountedLdapClient(HostPort hostPort, Options factoryOptions, boolean bindFactories,
      ProxyBackendCfg poolCfg)
  {
    Map<HostPort, ReferenceCountedLdapClient> connPoolsMap =
        bindFactories ? bindHostPortsToConnectionPoolsRefs : hostPortsToConnectionPoolsRefs;
    ReferenceCountedLdapClient existingReferenceCountedFactory = connPoolsMap.get(hostPort);
    if (existingReferenceCountedFactory != null)
    {
      return existingReferenceCountedFactory.acquire();
    }

    LdapClient newFactory = toLdapClient(hostPort, factoryOptions, poolCfg);
    ReferenceCountedLdapClient newReferenceCountedFactory = referenceCounted(newFactory);
    connPoolsMap.put(hostPort, newReferenceCountedFactory.acquire());
    return newReferenceCountedFactory.acquire();
  }

  /**
   * Connection factory, then a cached pool with the configured min and max sizes and idle timeout
   * in milliseconds, then named by host and port, which toString and the logs show.
   */
  private LdapClient toLdapClient(HostPort hostPort, Options options, ProxyBackendCfg poolCfg)
  {
    LdapClient factory = LdapClients.newLdapClient(hostPort.getHost(), hostPort.getPort(), options);
    ConnectionPool connectionPool = LdapClients.newCachedConnectionPool(factory,
        poolCfg.getConnectionPoolMinSize(), poolCfg.getConnectionPoolMaxSize(),
        poolCfg.getConnectionPoolIdleTimeout(), TimeUnit.MILLISECONDS);
    return LdapClients.newNamedLdapClient(connectionPool, hostPort.toString());
  }

  /**
   * The balancers check server health at the discovery interval, in seconds.
   */
  private Options getOptions(ProxyBackendCfg cfg)
  {
    Duration monitoringInterval = Duration.duration(cfg.getDiscoveryInterval(), TimeUnit.SECONDS);
    return Options.defaultOptions()
        .set(LdapClients.LOAD_BALANCER_MONITORING_INTERVAL, monitoringInterval);
  }

  /**
   * Only these three values decide whether pools must be rebuilt.
   */
  private boolean connectionPoolConfigEquals(ProxyBackendCfg oldCfg, ProxyBackendCfg newCfg)
  {
    return oldCfg.getConnectionPoolMaxSize() == newCfg.getConnectionPoolMaxSize()
        && oldCfg.getConnectionPoolMinSize() == newCfg.getConnectionPoolMinSize()
        && oldCfg.getConnectionPoolIdleTimeout() == newCfg.getConnectionPoolIdleTimeout();
  }

  /**
   * Variant for applying a change: a failure is recorded in the result as an internal server error
   * and null is returned instead of throwing.
   */
  private char[] resolveProxyPassword(ProxyBackendCfg cfg, ConfigChangeResult ccr)
  {
    try
    {
      return resolveProxyPassword(cfg);
    }
    catch (ConfigException e)
    {
      ccr.setResultCode(ResultCode.internalServerErrorResultCode());
      ccr.addMessage(e.getMessageObject());
      return null;
    }
  }

  /**
   * Delegates to StaticUtils.resolvePassword with the property, environment variable, file and
   * inline settings and one message per failure, and wraps its InitializationException.
   */
  private char[] resolveProxyPassword(ProxyBackendCfg cfg) throws ConfigException
  {
    try
    {
      return StaticUtils.resolvePassword(
          cfg.getProxyUserPasswordProperty(),
          cfg.getProxyUserPasswordEnvironmentVariable(),
          cfg.getProxyUserPasswordFile(),
          cfg.getProxyUserPassword(),
          cfg.dn(), BackendMessages.ERR_PROXY_PASSWORD_PROPERTY_NOT_SET,
          BackendMessages.ERR_PROXY_PASSWORD_ENVAR_NOT_SET,
          BackendMessages.ERR_PROXY_PASSWORD_NO_SUCH_FILE,
          BackendMessages.ERR_PROXY_PASSWORD_FILE_CANNOT_READ,
          BackendMessages.ERR_PROXY_PASSWORD_FILE_EMPTY);
    }
    catch (InitializationException e)
    {
      throw new ConfigException(e.getMessageObject(), e);
    }
  }

  /**
   * The provider reads the backend's live state each time data is requested.
   */
  @Override
  public void registerBackendMonitor()
  {
    monitor = new ProxyBackendMonitor();
    DirectoryServer.registerMonitorProvider(monitor);
  }

  /**
   * Safe to call twice; after the first call monitor is null and nothing happens.
   */
  @Override
  public void deregisterBackendMonitor()
  {
    if (monitor != null)
    {
      DirectoryServer.deregisterMonitorProvider(monitor);
      monitor.finalizeMonitorProvider();
      monitor = null;
    }
  }

  /**
   * Reacts to callbacks from the discovery mechanism by rebuilding under the write lock. It reuses
   * the stored configuration and builds the new partition from the changed service.
   */
  private final class ServiceDiscoveryListener implements ServiceDiscoveryChangeListener
  {
    /**
     * Compares the current partition with the new one and rebuilds the load balancers
     * when servers were added or removed.
     * If no discovery is scheduled, it is restarted and runs immediately.
     */
    @Override
    public void partitionsChanged(ServiceDiscoveryMechanism<?> changedService)
    {
      exclusiveLock.lock();
      try
      {
        DiscoveredState currentState = discoveredState;
        final ProxyBackendCfg proxyCfg = currentState.proxyState.config;
        final Partition currentPartition = currentState.proxyState.partition;
        final Partition newPartition = getPartition(changedService, proxyCfg);
        // Only changes to the primary or secondary host port sets trigger a rebuild; a partition
        // with the same servers is ignored.
        if (serversAddedOrRemoved(currentPartition, newPartition))
        {
          if (logger.isInfoEnabled())
          {
            logger.info(BackendMessages.NOTE_PROXY_REMOTE_SERVERS_CHANGED,
                proxyCfg.name(),
                getPrimaryServers(currentPartition), getSecondaryServers(currentPartition),
                getPrimaryServers(newPartition), getSecondaryServers(newPartition));
          }
          // Only the load balancers are rebuilt, so servers kept from the current partition reuse
          // their cached pools.
          final EnumSet<UpdateType> updates = EnumSet.of(UpdateType.REBUILD_LOAD_BALANCERS);
          if (currentState.scheduledCapabilitiesDiscoveryTask == null)
          {
            updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
          }
          updateDiscoveredState(proxyCfg, newPartition, currentState, updates);
        }
      }
      finally
      {
        exclusiveLock.unlock();
      }
    }

    /**
     * Compares the sorted host port sets, so server order and option changes do not count.
     */
    private boolean serversAddedOrRemoved(Partition currentPartition, Partition newPartition)
    {
      return !getPrimaryServers(currentPartition).equals(getPrimaryServers(newPartition))
          || !getSecondaryServers(currentPartition).equals(getSecondaryServers(newPartition));
    }

    /**
     * Option changes need new connection factories, so every cached pool is released and the
     * balancers are rebuilt from the current partition.
     */
    @Override
    public void connectionOptionsChanged(ServiceDiscoveryMechanism<?> changedService)
    {
      exclusiveLock.lock();
      try
      {
        DiscoveredState currentState = discoveredState;
        final ProxyBackendCfg proxyCfg = currentState.proxyState.config;
        logger.info(BackendMessages.NOTE_PROXY_CONNECTION_OPTIONS_CHANGED, proxyCfg.name());
        final EnumSet<UpdateType> updates = EnumSet.of(UpdateType.REBUILD_CONNECTION_FACTORIES);
        if (currentState.scheduledCapabilitiesDiscoveryTask == null)
        {
          updates.add(UpdateType.RESTART_DISCOVERY_PROCESS);
        }
        Partition newPartition = getPartition(changedService, proxyCfg);
        updateDiscoveredState(proxyCfg, newPartition, currentState, updates);
      }
      finally
      {
        exclusiveLock.unlock();
      }
    }
  }

  /**
   * With route-all, an empty set is requested so the mechanism returns servers for all base DNs;
   * otherwise the configured base DNs are requested.
   */
  private Partition getPartition(ServiceDiscoveryMechanism<?> changedService, final ProxyBackendCfg proxyCfg)
  {
    Set<Dn> allBaseDns = Collections.emptySet();
    Set<Dn> requestedBaseDns = proxyCfg.isRouteAll() ? allBaseDns : proxyCfg.getBaseDn();
    Set<Partition> partitions = changedService.getPartitions(requestedBaseDns);
    // Exactly one partition is required; zero or several throws IllegalArgumentException, which
    // the callers do not catch.
    if (partitions.size() != 1)
    {
      throw new IllegalArgumentException(
          "For the moment, the proxy backend only knows how to handle a single partition");
    }
    return partitions.iterator().next();
  }

  /**
   * Publishes backend data plus the current partition as a JSON string.
   */
  private class ProxyBackendMonitor extends MonitorProvider<MonitorProviderCfg>
  {
    private ObjectWriter objectWriter = new ObjectMapper().writer();

    @Override
    public String getMonitorInstanceName()
    {
      return getBackendID() + " Backend";
    }

    @Override
    public ObjectClass getMonitorObjectClass()
    {
      return serverContext.getSchema().getObjectClass("ds-backend-monitor-entry");
    }

    @Override
    public MonitorData getMonitorData()
    {
      final MonitorData attrs = new MonitorData();
      final Backend<?> backend = ProxyBackend.this;

      attrs.add("ds-backend-id", backend.getBackendID());
      attrs.addAll("ds-backend-base-dn", backend.getBaseDNs());
      attrs.add("ds-backend-is-private", !backend.isPublicBackend());
      // -1 because a proxy backend holds no entries to count.
      attrs.add("ds-backend-entry-count", -1);
      attrs.add("ds-backend-writability-mode", WritabilityMode.ENABLED);

      // Read without the lock; the null partition is left out so an unconfigured or emptied
      // backend reports no partition.
      Partition partition = discoveredState.proxyState.partition;
      if (partition != Partition.NULL_PARTITION)
      {
        attrs.add("ds-proxy-backend-partition", serialize(toJsonValue(partition)));
      }

      return attrs;
    }

    private String serialize(Map<String, Object> value)
    {
      try
      {
        return objectWriter.writeValueAsString(value);
      }
      catch (JsonProcessingException unlikely)
      {
        throw new IllegalStateException(unlikely);
      }
    }

    private Map<String, Object> toJsonValue(Partition partition)
    {
      return JsonValue.object(
          JsonValue.field("id", partition.getPartitionId()),
          JsonValue.field("primaryServers", toJsonArray(partition.getPrimaryServers())),
          JsonValue.field("secondaryServers", toJsonArray(partition.getSecondaryServers())));
    }

    /**
     * Reports each server as host port with its online flag, taking the flag from the main pool
     * cache under the read lock.
     */
    private List<Map<String, Object>> toJsonArray(Set<Partition.Server> servers)
    {
      List<Map<String, Object>> results = new ArrayList<>(servers.size());
      for (Partition.Server server : servers)
      {
        HostPort hostPort = server.getHostPort();
        ReferenceCountedLdapClient connectionFactory;
        sharedLock.lock();
        try
        {
          connectionFactory = hostPortsToConnectionPoolsRefs.get(hostPort);
        }
        finally
        {
          sharedLock.unlock();
        }
        // Servers without a cached pool are left out of the list, not reported as offline.
        if (connectionFactory == null)
        {
          continue;
        }
        results.add(JsonValue.object(
            JsonValue.field("hostPort", hostPort.toString()),
            JsonValue.field("online", connectionFactory.isOnline.get())));
      }
      return results;
    }
  }

  /**
   * Set by registerBackendMonitor and set back to null by deregisterBackendMonitor.
   */
  private ProxyBackendMonitor monitor;
}
