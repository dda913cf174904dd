package org.evdevex.server.replication.common;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.Serializable;
import java.time.Instant;

import org.braledex.json.JsonValue;

/**
 * A change sequence number: the time of a change, a sequence number among the changes of the same
 * millisecond, and the replica that made it. Its text form is the time in 16 and the sequence number
 * in 8 hexadecimal digits, followed by the replica id.
 */
public final class CSN implements Comparable<CSN>, Serializable
{
  private static final int HEADER_LENGTH = 24;

  private final long time;
  private final int seqnum;
  private final ReplicaId replicaId;

  public CSN(final long time, final int seqnum, final ReplicaId replicaId)
  {
    this.time = time;
    this.seqnum = seqnum;
    this.replicaId = replicaId;
  }

  /** Returns whether the text is a CSN in its text form. */
  public static boolean isValid(final String csn)
  {
    try
    {
      valueOf(csn);
      return true;
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }

  /**
   * Parses the text form of a CSN.
   *
   * @throws IllegalArgumentException if the text is not a CSN
   */
  public static CSN valueOf(final String csn)
  {
    if (csn.length() <= HEADER_LENGTH)
    {
      throw new IllegalArgumentException("Not a CSN: " + csn);
    }
    return new CSN(Long.parseUnsignedLong(csn.substring(0, 16), 16), Integer.parseUnsignedInt(csn.substring(16, 24), 16),
        ReplicaId.fromReplicaName(csn.substring(HEADER_LENGTH)));
  }

  public long getTime()
  {
    return time;
  }

  public ReplicaId getReplicaId()
  {
    return replicaId;
  }

  /** Returns the parts of this CSN as a JSON object. */
  public JsonValue toJson()
  {
    return json(object(field("value", toString()), field("time", Instant.ofEpochMilli(time).toString()),
        field("timeMillis", time), field("sequenceNumber", seqnum), field("replicaId", replicaId.toString())));
  }

  @Override
  public int compareTo(final CSN other)
  {
    final int byTime = Long.compare(time, other.time);
    if (byTime != 0)
    {
      return byTime;
    }
    final int bySeqnum = Integer.compareUnsigned(seqnum, other.seqnum);
    return bySeqnum != 0 ? bySeqnum : replicaId.compareTo(other.replicaId);
  }

  @Override
  public boolean equals(final Object obj)
  {
    return obj instanceof CSN && compareTo((CSN) obj) == 0;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(time) ^ seqnum ^ replicaId.hashCode();
  }

  @Override
  public String toString()
  {
    return String.format("%016x%08x%s", time, seqnum, replicaId);
  }
}
