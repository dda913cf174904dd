/* Stand-in for a class of the directory server host (its types), which cannot be had. */
package org.evdevex.server.types;

/** A distinguished name. */
public final class DN {
}
