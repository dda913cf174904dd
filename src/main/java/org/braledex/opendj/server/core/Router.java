package org.braledex.opendj.server.core;

import static org.braledex.opendj.ldap.Attributes.renameAttribute;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.braledex.opendj.ldap.ResultCode.CONSTRAINT_VIOLATION;
import static org.braledex.opendj.ldap.ResultCode.NO_SUCH_OBJECT;
import static org.braledex.opendj.ldap.ResultCode.REFERRAL;
import static org.braledex.opendj.ldap.ResultCode.SUCCESS;
import static org.braledex.opendj.ldap.ResultCode.UNDEFINED_ATTRIBUTE_TYPE;
import static org.braledex.opendj.ldap.ResultCode.UNWILLING_TO_PERFORM;
import static org.braledex.opendj.ldap.controls.PasswordPolicyResponseControl.newControl;
import static org.braledex.opendj.ldap.messages.Requests.copyOfAddRequest;
import static org.braledex.opendj.ldap.messages.Requests.copyOfModifyRequest;
import static org.braledex.opendj.ldap.messages.Requests.copyOfSearchRequest;
import static org.braledex.opendj.ldap.messages.Responses.copyOfResult;
import static org.braledex.opendj.ldap.messages.Responses.newResult;
import static org.braledex.opendj.ldap.messages.Responses.newSearchResultReference;
import static org.evdevex.messages.ServerMessages.ERR_ADD_ATTR_IS_INVALID_OPTION;
import static org.evdevex.messages.ServerMessages.ERR_ENQUEUE_MUST_CHANGE_PASSWORD;
import static org.evdevex.messages.ServerMessages.ERR_REJECT_UNAUTHENTICATED_OPERATION;
import static org.evdevex.messages.ServerMessages.ERR_REQUEST_DN_DOES_NOT_EXIST;
import static org.evdevex.messages.ServerMessages.NOTE_REJECT_OPERATION_IN_LOCKDOWN_MODE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.config.Configuration;
import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.PasswordPolicyErrorType;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.server.config.meta.GlobalCfgDefn.UnauthenticatedRequestsPolicy;
import org.evdevex.server.api.Backend;
import org.evdevex.server.authorization.policy.AccessController;
import org.evdevex.server.authorization.policy.PolicyBasedAccessControlHandler;
import org.evdevex.server.core.BackendConfigManager;
import org.evdevex.server.core.CoreConfigManager;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.util.Platform;

/** Routes a LDAP request to the appropriate backends. */
public final class Router {
  private final ServerContext serverContext;
  private final BackendConfigManager backends;
  private final CoreConfigManager coreConfigManager;
  private final AccessController controller;

  private final RequestContext requestContext;
  private final Request request;
  private final Consumer<ResponseStream> out;

  /**
   * Creates a {@link Router} for handling the given request.
   *
   * @param serverContext the server context
   * @param requestContext the request context
   * @param request the request
   * @param out the response callback
   */
  public Router(
      ServerContext serverContext,
      RequestContext requestContext,
      Request request,
      Consumer<ResponseStream> out)
      throws LdapException {
    this.serverContext = serverContext;
    this.backends = serverContext.getBackendConfigManager();
    this.coreConfigManager = serverContext.getCoreConfigManager();
    this.controller = PolicyBasedAccessControlHandler.getAccessController();
    this.requestContext = requestContext;
    this.request = request;
    this.out = out;
  }

