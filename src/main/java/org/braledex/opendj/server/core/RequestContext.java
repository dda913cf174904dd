package org.braledex.opendj.server.core;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageBuilder;
import org.braledex.opendj.ldap.CancelledResultException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.services.context.Context;
import org.evdevex.server.api.ClientConnection;
import org.evdevex.server.core.CoreConfigManager;
import org.evdevex.server.types.AdditionalLogItem;
import org.evdevex.server.types.AuthenticationInfo;
import org.evdevex.server.types.Privilege;

/**
 * Contextual information about the LDAP request currently being processed.
 */
public final class RequestContext extends AbstractContext {

    /**
     * Flags which can be used to mark requests as having originated from internal, replication, or
     * LDAP sources.
     */
    public enum RequestFlag {
        /** Flag to indicate that the request originated from an LDAP client. */
        LDAP,

        /** Flag to indicate that the request is an internal operation. */
        INTERNAL,

        /** Flag to indicate that the request is a replicated operation. */
        REPLICATION,

        /** Flag to indicate that the request must not be replicated. */
        DO_NOT_REPLICATE,
    }

    /**
     * Cancellation state, possibly shared with other contexts; every cancel-related method below
     * delegates to it. The constructors without this parameter create a fresh one per context.
     */
    private final RequestCancellationState requestState;
    /**
     * Always a private copy of the constructor argument, so setFlag never changes the caller's
     * set.
     */
    private final Set<RequestFlag> requestFlags;
    private final int messageId;
    private final long operationId;
    private final ClientConnection clientConnection;

    /**
     * Null until setMaskedResultCode is called, meaning no masking applies.
     */
    private ResultCode maskedResultCode;
    /**
     * Created lazily by appendMaskedErrorMessage; null while no masked message has been appended.
     */
    private LocalizableMessageBuilder maskedErrorMessage;
    private LocalizableMessage authFailureReason;

    private Dn proxiedAuthorizationDn;
    private final List<AdditionalLogItem> additionalLogItems = new LinkedList<>();

    /**
     * Raw reading from timeService.now(), meaningful only relative to readings from the same
     * service.
     */
    private long requestReceivedTime;
    /**
     * Both elapsed values are in the unit of timeService and stay 0 until the matching notify
     * method runs.
     */
    private long elapsedQueueingTime;
    private long elapsedTotalTime;
    /**
     * Defaults to NANO_TIME so getElapsedTimeUnit has a unit even if notifyRequestReceived is
     * never called.
     */
    private CoreConfigManager.EtimeService timeService = CoreConfigManager.EtimeServices.NANO_TIME;

    /**
     * Atomic so that increments from different threads are not lost.
     */
    private final AtomicInteger searchResultEntryCount = new AtomicInteger();
    /** Entry as added by the server after the execution of the plugins. */
    private Entry entryAsAddedByServer;

    /** Entry modifications as applied by the server after the execution of the plugins. */
    private List<Modification> modificationsAsAppliedByServer = Collections.emptyList();
    /**
     * Holds only what the last setter call stored; no maximum is kept here.
     */
    private long largestEntrySize;

    /**
     * Gets the entry as it was originally supplied to the backend and then updated following the execution of the
     * plugins.
     *
     * @return The entry as it was originally supplied to the backend and then updated following the execution of the
     *         plugins.
     */
    public Entry getEntryAsAddedByServer() {
        return entryAsAddedByServer;
    }

    /**
     * Sets the entry as it was originally supplied to the backend and then updated following the execution of the
     * plugins.
     *
     * @param entryAsAddedByServer
     *            The entry as it was originally supplied to the backend and then updated following the execution of the
     *            plugins.
     */
    public void setEntryAsAddedByServer(Entry entryAsAddedByServer) {
        this.entryAsAddedByServer = entryAsAddedByServer;
    }

    /**
     * Gets the modifications as they were originally supplied to the backend and then updated following the execution
     * of the plugins.
     *
     * @return The modifications as they were originally supplied to the backend and then updated following the
     *         execution of the plugins.
     */
    public List<Modification> getModificationsAsAppliedByServer() {
        return modificationsAsAppliedByServer;
    }

    /**
     * Sets the modifications as they were originally supplied to the backend and then updated following the execution
     * of the plugins.
     *
     * @param modifications
     *            The modifications as they were originally supplied to the backend and then updated following the
     *            execution of the plugins.
     */
    public void setModificationsAsAppliedByServer(List<Modification> modifications) {
        this.modificationsAsAppliedByServer = modifications;
    }

