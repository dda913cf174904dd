/*
 * Stand-in for the maker's services library (org.braledex.services.context), which cannot be had:
 * who a request was authenticated as, and what it is authorized as.
 */
package org.braledex.services.context;

import java.util.Map;

/** The identity of an authenticated request: what it is authorized as (its user name is not kept). */
public final class SecurityContext extends AbstractContext {
    private final Map<String, Object> authorization;

    public SecurityContext(Context parent, String authenticationId, Map<String, Object> authorization) {
        super(parent);
        this.authorization = authorization;
    }

    /** Returns what the request is authorized as, for example its "dn". */
    public Map<String, Object> getAuthorization() {
        return authorization;
    }
}
