/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.client;

/** Thrown when the client cannot reach the server. */
public class CommunicationException extends Exception {
}
