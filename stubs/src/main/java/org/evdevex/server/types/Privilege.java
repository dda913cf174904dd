/*
 * Stand-in for the directory server's types (org.evdevex.server.types), a part of the host that is
 * not in this project: the privileges a user entry may hold, named by its ds-privilege-name values.
 */
package org.evdevex.server.types;

import java.util.Locale;

/** A privilege of a user. */
public enum Privilege {
    /** Requests are not checked by access control. */
    BYPASS_ACL,
    /** Requests may run as another user, through the proxied authorization control. */
    PROXIED_AUTH;

    /** Returns the name of the privilege in entries, such as "bypass-acl". */
    public String getName() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