  /**
   * Handles the request.
   *
   * @throws LdapException if the request was rejected
   */
  public void handleRequest() throws LdapException {
    // Check if the request has been requested to be canceled
    requestContext.checkIfCancelled(false);

    // Process pre-authorization (access) checks
    rejectUnauthenticatedRequests();
    // Both rejections happen before access control checks and before any backend is chosen.
    rejectIfMustChangePassword();

    // Access control sees the request as the client sent it, before the binary option is added.
    // The rewritten request is the one used for the DN lookup and for dispatch.
    final Request filteredRequest = addBinaryOption(controller.checkRequest(requestContext, request));

    // Find the backend, given that the request target has not been resolved yet
    final Dn dn = Requests.dnOfRequest(filteredRequest);
    // A request with no target DN is routed to the root DSE backend.
    Backend<? extends Configuration> backend =
        dn == null ? backends.getRootDSEBackend() : backends.findBackendForEntry(dn);
    if (backend == null) {
      if (request instanceof BindRequest) {
        // Bind to a non existing entry ==> default to using the root DSE backend
        backend = backends.getRootDSEBackend();
      }
      else {
        // For any request other than a bind, an unknown DN fails before a backend is reached.
        throw newLdapException(NO_SUCH_OBJECT, ERR_REQUEST_DN_DOES_NOT_EXIST.get(dn));
      }
    }

    // Handle the request within a thread name scope.
    final String backendId = backend.getBackendID();
    // close() runs even when the backend throws, so the thread name scope ends with this request.
    try (final Platform.ThreadName ignored =
        Platform.appendThreadName(() -> "ROUTE(backend=" + backendId + " dn=" + dn + ")")) {
      /*
       * A search request against an entry with subordinates may need to
       * handle sub-requests against subordinate backends. The top level
       * search may match other suffixes.
       */
      final ArrayList<SearchRequest> subordinateSearches = new ArrayList<>(0);
      if (filteredRequest instanceof SearchRequest) {
        final SearchRequest search = (SearchRequest) filteredRequest;
        // The search goes straight to the backend when there are no subordinate base DNs to visit
        // or when either of these two controls is attached. Only otherwise is the final result
        // intercepted and merged across backends.
        if (!computeSubordinateSearches(search, subordinateSearches)
            || search.containsControl("2.16.840.1.113730.3.4.3")
            || search.containsControl("1.3.6.1.4.1.36733.2.1.5.6")) {
          backend.handleRequest(requestContext, filteredRequest, this::filterResponses);
        } else {
          // One runner is shared by the top-level search and every subordinate search. Each call
          // replaces the held result, so each returned value is used before the next call.
          final SearchRequestRunner searchRequestRunner = new SearchRequestRunner();
          Result result = searchRequestRunner.handleRequest(backend, search);
          // A failed top-level search is thrown as it is, and no subordinate backend is searched.
          if (result.isSuccess()) {
            for (SearchRequest subordinateSearch : subordinateSearches) {
              final Backend<?> subBackend = backends.getBackendWithBaseDn(subordinateSearch.getName());
              if (subBackend == null) {
                // Base DNs were probably being modified whilst this operation
                // was being processed.
              } else {
                final Result subResult = searchRequestRunner.handleRequest(subBackend, subordinateSearch);
                // A subordinate referral is sent to the client as a search result reference and
                // takes no part in merging.
                if (subResult.isReferral()) {
                  // Do not expand this referral - return it immediately.
                  filterResponses(
                      ResponseStream.of(newSearchResultReference(subResult.getReferralUris())));
                } else {
                  // Each subordinate result folds into the running result in list order. For
                  // example, a current NO_SUCH_OBJECT merged with a subordinate SUCCESS gives
                  // SUCCESS.
                  result = mergeSubordinateSearchResult(result, subResult);
                }
              }
            }

            // Only the merged result reaches the client, because SearchRequestRunner held back
            // each backend's own Result.
            filterResponses(ResponseStream.of(result));
          } else {
            throw newLdapException(result);
          }
        }
      } else {
        backend.handleRequest(requestContext, filteredRequest, this::filterResponses);
      }
    }
  }

  private void filterResponses(final ResponseStream responses) {
    // Every response, including those forwarded by SearchRequestRunner, passes through the access
    // controller before reaching the client.
    out.accept(responses.mapOptional(controller::filterResponse));
  }