    /**
     * Creates a new request context.
     *
     * @param parent
     *            The parent context.
     * @param clientConnection
     *            The client connection.
     * @param messageId
     *            The requests message ID.
     * @param operationId
     *            The internal operation ID assigned to the request.
     */
    public RequestContext(final Context parent, final ClientConnection clientConnection, final int messageId,
                          final long operationId) {
        // No flags and a new cancellation state of its own.
        this(parent, clientConnection, new RequestCancellationState(true), messageId, operationId,
             EnumSet.noneOf(RequestFlag.class));
    }

    /**
     * Creates a new request context with the provided cancellation state.
     *
     * @param parent
     *            The parent context.
     * @param clientConnection
     *            The client connection.
     * @param requestState
     *            The cancellation state for the current request.
     * @param messageId
     *            The requests message ID.
     * @param operationId
     *            The internal operation ID assigned to the request.
     */
    public RequestContext(final Context parent, final ClientConnection clientConnection,
                          final RequestCancellationState requestState,
                          final int messageId, final long operationId) {
        this(parent, clientConnection, requestState, messageId, operationId, EnumSet.noneOf(RequestFlag.class));
    }

    /**
     * Creates a new request context.
     *
     * @param parent
     *            The parent context.
     * @param clientConnection
     *            The client connection.
     * @param messageId
     *            The requests message ID.
     * @param operationId
     *            The internal operation ID assigned to the request.
     * @param requestFlags
     *            The flags of the request.
     */
    public RequestContext(final Context parent, final ClientConnection clientConnection, final int messageId,
                          final long operationId, final EnumSet<RequestFlag> requestFlags) {
        this(parent, clientConnection, new RequestCancellationState(true), messageId, operationId, requestFlags);
    }

    /**
     * Creates a new request context with the provided cancellation state.
     *
     * @param parent
     *            The parent context.
     * @param clientConnection
     *            The client connection.
     * @param requestState
     *            The cancellation state for the current request.
     * @param messageId
     *            The requests message ID.
     * @param operationId
     *            The internal operation ID assigned to the request.
     * @param requestFlags
     *            The flags of the request.
     */
    public RequestContext(final Context parent, final ClientConnection clientConnection,
                          final RequestCancellationState requestState,
                          final int messageId, final long operationId,
                          final EnumSet<RequestFlag> requestFlags) {
        super(parent);
        this.clientConnection = clientConnection;
        this.requestState = requestState;
        this.messageId = messageId;
        this.operationId = operationId;
        // EnumSet.copyOf with an EnumSet argument accepts an empty set, so EnumSet.noneOf from the
        // other constructors is fine. The copy stays mutable for setFlag.
        this.requestFlags = EnumSet.copyOf(requestFlags);
    }

    /**
     * Registers a cancel request handler.
     *
     * @param onCancelRequest cancel handlers
     */
    @SuppressWarnings("javadoc")
    public void addCancelRequestListener(Consumer<LocalizableMessage> onCancelRequest) {
        requestState.addCancelRequestHandler(onCancelRequest);
    }

    /**
     * If this request context has been cancelled then throw a {@code CancelledResultException}.
     *
     * @param signalTooLate
     *            {@code true} if it should be signalled that attempting to cancel the current request is too late.
     * @throws CancelledResultException
     *             If this request context has been cancelled.
     */
    @SuppressWarnings("javadoc")
    public void checkIfCancelled(final boolean signalTooLate) throws CancelledResultException {
        requestState.checkIfCancelled(signalTooLate);
    }

    /**
     * Indicates that this request context cannot be cancelled.
     *
     * @param cannotCancelReason The reason why this request cannot be canceled.
     */
    @SuppressWarnings("javadoc")
    public void cannotCancel(final LocalizableMessage cannotCancelReason) {
        requestState.cannotCancel(cannotCancelReason);
    }

    /**
     * Returns {@code true} if this request has the provided request flag set.
     *
     * @param requestFlag
     *            The request flag.
     * @return {@code true} if this request has the provided request flag set.
     */
    public boolean hasFlag(RequestFlag requestFlag) {
        return requestFlags.contains(requestFlag);
    }

    /**
     * Set the request flag.
     *
     * @param requestFlag
     *            The request flag to be set.
     */
    public void setFlag(RequestFlag requestFlag) {
        // Changes only this context's copy of the flags. Adding a flag that is already present has
        // no effect.
        requestFlags.add(requestFlag);
    }

