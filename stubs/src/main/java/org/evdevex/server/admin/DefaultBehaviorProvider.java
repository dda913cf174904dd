/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** How a property behaves when it has no value of its own. */
public abstract class DefaultBehaviorProvider<T> {
}
