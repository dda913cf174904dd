package org.evdevex.server.authorization.policy;

import com.braledex.opendj.util.Predicate;

import java.util.List;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.AttributeFilter;
import org.braledex.opendj.ldap.Ava;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.Modification;
import org.braledex.opendj.ldap.Rdn;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.controls.AssertionRequestControl;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.PostReadResponseControl;
import org.braledex.opendj.ldap.controls.PreReadResponseControl;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.CompareRequest;
import org.braledex.opendj.ldap.messages.DeleteRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ModifyDnRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.server.config.meta.GlobalAccessControlPolicyCfgDefn;
import org.braledex.opendj.server.core.ConnectionContext;
import org.braledex.opendj.server.core.RequestContext;
import org.braledex.services.context.Context;
import org.evdevex.server.types.Privilege;

/**
 * Global access control. Based on configuration, it will allow or reject access to various
 * features/controls/extended operations, etc.
 */
public final class AccessController {
    /**
     * The list of policies is null, but it is never read because checkRequest returns on identity
     * with this instance first.
     */
    static final AccessController DISABLED = new AccessController(null, Schema.getEmptySchema());

    /** All policies managed by this instance. */
    private final List<GlobalPolicy> allPolicies;
    private final Schema schema;
    private final DecodeOptions decodeOptions;

    /** The following mutable state is kept for the request currently being processed. */
    private Context context;
    /** Client policies for the current AccessController running instance.*/
    private List<GlobalPolicy> clientPolicies;
    /** Whether response messages need to be checked. */
    private boolean mustCheckResponses = false;

    AccessController(final List<GlobalPolicy> allPolicies, final Schema schema) {
        this.allPolicies = allPolicies;
        this.schema = schema;
        // Decoding controls against the server schema allows filter and entry attribute
        // descriptions to be resolved.
        decodeOptions = new DecodeOptions().setSchema(schema);
    }

    static AccessController disabled() {
        return DISABLED;
    }

    // IMPLEMENTATION NOTE: following method is not thread safe, should not be called in multiple threads
    // simultaneously.
    public Request checkRequest(final RequestContext context, final Request request) throws LdapException {
        // Reset state from previous request.
        mustCheckResponses = false;

        if (this == DISABLED) {
            return request;
        }

        // Check for BYPASS_ACL privilege, allow bypassing
        if (context.hasPrivilege(Privilege.BYPASS_ACL)) {
            return request;
        }

        // Do quick evaluation of policies based on client, discard policies which do not apply for this client.
        clientPolicies = filterOrReject(Predicates.IS_CLIENT_ALLOWED, allPolicies,
                context.asContext(ConnectionContext.class));

        // If supplied policies allow everything, simply return request as such
        if (Predicates.matchesAny(Predicates.IS_ALLOW_ALL, clientPolicies, null)) {
            return request;
        }

        // Check / filter out the request controls.
        final Request filteredRequest = checkAndFilterRequestControls(clientPolicies, context, request);

        // Handle various types of operations.
        switch (request.getType()) {
            case ADD:
                checkAddRequest(clientPolicies, context, (AddRequest) filteredRequest);
                break;
            case COMPARE:
                checkCompareRequest(clientPolicies, context, (CompareRequest) filteredRequest);
                break;
            case DELETE:
                checkDeleteRequest(clientPolicies, context, (DeleteRequest) filteredRequest);
                break;
            case EXTENDED:
                checkExtendedRequest(clientPolicies, (ExtendedRequest<?>) filteredRequest);
                break;
            case MODIFY:
                checkModifyRequest(clientPolicies, context, (ModifyRequest) filteredRequest);
                break;
            case MODIFYDN:
                checkModifyDnRequest(clientPolicies, context, (ModifyDnRequest) filteredRequest);
                break;
            case SEARCH:
                checkSearchRequest(clientPolicies, context, (SearchRequest) filteredRequest);
                break;
            // Other request types get only the client and control checks.
            default:
                break;
        }
        // Set only after every check has passed, so a rejected request leaves filterResponse
        // passing responses through untouched. The bypass and allow-all early returns also leave
        // it false, so their responses are not filtered either.
        mustCheckResponses = true;
        // Kept together with clientPolicies so filterResponse can work out read access for the DN
        // of each returned entry or control entry.
        this.context = context;
        return filteredRequest;
    }

