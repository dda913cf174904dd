/*
 * Stand-in for the directory server's plug-in types (org.evdevex.server.api.plugin), a part of the
 * host that is not in this project.
 */
package org.evdevex.server.api.plugin;

/** The points of the server's life at which plug-ins run. */
public enum PluginType {
    /** Plug-ins run when the server, or a tool that starts it offline, initializes. */
    INITIALIZATION
}
