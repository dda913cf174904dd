/*
 * Stand-in for the directory server's database backend (org.evdevex.server.backends.jeb), a part of
 * the host that is not in this project, whose class the configuration of a je-backend names: it keeps
 * its data as files in <db-directory>/<backend-id> of the instance, its entries in the LDIF file
 * <backend-id>.ldif there, and backs the files up and restores them as they are.
 */
package org.evdevex.server.backends.jeb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.server.config.server.JeBackendCfg;
import org.evdevex.server.backends.LDIFBackend;
import org.evdevex.server.backup.BackendFile;
import org.evdevex.server.backup.BackupManager;
import org.evdevex.server.backup.Backupable;
import org.evdevex.server.core.ServerContext;
import org.evdevex.server.monitors.LocalBackendMonitor;

/** A local backend whose data is the files of its directory. */
public class BackendImpl extends LDIFBackend<JeBackendCfg> implements Backupable {
    private Path directory;

    @Override
    public void configureBackend(JeBackendCfg cfg, ServerContext serverContext) {
        directory = serverContext.getInstanceRoot().resolve(cfg.getDbDirectory()).resolve(getBackendID());
        configure(serverContext, directory.resolve(getBackendID() + ".ldif"), cfg.getBaseDn());
    }

    @Override
    public boolean supports(BackendOperation backendOperation) {
        return true;
    }

    @Override
    public Path getDirectory() {
        return directory;
    }

    /** Returns the regular files of the directory, none if it does not exist. */
    @Override
    public BackupManager.CountedIterator<BackendFile> getBackendFiles() throws IOException {
        if (!Files.isDirectory(directory)) {
            return new BackupManager.FixedBackendIterator<>(List.of());
        }
        try (Stream<Path> files = Files.list(directory)) {
            return new BackupManager.FixedBackendIterator<>(files.filter(Files::isRegularFile).sorted()
                    .map(BackendFile::newBackendFile).collect(Collectors.toList()));
        }
    }

    /** Returns the monitor of a database backend, whose entry has the object class ds-monitor-backend-db. */
    @Override
    protected LocalBackendMonitor<?> newBackendMonitor() {
        return new LocalBackendMonitor<>(this, getServerContext()) {
            @Override
            protected void addMonitorObjectClassNames(Attribute ocAttr) {
                super.addMonitorObjectClassNames(ocAttr);
                ocAttr.add("ds-monitor-backend-db");
            }
        };
    }
}
