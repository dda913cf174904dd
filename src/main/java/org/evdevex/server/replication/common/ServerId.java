package org.evdevex.server.replication.common;

/**
 * The identifier of a server in a replication topology: a replica (directory server) or a
 * replication server.
 *
 * @param <T>
 *          the type of the identifier
 */
public interface ServerId<T extends ServerId<T>>
{
  /** Returns the name that identifies the server, in the form that compares equal for the same server. */
  String normalizedName();
}
