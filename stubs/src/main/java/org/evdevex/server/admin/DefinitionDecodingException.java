/* Stand-in for a class of the directory server's older admin framework, which cannot be had. */
package org.evdevex.server.admin;

/** Thrown when a managed object's definition cannot be decoded. */
public class DefinitionDecodingException extends Exception {
}