    private Request checkAndFilterRequestControls(final List<GlobalPolicy> policies, final Context context,
            final Request request) throws LdapException {
        // Fast path: with no controls, the original request is returned unchanged.
        if (request.getControls().isEmpty()) {
            return request;
        }

        Request requestWithFilteredControls = request;
        for (final Control control : request.getControls()) {
            if (!isControlPermitted(policies, context, request, control)) {
                // A critical control that is not permitted rejects the whole request. A
                // non-critical one is silently dropped and the operation goes ahead without it.
                if (control.isCritical()) {
                    throw insufficientAccessRights();
                } else {
                    // Copy on the first removal only, so the caller's request is never modified
                    // and later removals reuse the same copy.
                    if (requestWithFilteredControls == request) {
                        requestWithFilteredControls = Requests.shallowCopyOfRequest(request);
                    }
                    requestWithFilteredControls = requestWithFilteredControls.removeControls(control.getOid());
                }
            }
        }

        return requestWithFilteredControls;
    }

    private boolean isControlPermitted(final List<GlobalPolicy> policies, final Context context, final Request request,
            final Control control) throws LdapException {
        if (!Predicates.matchesAny(Predicates.IS_ALLOWED_CONTROL, policies, control.getOid())) {
            return false;
        }

        // Only the assertion control needs further checks
        if (!control.getOid().equals("1.3.6.1.1.12")) {
            return true;
        }

        // Check assertion filter for read access
        final AssertionRequestControl assertion;
        try {
            assertion = AssertionRequestControl.DECODER.decodeControl(control, decodeOptions);
        } catch (final DecodeException e) {
            // A malformed assertion value is reported as a protocol error, not as an access
            // failure.
            throw LdapException.newLdapException(ResultCode.PROTOCOL_ERROR, e);
        }
        final Dn targetDn = Requests.dnOfRequest(request);
        final List<GlobalPolicy> readPolicies = filterReadOrReject(policies, Predicates.userDn(context), targetDn);
        return isSearchFilterAllowed(readPolicies, assertion.getFilter());
    }

    private void checkAddRequest(final List<GlobalPolicy> policies, final Context context, final AddRequest request)
            throws LdapException {
        final List<GlobalPolicy> writePolicies =
                filterWriteOrReject(policies, request.getName(), Predicates.userDn(context));
        // One disallowed attribute rejects the entire add.
        for (final Attribute attr : request.getAllAttributes()) {
            rejectIfNoMatch(Predicates.IS_ALLOWED_ATTRIBUTE, writePolicies, attr.getAttributeDescription());
        }
    }

    /** Filter policies which are granting write permission to given user for specified target Dn. */
    private List<GlobalPolicy> filterWriteOrReject(final List<GlobalPolicy> policies, final Dn targetDn,
            final Dn userDn) throws LdapException {
        return filterOrReject(Predicates.hasTargetAndPermission(targetDn,
                GlobalAccessControlPolicyCfgDefn.Permission.WRITE, userDn), policies, null);
    }

    private void checkCompareRequest(final List<GlobalPolicy> policies, final Context context,
            final CompareRequest request) throws LdapException {
        final List<GlobalPolicy> readPolicies =
                filterReadOrReject(policies, Predicates.userDn(context), request.getName());
        rejectIfNoMatch(Predicates.IS_ALLOWED_ATTRIBUTE, readPolicies, request.getAttributeDescription());
    }

    /** Filter policies which are granting read permission to given user for specified target Dn. */
    private List<GlobalPolicy> filterReadOrReject(final List<GlobalPolicy> policies, final Dn userDn, final Dn targetDn)
            throws LdapException {
        return filterOrReject(Predicates.hasTargetAndPermission(targetDn,
                GlobalAccessControlPolicyCfgDefn.Permission.READ, userDn), policies, null);
    }

    private void checkDeleteRequest(final List<GlobalPolicy> policies, final Context context,
            final DeleteRequest request) throws LdapException {
        // Delete needs only write permission on the target DN. No attribute checks are made.
        filterWriteOrReject(policies, request.getName(), Predicates.userDn(context));
    }

    private void checkExtendedRequest(final List<GlobalPolicy> policies, final ExtendedRequest<?> request)
            throws LdapException {
        rejectIfNoMatch(Predicates.IS_ALLOWED_EXTOP, policies, request.getOid());
    }

