/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** The options a property definition can carry. */
public enum PropertyOption {
    /** The property must have a value. */
    MANDATORY,
    /** The property may have more than one value. */
    MULTI_VALUED,
    /** The property is meant for advanced administrators only. */
    ADVANCED
}
