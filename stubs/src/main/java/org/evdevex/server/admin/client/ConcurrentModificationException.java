/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.client;

/** Thrown when a managed object was changed or removed by someone else. */
public class ConcurrentModificationException extends Exception {
}
