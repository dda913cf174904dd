/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.std.client;

/** The client view of a plugin. */
public interface PluginCfgClient {
}