  /**
   * This method determines the authentication requirements for processing the requested operation
   * type, if any. These authentication requirements will be based on the configured policy for
   * unauthenticated requests and on the lockdown mode.
   *
   * @throws  LdapException  If the operation should be rejected.
   */
  private void rejectUnauthenticatedRequests() throws LdapException {
    UnauthenticatedRequestsPolicy unauthenticatedRequestsPolicy =
        coreConfigManager.getUnauthenticatedRequestsPolicy();

    boolean isAllowedInLockDownMode =
        requestContext.getClientConnection().getConnectionHandler().isAdministrative();
    // Authenticated connections skip every check here, so lockdown mode only restricts
    // unauthenticated clients.
    if (!requestContext.getClientConnection().getAuthenticationInfo().isAuthenticated()) {
      // Reject when the policy is anything but ALLOW, or when the server is in lockdown and the
      // connection handler is not administrative.
      if (unauthenticatedRequestsPolicy != UnauthenticatedRequestsPolicy.ALLOW
          || (serverContext.lockdownMode() && !isAllowedInLockDownMode)) {
        // In this case, anonymous operations will not be allowed.
        switch (request.getType()) {
        case ADD:
        case COMPARE:
        case DELETE:
        case MODIFY:
        case MODIFYDN:
          throw rejectUnauthenticatedRequest();
        case SEARCH:
          SearchRequest searchOp = (SearchRequest) request;
          // Only under ALLOW_DISCOVERY is a base-object search of the empty DN let through. Every
          // other search is rejected.
          if (!((unauthenticatedRequestsPolicy == UnauthenticatedRequestsPolicy.ALLOW_DISCOVERY)
              && searchOp.getName().isEmpty() && searchOp.getScope() == SearchScope.BASE_OBJECT)) {
            throw rejectUnauthenticatedRequest();
          }
          break;
        case EXTENDED:
          // Only these extended requests are allowed.
          switch (((ExtendedRequest) request).getOid()) {
          case "1.3.6.1.4.1.1466.20037":
          case "1.3.6.1.4.1.26027.1.6.3":
            break;
          default:
            throw rejectUnauthenticatedRequest();
          }
          break;
        default:
            // Allow unauthenticated requests of all other types, regardless.
        }
      }
    }
  }

  private LdapException rejectUnauthenticatedRequest() {
    // The lockdown message is chosen whenever the server is in lockdown, even when the rejection
    // came from the policy alone.
    return newLdapException(UNWILLING_TO_PERFORM, serverContext.lockdownMode()
        ? NOTE_REJECT_OPERATION_IN_LOCKDOWN_MODE.get() : ERR_REJECT_UNAUTHENTICATED_OPERATION.get());
  }

  /**
   * Rejects the request if the client must change its password first.
   *
   * @throws LdapException If the operation should be rejected.
   */
  private void rejectIfMustChangePassword() throws LdapException {
    if (!requestContext.getClientConnection().mustChangePassword()) {
      return;
    }

    // Some operations will still be allowed if the user must change his password.
    switch (request.getType()) {
    case ADD:
    case COMPARE:
    case DELETE:
    case MODIFYDN:
    case SEARCH:
      throw mustChangePassword(requestContext, request);
    case EXTENDED:
      final String requestOID = ((ExtendedRequest) request).getOid();
      // Only these two extended operations pass while a password change is pending.
      if (!"1.3.6.1.4.1.4203.1.11.1".equals(requestOID) && !"1.3.6.1.4.1.1466.20037".equals(requestOID)) {
        throw mustChangePassword(requestContext, request);
      }
      break;
      // Allow all other request types
    default:
      break;
    }
  }

  private static LdapException mustChangePassword(final RequestContext context, final Request request) {
    final Dn userDn = context.getClientConnection().getAuthenticationInfo().getAuthorizationDN();
    final LocalizableMessage message =
        ERR_ENQUEUE_MUST_CHANGE_PASSWORD.get(userDn.isEmpty() ? "anonymous" : userDn);
    final Result result = newResult(CONSTRAINT_VIOLATION).setDiagnosticMessage(message);
    // The password policy response control is added only when the request itself carried this
    // control.
    if (request.containsControl("1.3.6.1.4.1.42.2.27.8.5.1")) {
      result.addControl(newControl(PasswordPolicyErrorType.CHANGE_AFTER_RESET));
    }
    return newLdapException(result);
  }

