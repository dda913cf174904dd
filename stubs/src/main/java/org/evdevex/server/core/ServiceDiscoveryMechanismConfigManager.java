/*
 * Stand-in for the directory server's manager of service discovery mechanisms
 * (org.evdevex.server.core), a part of the host that is not in this project: it creates each
 * mechanism of the configuration, by its Java class, when it is first asked for.
 */
package org.evdevex.server.core;

import java.util.HashMap;
import java.util.Map;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.server.ServiceDiscoveryMechanismCfg;
import org.evdevex.server.discovery.ServiceDiscoveryMechanism;

/** The service discovery mechanisms of the server, by name. */
public final class ServiceDiscoveryMechanismConfigManager {
    private final ServerContext serverContext;
    private final Map<String, ServiceDiscoveryMechanism<?>> mechanisms = new HashMap<>();

    ServiceDiscoveryMechanismConfigManager(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    /**
     * Returns the initialized mechanism of the name, or of the DN of its entry, or null when the
     * configuration has none.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized ServiceDiscoveryMechanism<?> getMechanism(String nameOrDn) {
        String name = nameOrDn.contains("=")
                ? Dn.valueOf(nameOrDn).rdn().getFirstAva().getAttributeValue().toString() : nameOrDn;
        ServiceDiscoveryMechanism<?> mechanism = mechanisms.get(name);
        if (mechanism == null) {
            try {
                ServiceDiscoveryMechanismCfg cfg = serverContext.getRootConfig().getServiceDiscoveryMechanism(name);
                ServiceDiscoveryMechanism created = (ServiceDiscoveryMechanism) Class.forName(cfg.getJavaClass())
                        .getDeclaredConstructor().newInstance();
                created.initializeMechanism(cfg, serverContext);
                mechanisms.put(name, created);
                mechanism = created;
            } catch (ConfigException e) {
                return null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the service discovery mechanism " + name, e);
            }
        }
        return mechanism;
    }
}
