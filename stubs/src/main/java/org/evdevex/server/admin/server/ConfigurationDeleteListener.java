/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.server;

/** A listener of children deleted from a server managed object. */
public interface ConfigurationDeleteListener<T> {
}
