/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin.std.server;

/** The server view of a JE backend's virtual list view index. */
public interface VLVJEIndexCfg {
}
