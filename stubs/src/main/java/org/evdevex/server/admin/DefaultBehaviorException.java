/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** Thrown when a property's default values cannot be decoded. */
public class DefaultBehaviorException extends Exception {
}
