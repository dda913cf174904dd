/*
 * Stand-in for the replication protocol of the directory server (org.evdevex.server.replication.protocol),
 * a part of the host that is not in this project: a peer that speaks an older protocol than the one supported.
 */
package org.evdevex.server.replication.protocol;

/** Thrown when a peer speaks an older protocol than the one supported. */
public class NotSupportedOldVersionPDUException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotSupportedOldVersionPDUException(String message) {
        super(message);
    }
}
