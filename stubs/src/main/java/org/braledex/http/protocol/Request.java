/*
 * Stand-in for the maker's HTTP library (org.braledex.http.protocol), which cannot be had: an HTTP
 * request.
 */
package org.braledex.http.protocol;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

/** An HTTP request: method, URI, headers (names in any case) and body. */
public final class Request {
    private final String method;
    private final URI uri;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final String entity;

    public Request(String method, URI uri, Map<String, String> headers, String entity) {
        this.method = method;
        this.uri = uri;
        this.headers.putAll(headers);
        this.entity = entity;
    }

    public String getMethod() {
        return method;
    }

    public URI getUri() {
        return uri;
    }

    /** Returns the value of the header, or null. */
    public String getHeader(String name) {
        return headers.get(name);
    }

    public String getEntity() {
        return entity;
    }
}
