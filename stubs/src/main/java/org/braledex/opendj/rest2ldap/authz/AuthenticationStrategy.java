/*
 * Stand-in for the maker's REST to LDAP library (org.braledex.opendj.rest2ldap.authz), which cannot
 * be had: checking a user name and password.
 */
package org.braledex.opendj.rest2ldap.authz;

import io.reactivex.rxjava3.core.Single;

import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;

/** Authenticates a user name and password. */
public interface AuthenticationStrategy {
    /** Returns the security context of the authenticated user, or the failure. */
    Single<SecurityContext> authenticate(String username, String password, Context parentContext);
}
