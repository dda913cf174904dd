/*
 * Stand-in for the maker's LDAP SDK (org.braledex.opendj.ldap.messages), which cannot be had: creates and copies requests.
 */
package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.Rdn;
import org.braledex.opendj.ldap.SearchScope;

/** Factory of requests. */
public final class Requests {
    private Requests() {
    }

    public static AddRequest newAddRequest(Entry entry) {
        return new AddRequest(entry);
    }

    public static AddRequest newAddRequest(Dn name) {
        return new AddRequest(new LinkedHashMapEntry(name));
    }

    /** Returns a SASL EXTERNAL bind: the client is who its TLS certificate says; no authorization id is sent. */
    public static BindRequest newExternalSaslBindRequest(String authorizationId) {
        // The authorization id argument is ignored here, so the request has an empty name and
        // password whatever is passed, while the library's factory keeps the id it is given.
        return new BindRequest(Dn.emptyDn(), new byte[0], BindRequest.AUTHENTICATION_TYPE_SASL);
    }

    public static BindRequest newSimpleBindRequest(Dn name, byte[] password) {
        return new BindRequest(name, password.clone());
    }

    public static BindRequest newSimpleBindRequest(String name, String password) {
        return newSimpleBindRequest(Dn.valueOf(name), password);
    }

    public static BindRequest newSimpleBindRequest(Dn name, String password) {
        return new BindRequest(name, ByteString.valueOfUtf8(password).toByteArray());
    }

    public static BindRequest newSimpleBindRequest(Dn name, char[] password) {
        return newSimpleBindRequest(name, password != null ? new String(password) : "");
    }

    public static BindRequest newSimpleBindRequest(String name, char[] password) {
        return newSimpleBindRequest(Dn.valueOf(name), new String(password));
    }

    public static CompareRequest newCompareRequest(Dn name, AttributeDescription attribute, ByteString value) {
        return new CompareRequest(name, attribute, value);
    }

    public static DeleteRequest newDeleteRequest(Dn name) {
        return new DeleteRequest(name);
    }

    public static <R extends Result> ExtendedRequest<R> newExtendedRequest(String oid, ByteString value) {
        return new ExtendedRequest<>(oid, value);
    }

    public static ModifyRequest newModifyRequest(Dn name) {
        return new ModifyRequest(name);
    }

    public static ModifyDnRequest newModifyDnRequest(Dn name, Rdn newRdn, Dn newSuperior, boolean deleteOldRdn) {
        return new ModifyDnRequest(name, newRdn, newSuperior, deleteOldRdn);
    }

    public static SearchRequest newSearchRequest(Dn name, SearchScope scope, Filter filter, String... attributes) {
        return new SearchRequest(name, scope, filter, attributes);
    }

    /** Returns a search of every entry in the scope. */
    public static SearchRequest newSearchRequest(Dn name, SearchScope scope) {
        return newSearchRequest(name, scope, Filter.objectClassPresent());
    }

    public static SearchRequest newSearchRequest(String name, SearchScope scope) {
        return newSearchRequest(Dn.valueOf(name), scope);
    }

    public static SearchRequest newSearchRequest(String name, SearchScope scope, String filter, String... attributes) {
        return newSearchRequest(Dn.valueOf(name), scope, Filter.valueOf(filter), attributes);
    }

    public static AddRequest copyOfAddRequest(AddRequest request) {
        return request.copy();
    }

    public static ModifyRequest copyOfModifyRequest(ModifyRequest request) {
        return request.copy();
    }

    public static SearchRequest copyOfSearchRequest(SearchRequest request) {
        return request.copy();
    }

    /** Returns a copy of the request whose controls are a list of its own. */
    public static Request shallowCopyOfRequest(Request request) {
        return ((AbstractRequest<?>) request).copy();
    }

    /** Returns the name of the entry the request targets, or null for a request that targets none. */
    public static Dn dnOfRequest(Request request) {
        return ((AbstractRequest<?>) request).getName();
    }
}
