/*
 * Stand-in for the maker's HTTP library (org.braledex.http.protocol), which cannot be had: an HTTP
 * response.
 */
package org.braledex.http.protocol;

import java.util.Map;
import java.util.TreeMap;

/** An HTTP response: a status, headers and a JSON body. */
public final class Response {
    private final int status;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Object entity;

    public Response(int status, Object entity) {
        this.status = status;
        this.entity = entity;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** Returns the body: JSON as maps, lists, strings, numbers and booleans. */
    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }
}
