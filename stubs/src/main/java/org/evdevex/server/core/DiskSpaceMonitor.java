/*
 * Stand-in for the directory server's disk space monitor (org.evdevex.server.core), a part of the
 * host that is not in this project: one monitor provider for each file system that holds the
 * instance or the files of an enabled local backend, whose entry below cn=disk space monitor,
 * cn=monitor shows the root of the file system, its free space read when the entry is read, and a
 * state computed from that space: full below 1% of the file system's size, low below 5%, else normal.
 */
package org.evdevex.server.core;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.server.BackendCfg;
import org.braledex.opendj.server.config.server.JeBackendCfg;
import org.braledex.opendj.server.config.server.LdifBackendCfg;
import org.braledex.opendj.server.config.server.RootCfg;
import org.evdevex.server.api.MeterRegistryHolder;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;

/** The monitor of the free space of one file system. */
final class DiskSpaceMonitor extends MonitorProvider {
    private final Path root;

    private DiskSpaceMonitor(Path root) {
        this.root = root;
    }

    /**
     * Registers the monitor of each file system that holds the instance or the files of an enabled
     * local backend.
     *
     * @throws ConfigException if a backend's configuration cannot be read
     * @throws IOException if the file system of a path cannot be found
     */
    static void registerDiskSpaceMonitors(ServerContext context) throws ConfigException, IOException {
        Path instance = context.getInstanceRoot().toAbsolutePath();
        List<Path> paths = new ArrayList<>(List.of(instance));
        RootCfg root = context.getRootConfig();
        for (String backendId : root.listBackends()) {
            BackendCfg cfg = root.getBackend(backendId);
            if (cfg.isEnabled() && cfg instanceof JeBackendCfg) {
                paths.add(instance.resolve(((JeBackendCfg) cfg).getDbDirectory()));
            } else if (cfg.isEnabled() && cfg instanceof LdifBackendCfg) {
                paths.add(instance.resolve(((LdifBackendCfg) cfg).getLdifFile()));
            }
        }
        Map<FileStore, Path> roots = new LinkedHashMap<>();
        for (Path path : paths) {
            while (!Files.exists(path)) {
                path = path.getParent();
            }
            FileStore store = Files.getFileStore(path);
            while (path.getParent() != null && Files.getFileStore(path.getParent()).equals(store)) {
                path = path.getParent();
            }
            roots.putIfAbsent(store, path);
        }
        roots.values().forEach(path -> context.registerMonitorProvider(new DiskSpaceMonitor(path)));
    }

    private String getState() {
        long free = root.toFile().getUsableSpace();
        long size = root.toFile().getTotalSpace();
        return free < size / 100 ? "full" : free < size / 20 ? "low" : "normal";
    }

    @Override
    public void bindTo(MeterRegistry parent) {
        registry = new MeterRegistryHolder("disk", parent);
        registry.monitoringGauge("disk-root", () -> root);
        registry.monitoringGauge("disk-state", this::getState);
        registry.monitoringGauge("disk-free", () -> root.toFile().getUsableSpace());
    }

    @Override
    protected Dn computeMonitorInstanceDn() {
        return ConfigConstants.DN_MONITOR_ROOT.child("cn", "disk space monitor").child("cn", root.toString());
    }
}
