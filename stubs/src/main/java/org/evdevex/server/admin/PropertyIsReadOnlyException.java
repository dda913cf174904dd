/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** Thrown when a read-only property is given a value. */
public class PropertyIsReadOnlyException extends RuntimeException {
}
