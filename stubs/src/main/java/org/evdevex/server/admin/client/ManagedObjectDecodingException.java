/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.client;

/** Thrown when a managed object cannot be decoded. */
public class ManagedObjectDecodingException extends Exception {
}
