/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** A source of property values, such as a managed object. */
public interface PropertyProvider {
}
