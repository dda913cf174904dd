/*
 * Stand-in for the directory server's configuration constants (org.evdevex.server.config), a part of
 * the host that is not in this project: the names of the configuration and monitor roots.
 */
package org.evdevex.server.config;

import org.braledex.opendj.ldap.Dn;

/** Names of the server's entries. */
public final class ConfigConstants {
    public static final Dn DN_CONFIG_ROOT = Dn.valueOf("cn=config");
    public static final Dn DN_MONITOR_ROOT = Dn.valueOf("cn=monitor");
    public static final Dn DN_MONITOR_CHANGELOG = Dn.valueOf("cn=changelog,cn=replication,cn=monitor");

    private ConfigConstants() {
    }
}
