package org.evdevex.server.protocols.http.authz;

import java.util.Map;

import org.braledex.http.protocol.Response;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** Answers an HTTP request whose proxied authorization failed. */
final class InternalProxyAuthzFilter
{
  private InternalProxyAuthzFilter()
  {
  }

  /**
   * Returns the response to a failure: 401 for bad credentials or a bad DN, 403 for missing
   * rights, 404 for an unknown entry, 500 otherwise; its JSON body holds the code and the message.
   */
  static Promise<Response, NeverThrowsException> asErrorResponse(final LdapException e)
  {
    final int status;
    switch (e.getResultCode())
    {
    case INVALID_CREDENTIALS:
    case INVALID_DN_SYNTAX:
      status = 401;
      break;
    case INSUFFICIENT_ACCESS_RIGHTS:
      status = 403;
      break;
    case NO_SUCH_OBJECT:
      status = 404;
      break;
    default:
      status = 500;
      break;
    }
    return Promises.newResultPromise(new Response(status, Map.of("code", status, "message", e.getMessage())));
  }
}
