/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** A property with no value of its own has no value at all. */
public final class UndefinedDefaultBehaviorProvider<T> extends DefaultBehaviorProvider<T> {
}
