/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.client;

/** Thrown when the server rejects a change. */
public class OperationRejectedException extends Exception {
}