  /**
   * Adds the binary option to the attributes whose syntax requires BER encoding, and rejects
   * the binary option on attributes whose syntax does not require it.
   */
  private Request addBinaryOption(Request request) throws LdapException {
    switch (request.getType()) {
    case ADD:
      AddRequest addRequest = (AddRequest) request;
      // This throws UNDEFINED_ATTRIBUTE_TYPE if an attribute whose syntax needs no BER encoding
      // carries the binary option. The throw happens before any copy is made.
      final List<Attribute> attributesToChange = mustAddBinaryOption(addRequest);
      if (attributesToChange.isEmpty()) {
        return addRequest;
      }
      // The request is copied, so the caller's request stays unchanged. Each attribute is removed
      // and re-added under its new description, for example "x" becomes "x;binary".
      addRequest = copyOfAddRequest(addRequest);
      for (Attribute attribute : attributesToChange) {
        final AttributeDescription attrDesc = attribute.getAttributeDescription();
        addRequest.removeAttribute(attrDesc);
        addRequest.addAttribute(renameAttribute(attribute, attrDesc.withOption("binary")));
      }
      return addRequest;

    case MODIFY:
      ModifyRequest modifyRequest = (ModifyRequest) request;
      // The original request is returned untouched when no modification needs the option.
      if (!mustAddBinaryOption(modifyRequest)) {
        return modifyRequest;
      }
      modifyRequest = copyOfModifyRequest(modifyRequest);
      final List<Modification> modifications = modifyRequest.getModifications();
      // ListIterator.set replaces modifications in place, so their order is kept.
      for (final ListIterator<Modification> it = modifications.listIterator(); it.hasNext();) {
        final Modification mod = it.next();
        final Attribute attr = mod.getAttribute();
        final AttributeDescription attrDesc = attr.getAttributeDescription();
        if (attrDesc.getAttributeType().getSyntax().isBerEncodingRequired() && !attrDesc.hasOption("binary")) {
          final Attribute newAttr = renameAttribute(attr, attrDesc.withOption("binary"));
          it.set(new Modification(mod.getModificationType(), newAttr));
        }
      }
      return modifyRequest;
    default:
      return request;
    }
  }
  private List<Attribute> mustAddBinaryOption(AddRequest addRequest) throws LdapException {
    // The list is created only when needed. With nothing to change, the shared immutable empty
    // list is returned.
    List<Attribute> attributesToChange = null;
    for (Attribute attribute : addRequest.getAllAttributes()) {
      final AttributeDescription attrDesc = attribute.getAttributeDescription();
      final boolean hasBinaryOption = attrDesc.hasOption("binary");
      if (attrDesc.getAttributeType().getSyntax().isBerEncodingRequired()) {
        if (!hasBinaryOption) {
          if (attributesToChange == null) {
            attributesToChange = new LinkedList<>();
          }
          attributesToChange.add(attribute);
        }
      } else if (hasBinaryOption) {
        throw newLdapException(UNDEFINED_ATTRIBUTE_TYPE,
                               ERR_ADD_ATTR_IS_INVALID_OPTION.get(addRequest.getName(), attrDesc));
      }
    }
    return attributesToChange != null ? attributesToChange : Collections.<Attribute> emptyList();
  }
  private boolean mustAddBinaryOption(ModifyRequest modifyRequest) throws LdapException {
    for (Modification mod : modifyRequest.getModifications()) {
      final AttributeDescription attrDesc = mod.getAttribute().getAttributeDescription();
      final boolean hasBinaryOption = attrDesc.hasOption("binary");
      if (attrDesc.getAttributeType().getSyntax().isBerEncodingRequired()) {
        if (!hasBinaryOption) {
          return true;
        }
      } else if (hasBinaryOption) {
        throw newLdapException(UNDEFINED_ATTRIBUTE_TYPE,
                               ERR_ADD_ATTR_IS_INVALID_OPTION.get(modifyRequest.getName(), attrDesc));
      }
    }
    return false;
  }

  /**
   * Runs a search request against a backend, capturing its result and forwarding all other
   * responses to the client.
   */
  private final class SearchRequestRunner {
    private final AtomicReference<Result> resultHolder = new AtomicReference<>();

    private Result handleRequest(final Backend<?> backend, final SearchRequest request) {
      try {
        // captureResult holds back the Result and forwards every other response to the client as
        // it arrives.
        backend.handleRequest(requestContext, request, this::captureResult);
        return resultHolder.getPlain();
      } catch (final LdapException e) {
        // A backend exception is turned into a Result so the caller can merge it like any other
        // outcome.
        return e.getResult();
      }
    }

    private void captureResult(final ResponseStream responses) {
      filterResponses(responses.mapOptional(this::captureResult));
    }

    private Response captureResult(final Response response) {
      if (response instanceof Result) {
        resultHolder.setPlain((Result) response);
        // Returning null keeps the Result out of the forwarded stream. The caller sends it after
        // merging.
        return null;
      }
      // forward all other responses
      return response;
    }
  }

