/*
 * Stand-in for the directory server's backend manager (org.evdevex.server.core), a part of the host
 * that is not in this project: a running server's backends, which it can take offline and bring back.
 */
package org.evdevex.server.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.evdevex.server.api.LocalBackend;

/** The local backends of a running server. */
public final class BackendConfigManager {
    private final Map<String, LocalBackend<?>> backends = new ConcurrentHashMap<>();

    /** Returns the backend with the id, or null. */
    public LocalBackend<?> getLocalBackendById(String backendId) {
        return backends.get(backendId);
    }

    /** Closes the backend, so that its files may be replaced. */
    public void deactivateBackend(String backendId) {
        LocalBackend<?> backend = backends.get(backendId);
        if (backend != null) {
            backend.finalizeBackend();
        }
    }

    /**
     * Opens the backend again.
     *
     * @throws LdapException if it cannot be opened
     */
    public void activateBackend(String backendId) throws LdapException {
        try {
            backends.get(backendId).openBackend();
        } catch (Exception e) {
            throw LdapException.newLdapException(ResultCode.OTHER,
                    LocalizableMessage.raw("Backend %s cannot be opened: %s", backendId, e.getMessage()), e);
        }
    }
}
