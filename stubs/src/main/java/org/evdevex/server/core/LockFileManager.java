/*
 * Stand-in for the directory server's lock file manager (org.evdevex.server.core), a part of the host
 * that is not in this project: each backend has a lock file, locks/backend-<id>.lock in the instance,
 * that a process holds shared (to read the backend; the process may take it again, and holds it until
 * it released it as often) or exclusive (to replace it). The running server holds the shared lock of
 * each local backend it opened.
 */
package org.evdevex.server.core;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;

/** Locks the backends of the instance of the last initialized server context. */
public final class LockFileManager {
    /** The locks this process holds, with the number of times it took each. */
    private static final Map<Path, Held> LOCKS = new HashMap<>();
    /** The message of the server's own locking of its backends (backend id, reason). */
    static final BiFunction<Object, Object, LocalizableMessage> SERVER_LOCK_ERROR =
            (backendId, reason) -> LocalizableMessage.raw("Backend %s cannot be locked: %s", backendId, reason);

    private LockFileManager() {
    }

    /**
     * Takes the backend's lock for reading; other readers may hold it too.
     *
     * @throws LdapException with the message (backend id, reason) if the lock is held exclusively
     */
    public static void acquireSharedLockForBackend(String backendId, Arg2<Object, Object> errorMessage)
            throws LdapException {
        acquire(backendId, true, errorMessage::get);
    }

    /**
     * Takes the backend's lock alone.
     *
     * @throws LdapException with the message (backend id, reason) if the lock is held
     */
    public static void acquireExclusiveLockForBackend(String backendId, Arg2<Object, Object> errorMessage)
            throws LdapException {
        acquire(backendId, false, errorMessage::get);
    }

    /**
     * Releases the backend's lock that this process holds.
     *
     * @throws LdapException with the message (backend id, reason) if it cannot be released
     */
    public static void releaseBackendLock(String backendId, Arg2<Object, Object> errorMessage) throws LdapException {
        release(backendId, errorMessage::get);
    }

    /** Releases the lock once; the last release of the process gives it up. */
    static synchronized void release(String backendId, BiFunction<Object, Object, LocalizableMessage> errorMessage)
            throws LdapException {
        Path file = lockFile(backendId);
        Held held = LOCKS.get(file);
        if (held != null && held.holds() > 1) {
            LOCKS.put(file, new Held(held.lock(), held.holds() - 1));
        } else if (held != null) {
            LOCKS.remove(file);
            try {
                held.lock().channel().close();
            } catch (IOException e) {
                throw LdapException.newLdapException(ResultCode.OTHER, errorMessage.apply(backendId, e), e);
            }
        }
    }

    /** Takes the lock, or takes again the shared lock that this process holds. */
    static synchronized void acquire(String backendId, boolean shared,
            BiFunction<Object, Object, LocalizableMessage> errorMessage) throws LdapException {
        Path file = lockFile(backendId);
        Held held = LOCKS.get(file);
        if (held != null && shared && held.lock().isShared()) {
            LOCKS.put(file, new Held(held.lock(), held.holds() + 1));
            return;
        }
        FileChannel channel = null;
        try {
            Files.createDirectories(file.getParent());
            channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ,
                    StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock(0, Long.MAX_VALUE, shared);
            if (lock == null || LOCKS.putIfAbsent(file, new Held(lock, 1)) != null) {
                throw new OverlappingFileLockException();
            }
        } catch (IOException | OverlappingFileLockException e) {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException ignored) {
                // The lock was not taken; the channel is of no further use.
            }
            throw LdapException.newLdapException(ResultCode.OTHER, errorMessage.apply(backendId,
                    e instanceof IOException ? e : LocalizableMessage.raw("another process holds its lock")), e);
        }
    }

    private record Held(FileLock lock, int holds) {
    }

    /** Returns the backend's lock file in the instance of the last initialized server context. */
    private static Path lockFile(String backendId) {
        return DirectoryServer.getInstance().getServerContext().getInstanceRoot().resolve("locks")
                .resolve("backend-" + backendId + ".lock").toAbsolutePath();
    }
}
