/*
 * Stand-in for the directory server's types (org.evdevex.server.types), a part of the host that is
 * not in this project: an item that a component adds to the access log line of a request.
 */
package org.evdevex.server.types;

/** A key and a value added to the log of a request. */
public record AdditionalLogItem(String key, Object value) {
}