    /**
     * Gets the message ID assigned to this LDAP request.
     *
     * @return The message ID assigned to this LDAP request.
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * Returns an internal operation id which can be used to identify this operation.
     *
     * @return The internal operation ID assigned to the request.
     */
    public long getOperationId() {
        return operationId;
    }

    /**
     * Indicates whether the user with whom this request is associated has the specified privilege.
     *
     * @param privilege
     *            The privilege for which to check whether the user has it.
     * @return <CODE>true</CODE> if the user has the requested privilege, or <CODE>false</CODE> if not.
     */
    public boolean hasPrivilege(Privilege privilege) {
        // Answered by the client connection, so the result reflects the connection's privileges
        // when it is called.
        return clientConnection.hasPrivilege(privilege, null);
    }

    /**
     * Gets the client connection of the current request.
     *
     * @return The client connection of the current request.
     */
    public ClientConnection getClientConnection() {
        return clientConnection;
    }

    /**
     * Notify that the request has been received.
     *
     * @param timeService
     *            The time service to use to determine how long total processing takes.
     */
    public void notifyRequestReceived(final CoreConfigManager.EtimeService timeService) {
        // The service must be stored before the reading is taken. The later since() calls then use
        // the same clock and unit as requestReceivedTime.
        this.timeService = timeService;
        this.requestReceivedTime = timeService.now();
    }

    /** Notify that request processing has started. */
    public void notifyProcessingStarted() {
        // Queueing time runs from receipt to the start of processing. Call notifyRequestReceived
        // first so requestReceivedTime comes from this service.
        elapsedQueueingTime = timeService.since(requestReceivedTime);
    }

    /** Notify that response has been sent. */
    public void notifyResponseSent() {
        // Total time runs from receipt until the response is sent, so it includes the queueing
        // time.
        elapsedTotalTime = timeService.since(requestReceivedTime);
    }

    /**
     * Returns the total time for which the operation was being processed, in the unit returned by
     * {@link #getElapsedTimeUnit()}.
     *
     * @return The elapsed processing time.
     */
    public long getElapsedProcessingTime() {
        // Meaningful only after both notifyProcessingStarted and notifyResponseSent. For example,
        // received at 100, started at 103 and sent at 110 gives queueing 3, total 10 and
        // processing 7.
        return elapsedTotalTime - elapsedQueueingTime;
    }

    /**
     * Gets the elapsed queueing time.
     *
     * @return The elapsed queueing time.
     */
    public long getElapsedQueueingTime() {
        return elapsedQueueingTime;
    }

    /**
     * Gets the elapsed total time.
     *
     * @return The elapsed total time.
     */
    public long getElapsedTotalTime() {
        return elapsedTotalTime;
    }

    /**
     * Gets the time unit used to measure time.
     *
     * @return The time unit.
     */
    public TimeUnit getElapsedTimeUnit() {
        // Unit of the service passed to notifyRequestReceived, otherwise that of NANO_TIME.
        return timeService.getTimeUnit();
    }

    /**
     * Gets the current result code being used to mask other result codes.
     *
     * @return The current masked result code.
     */
    public ResultCode getMaskedResultCode() {
        return maskedResultCode;
    }

    /**
     * Changes the result code for this LDAP result to mask other values.
     *
     * @param maskedResultCode
     *            The result code which is replacing the previous result code.
     */
    public void setMaskedResultCode(ResultCode maskedResultCode) {
        this.maskedResultCode = maskedResultCode;
    }

    /**
     * Gets any messages which have been sent by the masking request.
     *
     * @return Any messages which have been sent by the masking request.
     */
    public LocalizableMessageBuilder getMaskedErrorMessage() {
        return maskedErrorMessage;
    }

    /**
     * Appends masked error message to be used as the error message for LDAP result instead of any previous messages.
     *
     * @param maskedErrorMessage
     *            The localizable message which is to be appended to the list of messages that replace any previous
     *            messages.
     */
    public void appendMaskedErrorMessage(LocalizableMessage maskedErrorMessage) {
        // The first append creates the builder, so there is no leading separator.
        if (this.maskedErrorMessage == null) {
            this.maskedErrorMessage = new LocalizableMessageBuilder();
        } else if (!this.maskedErrorMessage.isEmpty()) {
            this.maskedErrorMessage.append("  ");
        }
        this.maskedErrorMessage.append(maskedErrorMessage);
    }

    /**
     * Gets the authentication failure reason, which will be {@code null} if authentication has
     * succeeded or has not been attempted.
     *
     * @return The authentication failure reason or {@code null} if authentication has succeeded or has not been
     *         attempted.
     */
    public LocalizableMessage getAuthFailureReason() {
        return authFailureReason;
    }