    private void checkModifyRequest(final List<GlobalPolicy> policies, final Context context,
            final ModifyRequest request) throws LdapException {
        final List<GlobalPolicy> writePolicies =
                filterWriteOrReject(policies, request.getName(), Predicates.userDn(context));
        // Every modification type, including deletes, needs write access to its attribute.
        for (final Modification modification : request.getModifications()) {
            final AttributeDescription attribute = modification.getAttribute().getAttributeDescription();
            rejectIfNoMatch(Predicates.IS_ALLOWED_ATTRIBUTE, writePolicies, attribute);
        }
    }

    private void checkModifyDnRequest(final List<GlobalPolicy> policies, final Context context,
            final ModifyDnRequest request) throws LdapException {
        final Dn targetDn = request.getName();
        final Rdn newRdn = request.getNewRdn();
        final Dn userDn = Predicates.userDn(context);

        // Check current entry write access
        final List<GlobalPolicy> writePolicies = filterWriteOrReject(policies, targetDn, userDn);

        // Check new entry write access
        final Dn newTargetDn = targetDn.rename(newRdn, request.getNewSuperior());
        // The result is discarded. This call only rejects when no policy grants write on the
        // renamed DN.
        filterWriteOrReject(policies, newTargetDn, userDn);

        // Check RDN attributes & deleteOldRDN flag
        final Rdn oldRdn = targetDn.rdn();
        // When the RDN is unchanged, only DN-level write access is checked. Attribute checks use
        // the policies of the current target, not the new one.
        if (!oldRdn.equals(newRdn)) {
            // RDN modified, check attributes
            // Created RDN attributes are also checked for write access.
            checkRdnAttributesAllowed(writePolicies, newRdn);
            // Check for delete old RDN's attributes - if deleteOldRDN flag is true
            if (request.isDeleteOldRdn()) {
                // Old RDN values are removed from the entry only when deleteOldRdn is set, so only
                // then do their attributes need write access.
                checkRdnAttributesAllowed(writePolicies, oldRdn);
            }
        }
    }

    private void checkRdnAttributesAllowed(final List<GlobalPolicy> policies, final Rdn rdn) throws LdapException {
        for (final Ava ava : rdn) {
            rejectIfNoMatch(Predicates.IS_ALLOWED_ATTRIBUTE, policies, ava.getAttributeType().toAttributeDescription());
        }
    }

    private void checkSearchRequest(final List<GlobalPolicy> policies, final Context context,
            final SearchRequest request) throws LdapException {
        final List<GlobalPolicy> readPolicies =
                filterReadOrReject(policies, Predicates.userDn(context), request.getName());
        if (!isSearchFilterAllowed(readPolicies, request.getFilter())) {
            throw insufficientAccessRights();
        }
    }

    public Response filterResponse(final Response response) {
        if (!mustCheckResponses) {
            return response;
        }

        // Construct a new response by filtering out attributes according to read access to apply.
        List<GlobalPolicy> readAccessPolicies = null;
        Response transformedResponse = response;
        if (response instanceof SearchResultEntry) {
            final SearchResultEntry entry = (SearchResultEntry) response;
            // This does not reject on an empty result, unlike filterReadOrReject. An empty list is
            // handled by the caller.
            readAccessPolicies = filterReadAccess(clientPolicies, context, entry.getName());

            // A null return means the entry must not be sent. Callers have to handle null.
            if (readAccessPolicies.isEmpty()) {
                // No read access at all, drop the entry
                return null;
            }

            // A new response is built from the filtered view, so the original controls have to be
            // copied onto it.
            transformedResponse = Responses.newSearchResultEntry(filterEntry(readAccessPolicies, entry));
            transformedResponse.addControls(response.getControls());
        }

        // Filter out read controls.
        if (transformedResponse.containsControl("1.3.6.1.1.13.1")) {
            try {
                final PreReadResponseControl control = transformedResponse.getControl(
                        PreReadResponseControl.DECODER, decodeOptions);
                final Entry controlEntry = control.getEntry();
                // The policy set is computed at most once per response. For a search entry it
                // comes from the entry's DN, otherwise from the first decoded control entry's DN,
                // and it is reused for both read controls.
                if (readAccessPolicies == null) {
                    readAccessPolicies = filterReadAccess(clientPolicies, context, controlEntry.getName());
                }
                // The control is always removed and is added back, with a filtered entry, only
                // when some read policy applies. With no read access the client gets no pre-read
                // entry at all.
                transformedResponse.removeControls("1.3.6.1.1.13.1");
                if (!readAccessPolicies.isEmpty()) {
                    final Entry filteredEntry = filterEntry(readAccessPolicies, controlEntry);
                    transformedResponse.addControl(PreReadResponseControl.newControl(filteredEntry));
                }
            } catch (final DecodeException e) {
                // Decode failure, bypass control filtering.
            }
        }
        if (transformedResponse.containsControl("1.3.6.1.1.13.2")) {
            try {
                final PostReadResponseControl control = transformedResponse.getControl(
                        PostReadResponseControl.DECODER, decodeOptions);
                final Entry controlEntry = control.getEntry();
                if (readAccessPolicies == null) {
                    readAccessPolicies = filterReadAccess(clientPolicies, context, controlEntry.getName());
                }
                transformedResponse.removeControls("1.3.6.1.1.13.2");
                if (!readAccessPolicies.isEmpty()) {
                    final Entry filteredEntry = filterEntry(readAccessPolicies, controlEntry);
                    transformedResponse.addControl(PostReadResponseControl.newControl(filteredEntry));
                }
            } catch (final DecodeException e) {
                // Decode failure, bypass control filtering.
            }
        }

        return transformedResponse;
    }

