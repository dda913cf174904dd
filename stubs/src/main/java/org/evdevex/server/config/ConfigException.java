/* Stand-in for a class of the directory server host (its configuration), which cannot be had. */
package org.evdevex.server.config;

/** Thrown when the server configuration cannot be read or used. */
public class ConfigException extends Exception {
}
