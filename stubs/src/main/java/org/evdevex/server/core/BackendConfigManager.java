/*
 * Stand-in for the directory server's backend manager (org.evdevex.server.core), a part of the host
 * that is not in this project: a running server's backends by id and by base DN, which it can take
 * offline and bring back; a backend taken offline gives up its shared lock, and takes it again when it
 * is brought back.
 */
package org.evdevex.server.core;

import java.util.Set;
import java.util.TreeSet;
import org.braledex.util.Pair;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.evdevex.server.api.Backend;
import org.evdevex.server.api.LocalBackend;

/** The backends of a running server. */
public final class BackendConfigManager {
    private final Map<String, LocalBackend<?>> backends = new ConcurrentHashMap<>();
    private final Map<Dn, Backend<?>> backendsByBaseDn = new ConcurrentSkipListMap<>();

    /** Makes the backend serve its base DNs. */
    public void registerBackend(Backend<?> backend) {
        if (backend instanceof LocalBackend) {
            backends.put(backend.getBackendID(), (LocalBackend<?>) backend);
        }
        backend.getBaseDNs().forEach(dn -> backendsByBaseDn.put(dn, backend));
    }

    /** Closes the local backends and releases their locks. */
    public void shutdownBackends() {
        backends.keySet().forEach(this::deactivateBackend);
    }

    /** Returns the local backends. */
    public Collection<LocalBackend<?>> getLocalBackends() {
        return backends.values();
    }

    /** Returns the backend with the id, or null. */
    public LocalBackend<?> getLocalBackendById(String backendId) {
        return backends.get(backendId);
    }

    /** Returns the backend of the root DSE, whose base DN is the empty name. */
    public Backend<?> getRootDSEBackend() {
        return backendsByBaseDn.get(Dn.emptyDn());
    }

    /** Returns the backend whose base DN is the name, or null. */
    public Backend<?> getBackendWithBaseDn(Dn baseDn) {
        return backendsByBaseDn.get(baseDn);
    }

    /**
     * Returns the backend that holds the entry of the name, the one of its nearest base DN, or null;
     * for the empty name, the root DSE's backend.
     */
    public Backend<?> findBackendForEntry(Dn name) {
        if (name.isEmpty()) {
            return getRootDSEBackend();
        }
        for (Dn dn = name; dn != null && !dn.isEmpty(); dn = dn.parent()) {
            Backend<?> backend = backendsByBaseDn.get(dn);
            if (backend != null) {
                return backend;
            }
        }
        return null;
    }

    /**
     * Returns the base DNs just below the name, with no other base DN between: below the empty name,
     * the base DNs of the public backends that have no base DN above them.
     */
    public Iterator<Dn> findNamingContextChildren(Dn name) {
        List<Dn> children = backendsByBaseDn.keySet().stream()
                .filter(dn -> !dn.equals(name) && dn.isInScopeOf(name))
                .filter(dn -> !name.isEmpty() || backendsByBaseDn.get(dn).isPublicBackend())
                .filter(dn -> { // no base DN between the name and this one
                    for (Dn parent = dn.parent(); parent != null && !parent.equals(name); parent = parent.parent()) {
                        if (backendsByBaseDn.containsKey(parent)) {
                            return false;
                        }
                    }
                    return true;
                }).collect(Collectors.toList());
        return children.iterator();
    }

    /** Closes the backend and releases its lock, so that its files may be replaced. */
    public void deactivateBackend(String backendId) {
        LocalBackend<?> backend = backends.get(backendId);
        if (backend != null) {
            backend.finalizeBackend();
            try {
                LockFileManager.release(backendId, LockFileManager.SERVER_LOCK_ERROR);
            } catch (LdapException e) {
                // The lock goes with the lock file's channel when the process ends.
            }
        }
    }

    /**
     * Opens the backend again.
     *
     * @throws LdapException if it cannot be opened
     */
    public void activateBackend(String backendId) throws LdapException {
        try {
            LockFileManager.acquire(backendId, true, LockFileManager.SERVER_LOCK_ERROR);
            backends.get(backendId).openBackend();
        } catch (Exception e) {
            throw LdapException.newLdapException(ResultCode.OTHER,
                    LocalizableMessage.raw("Backend %s cannot be opened: %s", backendId, e.getMessage()), e);
        }
    }

    /** Makes the backend serve the base DNs in place of those it served; returns both, the old first. */
    public synchronized Pair<Set<Dn>, Set<Dn>> registerBaseDNs(Backend<?> backend, Set<Dn> baseDns) {
        Set<Dn> old = new TreeSet<>();
        backendsByBaseDn.entrySet().removeIf(e -> e.getValue() == backend && old.add(e.getKey()));
        baseDns.forEach(dn -> backendsByBaseDn.put(dn, backend));
        return Pair.of(old, new TreeSet<>(baseDns));
    }
}
