/*
 * Stand-in for the changelog of the directory server's replication server
 * (org.evdevex.server.replication.server.changelog.api), a part of the host that is not in this
 * project: a failure of the changelog database.
 */
package org.evdevex.server.replication.server.changelog.api;

import org.braledex.i18n.LocalizableMessage;

/** The changelog database failed. */
public class ChangelogException extends Exception {
    private static final long serialVersionUID = 1L;

    public ChangelogException(LocalizableMessage message, Throwable cause) {
        super(String.valueOf(message), cause);
    }
}
