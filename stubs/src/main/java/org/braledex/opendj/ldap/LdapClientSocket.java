/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap), which cannot be had: a socket to an
 * LDAP server. Requests are turned into the UnboundID LDAP SDK's and sent over its connection; a
 * result other than success arrives as an LdapException error.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Requests;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.CompareResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultListener;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.messages.AddRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.CompareRequest;
import org.braledex.opendj.ldap.messages.DeleteRequest;
import org.braledex.opendj.ldap.messages.ModifyRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;

/** A socket to an LDAP server. */
public class LdapClientSocket implements AutoCloseable {
    private final LDAPConnection connection;

    /** Makes a socket over the connection; a subclass that sends otherwise passes null. */
    protected LdapClientSocket(LDAPConnection connection) {
        this.connection = connection;
    }

    /** Sends the request: a search's entries, then the result. */
    public Flowable<Response> send(Request request) {
        return Flowable.defer(() -> {
            List<Response> responses = new ArrayList<>();
            Result result = sendNow(request, responses);
            responses.add(result);
            return result.isSuccess() || result.getResultCode() == ResultCode.COMPARE_TRUE
                    || result.getResultCode() == ResultCode.COMPARE_FALSE ? Flowable.fromIterable(responses)
                    : Flowable.error(LdapException.newLdapException(result));
        });
    }

    /** Binds; the socket then acts as the bound user. */
    public Single<Result> bind(BindRequest request) {
        return send(request).lastOrError().cast(Result.class);
    }

    /** Searches; returns the entries found. */
    public Flowable<SearchResultEntry> search(SearchRequest request) {
        return send(request).ofType(SearchResultEntry.class);
    }

    private Result sendNow(Request request, List<Response> responses) {
        try {
            com.unboundid.ldap.sdk.Control[] controls = request.getControls().stream().map(LdapClientSocket::control)
                    .toArray(com.unboundid.ldap.sdk.Control[]::new);
            LDAPResult result;
            String dn = String.valueOf(org.braledex.opendj.ldap.messages.Requests.dnOfRequest(request));
            switch (request.getType()) {
            case SEARCH:
                SearchRequest search = (SearchRequest) request;
                // The request's dereference policy, time limit and types-only flag are not read:
                // this stub always sends never-dereference, no time limit and full values, where
                // an LDAP client sends what the search request holds.
                com.unboundid.ldap.sdk.SearchRequest s = new com.unboundid.ldap.sdk.SearchRequest(
                        (SearchResultListener) null, controls, dn, search.getScope().asUnboundIdScope(),
                        com.unboundid.ldap.sdk.DereferencePolicy.NEVER, search.getSizeLimit(), 0, false,
                        search.getFilter().asUnboundId(), search.getAttributes().toArray(new String[0]));
                SearchResult searchResult = connection.search(s);
                searchResult.getSearchEntries()
                        .forEach(e -> responses.add(Responses.newSearchResultEntry(Entries.fromUnboundIdEntry(e))));
                result = searchResult;
                break;
            case BIND:
                // Any bind that is not simple goes out as a SASL EXTERNAL bind with no
                // credentials, whatever the request names, where an LDAP client sends the
                // request's own mechanism and credentials.
                result = connection.bind(((BindRequest) request).getAuthenticationType()
                        == BindRequest.AUTHENTICATION_TYPE_SIMPLE ? new com.unboundid.ldap.sdk.SimpleBindRequest(dn,
                        ((BindRequest) request).getPassword(), controls)
                        : new com.unboundid.ldap.sdk.EXTERNALBindRequest(controls));
                break;
            case ADD:
                result = connection.add(new com.unboundid.ldap.sdk.AddRequest(
                        Entries.toUnboundIdEntry(((AddRequest) request).toEntry()), controls));
                break;
            case DELETE:
                result = connection.delete(new com.unboundid.ldap.sdk.DeleteRequest(dn, controls));
                break;
            case MODIFY:
                List<com.unboundid.ldap.sdk.Modification> mods = new ArrayList<>();
                for (Modification m : ((ModifyRequest) request).getModifications()) {
                    mods.add(new com.unboundid.ldap.sdk.Modification(
                            com.unboundid.ldap.sdk.ModificationType.valueOf(m.getModificationType().ordinal()),
                            m.getAttribute().getAttributeDescriptionAsString(),
                            m.getAttribute().stream().map(ByteString::toByteArray).toArray(byte[][]::new)));
                }
                result = connection.modify(new com.unboundid.ldap.sdk.ModifyRequest(dn, mods, controls));
                break;
            case COMPARE:
                CompareRequest compare = (CompareRequest) request;
                CompareResult compareResult = connection.compare(new com.unboundid.ldap.sdk.CompareRequest(dn,
                        compare.getAttributeDescription().toString(), compare.getAssertionValue().toByteArray(),
                        controls));
                result = compareResult;
                break;
            default:
                // A request of any type not handled above never reaches the server: this stub
                // answers it locally with unwilling to perform, where an LDAP client sends it to
                // the server.
                return Responses.newResult(ResultCode.UNWILLING_TO_PERFORM)
                        .setDiagnosticMessage("This client does not send " + request.getType() + " requests");
            }
            return result(result);
        } catch (LDAPException e) {
            return result(e.toLDAPResult()).setCause(e);
        }
    }

    private static Result result(LDAPResult ldapResult) {
        return Responses.newResult(ResultCode.valueOf(ldapResult.getResultCode().intValue()))
                .setDiagnosticMessage(ldapResult.getDiagnosticMessage());
    }

    private static com.unboundid.ldap.sdk.Control control(Control control) {
        return new com.unboundid.ldap.sdk.Control(control.getOid(), control.isCritical(),
                control.getValue() == null ? null : new ASN1OctetString(control.getValue().toByteArray()));
    }

    /** Returns the failure that the UnboundID LDAP SDK's exception stands for. */
    static LdapException newLdapException(LDAPException e) {
        return LdapException.newLdapException(result(e.toLDAPResult()).setCause(e));
    }

    @Override
    public void close() {
        connection.close();
    }

    /** Sends the request, as send(request) does; once the handle is cancelled, no further response comes. */
    public Flowable<Response> send(Request request, RequestHandle handle) {
        return send(request).takeWhile(response -> !handle.isCancelled());
    }

    /** Reads the entry with the attributes; a missing entry comes as an EntryNotFoundException error. */
    public Single<SearchResultEntry> readEntry(Dn name, String... attributes) {
        return send(Requests.newSearchRequest(name, SearchScope.BASE_OBJECT, Filter.objectClassPresent(), attributes))
                .ofType(SearchResultEntry.class).firstOrError();
    }

    LDAPConnection connection() {
        return connection;
    }
}