  /**
   * Computes the searches to run against the base DNs subordinate to the base DN of the request.
   *
   * @param request Top level search that may have subordinate backends
   * @param subordinateSearches The list of subordinate searches
   * @return true if there are subordinate searches to process
   */
  private boolean computeSubordinateSearches(final SearchRequest request,
      final List<SearchRequest> subordinateSearches) {
    // Base-object searches never span backends.
    if (request.getScope() == SearchScope.BASE_OBJECT) {
      return false;
    }
    final Dn baseDn = request.getName();
    Iterator<Dn> subordinateBaseDns;
    // For a search from the empty DN, the configured subordinate base DNs, when any are set,
    // replace the naming context children.
    if (baseDn.isEmpty() && !coreConfigManager.getSubordinateBaseDNs().isEmpty()) {
      subordinateBaseDns = coreConfigManager.getSubordinateBaseDNs().iterator();
    } else {
      subordinateBaseDns = backends.findNamingContextChildren(baseDn);
    }
    // WHOLE_SUBTREE and SUBORDINATES become WHOLE_SUBTREE. SINGLE_LEVEL becomes BASE_OBJECT.
    final SearchScope newScope = getSubordinateSearchScope(request.getScope());

    while (subordinateBaseDns.hasNext()) {
      final Dn newBaseDn = subordinateBaseDns.next();

      // For a single level search from the global DN,
      // only one-level subordinate suffixes are valid
      if (newScope == SearchScope.BASE_OBJECT && !newBaseDn.parent().equals(baseDn)) {
        continue;
      }

      final SearchRequest subordinateSearch =
          copyOfSearchRequest(request).setName(newBaseDn).setScope(newScope);
      subordinateSearches.add(subordinateSearch);
      // Nested searches are appended to the same list depth first, so a base DN comes before its
      // own subordinates. The return value is not needed here.
      computeSubordinateSearches(subordinateSearch, subordinateSearches);
    }

    // This is true if anything was added, including entries added by the recursive calls.
    return !subordinateSearches.isEmpty();
  }

  private SearchScope getSubordinateSearchScope(final SearchScope currentScope) {
    switch (currentScope.asEnum()) {
    case WHOLE_SUBTREE:
    case SUBORDINATES:
      return SearchScope.WHOLE_SUBTREE;
    case SINGLE_LEVEL:
      return SearchScope.BASE_OBJECT;
    default:
      // BASE_OBJECT returns early in computeSubordinateSearches, so it never reaches this switch.
      throw new IllegalStateException("Unsupported SearchScope: " + currentScope);
    }
  }

  private static Result mergeSubordinateSearchResult(final Result currentResult,
      Result subordinateSearchResult) {
    Result result;

    // The first error wins. Without an error, SUCCESS beats REFERRAL and NO_SUCH_OBJECT, and
    // REFERRAL beats NO_SUCH_OBJECT.
    switch (subordinateSearchResult.getResultCode().asEnum()) {
    case SUCCESS:
      // Any earlier result code is better than success.
      switch (currentResult.getResultCode().asEnum()) {
      case NO_SUCH_OBJECT:
      case REFERRAL:
        // newResult builds a fresh result, so the diagnostic message and controls of both inputs
        // are dropped.
        result = newResult(SUCCESS);
        break;
      default:
        result = copyOfResult(currentResult);
        break;
      }
      break;
    case NO_SUCH_OBJECT:
      result = copyOfResult(currentResult);
      break;
    case REFERRAL:
      switch (currentResult.getResultCode().asEnum()) {
      case NO_SUCH_OBJECT:
        result = newResult(REFERRAL);
        break;
      case REFERRAL:
        // Two referrals merge to SUCCESS.
        result = newResult(SUCCESS);
        break;
      default:
        result = copyOfResult(currentResult);
        break;
      }
      break;
    default:
      // This is a sub-search error. If the current result was
      // success or not found then return the sub-search error
      // as the result. Otherwise, return the current result.
      switch (currentResult.getResultCode().asEnum()) {
      case SUCCESS:
      case NO_SUCH_OBJECT:
      case REFERRAL:
        result = copyOfResult(subordinateSearchResult);
        break;
      default:
        result = copyOfResult(currentResult);
        break;
      }
      break;
    }
    return result;
  }
}
