/*
 * Stand-in for the directory server's lock file manager (org.evdevex.server.core), a part of the host
 * that is not in this project: each backend has a lock file, locks/backend-<id>.lock in the instance,
 * that a process holds shared (to read the backend) or exclusive (to replace it).
 */
package org.evdevex.server.core;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizableMessageDescriptor.Arg2;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;

/** Locks the backends of the instance of the last initialized server context. */
public final class LockFileManager {
    private static final Map<String, FileLock> LOCKS = new ConcurrentHashMap<>();

    private LockFileManager() {
    }

    /**
     * Takes the backend's lock for reading; other readers may hold it too.
     *
     * @throws LdapException with the message (backend id, reason) if the lock is held exclusively
     */
    public static void acquireSharedLockForBackend(String backendId, Arg2<Object, Object> errorMessage)
            throws LdapException {
        acquire(backendId, true, errorMessage);
    }

    /**
     * Takes the backend's lock alone.
     *
     * @throws LdapException with the message (backend id, reason) if the lock is held
     */
    public static void acquireExclusiveLockForBackend(String backendId, Arg2<Object, Object> errorMessage)
            throws LdapException {
        acquire(backendId, false, errorMessage);
    }

    /**
     * Releases the backend's lock that this process holds.
     *
     * @throws LdapException with the message (backend id, reason) if it cannot be released
     */
    public static void releaseBackendLock(String backendId, Arg2<Object, Object> errorMessage) throws LdapException {
        FileLock lock = LOCKS.remove(backendId);
        if (lock != null) {
            try {
                lock.channel().close();
            } catch (IOException e) {
                throw LdapException.newLdapException(ResultCode.OTHER, errorMessage.get(backendId, e), e);
            }
        }
    }

    private static void acquire(String backendId, boolean shared, Arg2<Object, Object> errorMessage)
            throws LdapException {
        FileChannel channel = null;
        try {
            Path locks = DirectoryServer.getInstance().getServerContext().getInstanceRoot().resolve("locks");
            Files.createDirectories(locks);
            channel = FileChannel.open(locks.resolve("backend-" + backendId + ".lock"), StandardOpenOption.CREATE,
                    StandardOpenOption.READ, StandardOpenOption.WRITE);
            FileLock lock = channel.tryLock(0, Long.MAX_VALUE, shared);
            if (lock == null || LOCKS.putIfAbsent(backendId, lock) != null) {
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
            throw LdapException.newLdapException(ResultCode.OTHER, errorMessage.get(backendId,
                    e instanceof IOException ? e : LocalizableMessage.raw("another process holds its lock")), e);
        }
    }
}
