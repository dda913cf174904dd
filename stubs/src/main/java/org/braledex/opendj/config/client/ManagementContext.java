/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config), which cannot be
 * had: access to a server's configuration.
 */
package org.braledex.opendj.config.client;

import java.io.Closeable;

import org.braledex.opendj.server.config.client.RootCfgClient;

/** Access to a server's configuration. */
public interface ManagementContext extends Closeable {
    /** Returns the root of the configuration. */
    RootCfgClient getRootConfiguration();
}