    /**
     * Sets the authentication failure reason.
     *
     * @param authFailureReason
     *            The authentication failure reason or {@code null} if authentication has succeeded or has not been
     *            attempted.
     */
    public void setAuthFailureReason(final LocalizableMessage authFailureReason) {
        this.authFailureReason = authFailureReason;
    }

    /**
     * Returns the Dn of the actual entity being used for access control purposes if the LDAP control requesting the use
     * of proxied authorization is included.
     *
     * @return The Dn of the actual entity being used for access control purposes or {@code null} if the LDAP control
     *         requesting the use of proxied authorization was not included.
     */
    public Dn getProxiedAuthorizationDn() {
        return proxiedAuthorizationDn;
    }

    /**
     * Sets the Dn of the actual entity being used for access control purposes.
     *
     * @param proxiedAuthorizationDn
     *            The Dn of the actual entity being used for access control purposes.
     */
    public void setProxiedAuthorizationDn(Dn proxiedAuthorizationDn) {
        this.proxiedAuthorizationDn = proxiedAuthorizationDn;
    }

    /**
     * Returns the user DN for this request.
     *
     * @return The user DN for this request.
     */
    public Dn getAuthenticationDn() {
        // Read from the connection on every call, so a later bind on the same connection changes
        // the result.
        return clientConnection.getAuthenticationInfo().getAuthenticationDN();
    }

    /**
     * Returns the authorization DN for this request, or the empty DN if it is the same as the authentication DN.
     *
     * @return The authorization DN for this request.
     */
    public Dn getAuthorizationDn() {
        final AuthenticationInfo authInfo = clientConnection.getAuthenticationInfo();
        // A proxied authorization DN set on this request takes precedence over the connection's
        // authorization DN.
        final Dn authzDn = proxiedAuthorizationDn != null ? proxiedAuthorizationDn : authInfo.getAuthorizationDN();
        // An empty DN signals "same as the authentication DN". For example, with no proxied DN and
        // authorization equal to authentication, the result is Dn.emptyDn() rather than that DN.
        return authzDn.equals(authInfo.getAuthenticationDN()) ? Dn.emptyDn() : authzDn;
    }

    /**
     * Returns the number of entries so far returned by the current search operation when using a persistent search.
     *
     * @return The number of entries so far returned by the current search operation when using a persistent search.
     */
    public int getSearchResultEntryCount() {
        return searchResultEntryCount.get();
    }

    /**
     * Increments the number of entries so far returned by the current search operation when using a persistent search.
     */
    public void incrementSearchResultEntryCount() {
        // Only counts. No limit is checked here.
        searchResultEntryCount.incrementAndGet();
    }

    /**
     * Gets the additional log items to add to error logs.
     *
     * @return additional log items
     */
    @SuppressWarnings("javadoc")
    public List<AdditionalLogItem> getAdditionalLogItems() {
        // Returns the live list, so changes made through it affect what this context logs.
        return additionalLogItems;
    }

    /**
     * Adds an additional log item to add to the error logs.
     *
     * @param additionalLogItem
     *            additional log item
     */
    @SuppressWarnings("javadoc")
    public void addAdditionalLogItem(AdditionalLogItem additionalLogItem) {
        // Null items are dropped silently, so the list never holds null from this method.
        if (additionalLogItem != null) {
            additionalLogItems.add(additionalLogItem);
        }
    }

    /**
     * Sets additional log items to add to error logs.
     *
     * @param additionalLogItems
     *            additional log items
     */
    @SuppressWarnings("javadoc")
    public void setAdditionalLogItems(List<AdditionalLogItem> additionalLogItems) {
        // The contents are replaced rather than the field, which is final. Lists obtained earlier
        // from getAdditionalLogItems therefore show the new items.
        this.additionalLogItems.clear();
        this.additionalLogItems.addAll(additionalLogItems);
    }

    /**
     * Returns the largest entry size used during an operation.
     *
     * @return the largest entry size.
     */
    public long getLargestEntrySize() {
        return largestEntrySize;
    }

    /**
     * Sets the largest entry size used during an operation.
     *
     * @param largestEntrySize
     *            the largest entry size.
     */
    public void setLargestEntrySize(long largestEntrySize) {
        // Overwrites unconditionally. A caller that wants the largest size must compare with
        // getLargestEntrySize first.
        this.largestEntrySize = largestEntrySize;
    }
}
