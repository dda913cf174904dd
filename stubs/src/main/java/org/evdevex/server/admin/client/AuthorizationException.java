/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.client;

/** Thrown when the client may not perform an operation. */
public class AuthorizationException extends Exception {
}
