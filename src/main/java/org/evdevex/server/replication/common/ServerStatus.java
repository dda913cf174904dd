package org.evdevex.server.replication.common;

/** The status of a replica as its replication server sees it. */
public enum ServerStatus
{
  /** No status: a replication server, or a value refused as a new status. */
  INVALID,
  NOT_CONNECTED,
  NORMAL,
  /** Late in replaying the changes it receives. */
  DEGRADED,
  /** Being initialized from another replica. */
  FULL_UPDATE,
  /** Its generation id differs from that of the domain. */
  BAD_DATA,
  /** Missing changes that the changelog no longer holds. */
  TOO_LATE;

  /** Returns whether a replica may enter this status when it connects. */
  public boolean isValidInitialStatus()
  {
    return this == NORMAL || this == DEGRADED || this == FULL_UPDATE || this == BAD_DATA;
  }

  /** Returns whether a replica in this status may move to the new one. */
  public boolean isTransitionAllowedTo(final ServerStatus newStatus)
  {
    return this != INVALID && newStatus != INVALID && newStatus != this;
  }
}
