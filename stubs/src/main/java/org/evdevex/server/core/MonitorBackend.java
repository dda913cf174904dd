/*
 * Stand-in for the directory server (org.evdevex.server.core), the host program that is not in this
 * project: the backend of cn=monitor, whose entries are rendered from the registered monitor
 * providers, below a root entry that tells about the server itself.
 */
package org.evdevex.server.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.LongSupplier;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedHashMapEntry;
import org.braledex.opendj.ldap.GeneralizedTime;
import org.evdevex.server.api.MonitorProvider;
import org.evdevex.server.config.ConfigConstants;

/** The backend of cn=monitor. */
final class MonitorBackend extends ServerBackend {
    private final ServerContext serverContext;
    private final String fullVersion;
    private final LongSupplier currentConnections;
    private final long startTime = System.currentTimeMillis();

    MonitorBackend(ServerContext serverContext, String fullVersion, LongSupplier currentConnections) {
        super("monitor", ConfigConstants.DN_MONITOR_ROOT);
        this.serverContext = serverContext;
        this.fullVersion = fullVersion;
        this.currentConnections = currentConnections;
    }

    /** Returns the root entry, each provider's entry, and an entry for each name between them. */
    @Override
    Collection<Entry> getEntries() {
        Map<Dn, Entry> entries = new TreeMap<>();
        Entry root = branch(ConfigConstants.DN_MONITOR_ROOT).addAttribute("objectClass", "ds-monitor-server")
                .addAttribute("ds-mon-system-name", hostName())
                .addAttribute("ds-mon-full-version", fullVersion)
                .addAttribute("ds-mon-install-path", DirectoryServer.getInstance().getInstallRoot())
                .addAttribute("ds-mon-instance-path", serverContext.getInstanceRoot())
                .addAttribute("ds-mon-start-time", GeneralizedTime.valueOf(startTime))
                .addAttribute("ds-mon-current-connections", currentConnections.getAsLong());
        try {
            root.addAttribute("ds-mon-server-id", serverContext.getRootConfig().getGlobalConfiguration().getServerId());
        } catch (Exception e) {
            // A configuration without a server id shows none.
        }
        entries.put(root.getName(), root);
        for (MonitorProvider provider : serverContext.getMonitorProviders()) {
            Entry entry = provider.getMonitorEntry();
            entries.put(entry.getName(), entry);
            for (Dn dn = entry.getName().parent(); dn.isInScopeOf(ConfigConstants.DN_MONITOR_ROOT); dn = dn.parent()) {
                entries.putIfAbsent(dn, branch(dn));
            }
        }
        return entries.values();
    }

    private static Entry branch(Dn dn) {
        return new LinkedHashMapEntry(dn).addAttribute("objectClass", "top", "ds-monitor")
                .addAttribute(dn.rdn().getFirstAva().getAttributeType().getNameOrOid(),
                        dn.rdn().getFirstAva().getAttributeValue());
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }
}
