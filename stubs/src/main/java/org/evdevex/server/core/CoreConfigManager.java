/*
 * Stand-in for the directory server's core configuration manager (org.evdevex.server.core), a part of
 * the host that is not in this project: the global settings of config.ldif that request handling
 * reads, and the clocks of request timing.
 */
package org.evdevex.server.core;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.server.config.meta.GlobalCfgDefn.UnauthenticatedRequestsPolicy;
import org.braledex.opendj.server.config.server.GlobalCfg;

/** The global settings of the server. */
public final class CoreConfigManager {
    /** A clock of request timing. */
    public interface EtimeService {
        long now();

        default long since(long start) {
            return now() - start;
        }

        TimeUnit getTimeUnit();
    }

    /** The clocks of request timing. */
    public enum EtimeServices implements EtimeService {
        NANO_TIME {
            @Override
            public long now() {
                return System.nanoTime();
            }

            @Override
            public TimeUnit getTimeUnit() {
                return TimeUnit.NANOSECONDS;
            }
        }
    }

    private final GlobalCfg global;

    CoreConfigManager(GlobalCfg global) {
        this.global = global;
    }

    /** Returns the policy for unauthenticated requests, ALLOW when config.ldif sets none. */
    public UnauthenticatedRequestsPolicy getUnauthenticatedRequestsPolicy() {
        UnauthenticatedRequestsPolicy policy = global.getUnauthenticatedRequestsPolicy();
        return policy != null ? policy : UnauthenticatedRequestsPolicy.ALLOW;
    }

    /** Returns the group id of this server, "default" when config.ldif sets none. */
    public String getGroupId() {
        String groupId = global.getGroupId();
        return groupId != null ? groupId : "default";
    }

    /** Returns the base DNs that a search of the root DSE's subtree visits, none for all naming contexts. */
    public Set<Dn> getSubordinateBaseDNs() {
        return new TreeSet<>(global.getSubordinateBaseDn());
    }
}
