/*
 * Stand-in for the maker's HTTP library (org.braledex.http.protocol), which cannot be had: an HTTP
 * response.
 */
package org.braledex.http.protocol;

/** An HTTP response: a status and a JSON body. */
public final class Response {
    private final int status;
    private Object entity;

    public Response(int status, Object entity) {
        this.status = status;
        this.entity = entity;
    }

    public int getStatus() {
        return status;
    }

    /** Returns the body: JSON as maps, lists, strings, numbers and booleans. */
    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }
}