    private List<GlobalPolicy> filterReadAccess(final List<GlobalPolicy> policies, final Context context,
            final Dn targetDn) {
        return Predicates.filter(Predicates.hasTargetAndPermission(targetDn,
                GlobalAccessControlPolicyCfgDefn.Permission.READ, Predicates.userDn(context)), policies, null);
    }

    private Entry filterEntry(final List<GlobalPolicy> readAccessPolicies, final Entry entry) {
        // All user and operational attributes are included first, then each is kept only if at
        // least one read policy allows it.
        final AttributeFilter attributeFilter = new AttributeFilter()
                .includeAllUserAttributes(true)
                .includeAllOperationalAttributes(true)
                .filterAttributes(
                        attribute -> Predicates.matchesAny(Predicates.IS_ALLOWED_ATTRIBUTE, readAccessPolicies,
                                attribute.getAttributeDescription()));
        return attributeFilter.filteredViewOf(entry);
    }

    /** Search filter is partially filtered, returns false on first match disallowing read to one of its attribute. */
    private boolean isSearchFilterAllowed(final List<GlobalPolicy> policies, final Filter filter) {
        // AND and OR both require every sub-filter to be allowed, so an OR over one forbidden
        // attribute is rejected. NOT checks its inner filter. Unrecognized filters pass.
        switch (filter.getFilterType()) {
            case AND:// Handle composite filter
            case OR:
                for (final Filter subFilter : filter.getSubFilters()) {
                    if (!isSearchFilterAllowed(policies, subFilter)) {
                        return false;
                    }
                }
                return true;
            case NOT: // Handle sub-filter
                return isSearchFilterAllowed(policies, filter.getNotSubFilter());
            case UNRECOGNIZED:
                return true;
            case EQUALITY:
            case GREATER_OR_EQUAL:
            case LESS_OR_EQUAL:
            case APPROXIMATE:
                // Handle attribute filters
            case PRESENT:
            case SUBSTRINGS:
            case EXTENSIBLE:
            // Any other filter type is treated as an attribute filter.
            default:
                final String attributeName = filter.getAttributeDescription();
                // A filter with no attribute description, such as an extensible match with only a
                // matching rule, is allowed.
                return attributeName == null
                        || Predicates.matchesAny(Predicates.IS_ALLOWED_ATTRIBUTE, policies,
                                AttributeDescription.valueOf(attributeName, schema));
        }
    }

    /** Returns the filtered policies, failing with a {@link ResultCode#INSUFFICIENT_ACCESS_RIGHTS} if
     * the resulting set of policies is empty. */
    private <M, P> List<M> filterOrReject(final Predicate<M, P> p, final List<M> values, final P param)
            throws LdapException {
        final List<M> filtered = Predicates.filter(p, values, param);
        if (filtered.isEmpty()) {
            throw insufficientAccessRights();
        }
        return filtered;
    }

    private <M, P> void rejectIfNoMatch(final Predicate<M, P> p, final List<M> values, final P param)
            throws LdapException {
        if (!Predicates.matchesAny(p, values, param)) {
            throw insufficientAccessRights();
        }
    }

    /**
     * This returns the exception rather than throwing it, so callers must write "throw".
     */
    private LdapException insufficientAccessRights() {
        return LdapException.newLdapException(ResultCode.INSUFFICIENT_ACCESS_RIGHTS);
    }
}
